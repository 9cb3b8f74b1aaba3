// Stand-in for MuPDF's LinkInfoExternal (com.artifex.mupdfdemo), for this project: a link whose
// action is a URI; url holds the URI text (the books put "tagging_type=...&res=..." there).
package com.artifex.mupdfdemo;

import android.graphics.RectF;

public class LinkInfoExternal extends LinkInfo {
    public final String url;

    public LinkInfoExternal(RectF rect, String url) {
        super(rect);
        this.url = url;
    }

    @Override
    public void acceptVisitor(LinkInfoVisitor visitor) {
        visitor.visitExternal(this);
    }
}
