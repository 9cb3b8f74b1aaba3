/*
 * Subclasses PainterView, passing context, page view and toolbox straight to its constructor.
 */
package com.galmevia.view;

import android.content.Context;

import com.model.data.toolbox.ToolboxBase;

public class NewPainterView extends PainterView {

    public NewPainterView(Context context,PageView pv,ToolboxBase toolboxBase) {
        super(context,pv,toolboxBase);
    }

}
