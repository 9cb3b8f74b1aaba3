// Stand-in for MuPDF's LinkInfoVisitor (com.artifex.mupdfdemo), for this project: one callback
// per kind of link, called by LinkInfo.acceptVisitor.
package com.artifex.mupdfdemo;

public abstract class LinkInfoVisitor {
    public abstract void visitInternal(LinkInfoInternal li);

    public abstract void visitExternal(LinkInfoExternal li);

    public abstract void visitRemote(LinkInfoRemote li);
}
