// Stand-in for MuPDF's LinkInfoInternal (com.artifex.mupdfdemo), for this project: a link that
// goes to a page of the same PDF (GoTo action or a destination).
package com.artifex.mupdfdemo;

import android.graphics.RectF;

public class LinkInfoInternal extends LinkInfo {

    /**
     * This stub keeps no target page, unlike MuPDF's LinkInfoInternal, which stores the page
     * number the link goes to.
     */
    public LinkInfoInternal(RectF rect) {
        super(rect);
    }

    @Override
    public void acceptVisitor(LinkInfoVisitor visitor) {
        visitor.visitInternal(this);
    }
}
