/*
 * Provides an empty full-width view 55 dp tall, using list layout params so a ListView can take it
 * as a header or footer spacer.
 */
package com.priledor;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import com.util.Utils;

public class HomepageListHeaderOrFooterView extends View {
	
	public HomepageListHeaderOrFooterView(Context context){
		super(context);
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPixels(context, 55)));
	}

}
