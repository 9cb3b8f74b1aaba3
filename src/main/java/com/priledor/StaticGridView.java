/*
 * Adds nothing to com.util.StaticGridView; each of the three constructors passes its arguments
 * straight on to the matching superclass constructor, so the grid behaves exactly like it.
 */
package com.priledor;

import android.content.Context;
import android.util.AttributeSet;

/** The same full-height grid as com.util.StaticGridView, under the name FilpClassroomPopup1 uses. */
public class StaticGridView extends com.util.StaticGridView {

    public StaticGridView(Context context) {
        super(context);
    }

    public StaticGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StaticGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
