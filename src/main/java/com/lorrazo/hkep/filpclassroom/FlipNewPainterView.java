/*
 * Painter view subclass whose only added behaviour is a setter for the enable flag it inherits.
 */
package com.lorrazo.hkep.filpclassroom;

import android.content.Context;
import android.util.AttributeSet;

import com.model.data.toolbox.ToolboxItem;

public class FlipNewPainterView extends FlipPainterView
{
    private ToolboxItem mEnableItem;
    public FlipNewPainterView(Context context) { super(context); }
    /**
     * The attribute set is not passed on; both constructors call the one-argument parent
     * constructor.
     */
    public FlipNewPainterView(Context context, AttributeSet attrs) { super(context); }

    public void setIsEnable(boolean enable)
    {
        this.mIsEnable = enable;
    }

}
