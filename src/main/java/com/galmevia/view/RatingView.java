/*
 * Shows a row of count equal-weight tappable cells, each drawn from an image file path. Cells up
 * to the selected one show the checked image and the rest show the unchecked one. initViews reads
 * the count and a comma-separated pair of icon paths from the map, inflates the row layout, and
 * adds one view per cell with its index as id. Tapping a cell selects it, and tapping the selected
 * cell again clears the selection.
 */
package com.galmevia.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lorrazo.hkep.R;

import java.util.HashMap;

public class RatingView extends FrameLayout {
	ViewGroup mGroupView;
	Context mContext;
	String mUnCheckUrl;
	String mCheckUrl;

	public RatingView(Context context) {
		super(context);
		mContext = context;
	}

	int mCurrentPosition = -1;

	public void initViews(HashMap<String, Object> mRatingMap) {
		if(mRatingMap == null) {
			return;
		}
		// The count arrives as a string; zero means no cells are built.
		int count = Integer.parseInt((String) mRatingMap.get("count"));
		if (count == 0) {
			return;
		}
		String icons = (String) mRatingMap.get("icons");
		if (!icons.contains(",")) {
			return;
		}
		String[] pics = icons.split(",");
		if (pics == null || pics.length < 1) {
			return;
		}
		// The first path is the unchecked image and the second is the checked one.
		mUnCheckUrl = pics[0];
		mCheckUrl = pics[1];
		mGroupView = (ViewGroup) ViewGroup.inflate(mContext,R.layout.view_rating, null);
		this.addView(mGroupView, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				Gravity.CENTER));
		for (int i = 0; i < count; i++) {
			View imageView = new View(mContext);
			imageView.setId(i);
			imageView.setBackgroundDrawable(Drawable.createFromPath(mUnCheckUrl));
			imageView.setOnClickListener(new OnItemClick());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, count);
			mGroupView.addView(imageView, lp);
		}
	}
	
	class OnItemClick implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			// With cell 2 selected, tapping cell 2 sets -1 and every cell turns unchecked; tapping
			// cell 4 instead checks cells 0 to 4.
			if(v.getId() == mCurrentPosition) {
				mCurrentPosition = -1;
			} else {
				mCurrentPosition = v.getId();
			}
			onSelect(mCurrentPosition);
		}
	}

	public void onSelect(int position) {
		for (int i = 0; i < mGroupView.getChildCount(); i++) {

			View iamgView = (View) mGroupView.getChildAt(i);

			// Ids equal the cell indices set in initViews, so this checks every cell at or before
			// the selection.
			if (iamgView.getId() <= position) {
				iamgView.setBackgroundDrawable(Drawable.createFromPath(mCheckUrl));
			} else {
				iamgView.setBackgroundDrawable(Drawable.createFromPath(mUnCheckUrl));
			}
		}
	}

}
