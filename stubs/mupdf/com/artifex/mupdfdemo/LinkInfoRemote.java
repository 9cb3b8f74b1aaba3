// Stand-in for MuPDF's LinkInfoRemote (com.artifex.mupdfdemo), for this project: a link that
// goes to another file (GoToR action).
package com.artifex.mupdfdemo;

import android.graphics.RectF;

public class LinkInfoRemote extends LinkInfo {

    /**
     * This stub keeps neither the target file nor the page, unlike MuPDF's LinkInfoRemote, which
     * stores a file spec, a page number and a new-window flag.
     */
    public LinkInfoRemote(RectF rect) {
        super(rect);
    }

    @Override
    public void acceptVisitor(LinkInfoVisitor visitor) {
        visitor.visitRemote(this);
    }
}
