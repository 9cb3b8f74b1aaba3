/*
 * A painter view for replay that adds a public setter for the enable flag it inherits. Both
 * constructors pass only the context to the superclass.
 */
package com.lorrazo.hkep.filpclassroom.play;

import android.content.Context;
import android.util.AttributeSet;

import com.model.data.toolbox.ToolboxItem;

public class PlayNewPainterView extends PlayPainterView {
	
	private ToolboxItem mEnableItem;

	public PlayNewPainterView(Context context) {
		super(context);
	}
	
	public PlayNewPainterView(Context context, AttributeSet attrs) {
		super(context);
	}
	
	public void setIsEnable(boolean value){
		mIsEnable=value;
	}
	
}
