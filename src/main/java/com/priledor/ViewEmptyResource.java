/*
 * Displays a fixed-height placeholder row with a message line, whose visibility can be switched
 * together with its children.
 */
package com.priledor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.util.Utils;
import com.lorrazo.hkep.R;

public class ViewEmptyResource extends LinearLayout {
	View mConvertView;

	public ViewEmptyResource(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		mConvertView = (ViewGroup) inflate(context,
				R.layout.view_resources_empty, null);
		// Height is 51.5 dp passed through Utils.dipToPixels; the width fills the parent.
		this.addView(mConvertView, new LinearLayout.LayoutParams(-1,
				Utils.dipToPixels(context, 51.5f)));
	}

	public void setText(String msg) {
		((TextView) mConvertView.findViewById(R.id.textview_msg)).setText(msg);
	}

	/**
	 * Applies the same visibility to each child and then to the view itself. Any exception is
	 * swallowed.
	 */
	public void setEmptyView(int visibity) {
		try {
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setVisibility(visibity);
			}
			this.setVisibility(visibity);
		} catch (Exception e) {

		}

	}

}
