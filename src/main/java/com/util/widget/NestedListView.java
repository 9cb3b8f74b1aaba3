/*
 * A ListView that measures itself to the full height of all its rows, so it can be placed inside a
 * scrolling parent without scrolling itself.
 */
package com.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class NestedListView extends ListView {
	public NestedListView(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
	}

	public NestedListView(Context paramContext) {
		super(paramContext);
	}

	public NestedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec keeps the mode in the top two bits, so the size is shifted right by 2 to fit
		// the remaining bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	public void refreshHeightBaseOnChild() {
		ListAdapter adapter = getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		// Each row is measured with an unspecified size, so it reports its natural height.
		for (int i = 0; i < adapter.getCount(); i++) {
			View view = adapter.getView(i, null, NestedListView.this);
			view.measure(0, 0);
			totalHeight += view.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = getLayoutParams();
		// Adds dividers between rows only: 3 rows of 40 px with a 2 px divider give 120 + 2*2 =
		// 124 px.
		params.height = totalHeight + (getDividerHeight() * (getCount() - 1));
		setLayoutParams(params);
	}
}
