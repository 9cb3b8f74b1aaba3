/*
 * A SeekBar that holds one OnChangeValueListener, a callback that takes an int progress value. The
 * setter stores it, replacing any earlier listener.
 */
package com.lorrazo.hkep.filpclassroom.play;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class PlaySeekBar extends SeekBar {
	
	public interface OnChangeValueListener {
		void onChangeValue(int progress);
	}
	
	OnChangeValueListener mOnChangeValueListener;

	public PlaySeekBar(Context context) {
		super(context);
	}

	public PlaySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnChangeValueListener(
			OnChangeValueListener onChangeValueListener) {
		mOnChangeValueListener = onChangeValueListener;
	}

}
