// Stand-in for MuPDF's LinkInfo (com.artifex.mupdfdemo), for this project: one link annotation of
// a page, its rect in the core's page coordinates (see MuPDFCore.getWidth), top-left origin.
package com.artifex.mupdfdemo;

import android.graphics.RectF;

public abstract class LinkInfo {
    public final RectF rect;

    /**
     * This stub takes a RectF, whereas MuPDF's LinkInfo constructor takes the four edges as
     * separate floats.
     */
    public LinkInfo(RectF rect) {
        this.rect = rect;
    }

    public abstract void acceptVisitor(LinkInfoVisitor visitor);
}
