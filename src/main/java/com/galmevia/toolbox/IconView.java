/*
 * Shows one whiteboard record as a draggable icon on a NotesView, with its name label cut to seven
 * characters plus "..." and hidden when the name is empty. The touch listener is tied to the
 * NotesView. On release, a press shorter than 150 ms with isClick false opens the whiteboard
 * editor through WhiteboardViewUtil. Any other release stores the release coordinates as the
 * record's icon position. In both cases the record is then passed to NotesView.updateWhiteboardXY.
 */
package com.galmevia.toolbox;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmevia.view.NotesView;
import com.galmevia.view.OnTouchMoveListener;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.WhiteboardBean;

public class IconView extends LinearLayout {

	public String TAG = "IconView";

	public Context mContext;
	private NotesView mNotesView;

	private int WHITEBOARD_WIDTH = ViewGroup.LayoutParams.WRAP_CONTENT;
	private int WHITEBOARD_HEIGHT = ViewGroup.LayoutParams.WRAP_CONTENT;
	private View mIconView;
	protected int AUTO_NOTEICON_HEIGHT;
	public int type;
	/**
	 * Whiteboard record shown by this icon; it is handed to the editor and updated in place when
	 * the icon moves.
	 */
	private WhiteboardBean data;

	public IconView(Context c, NotesView nv, WhiteboardBean dt) {
		super(c);
		mContext = c;
		mNotesView = nv;
		data = dt;
		initView();
	}

	public void initView() {
		mIconView = ViewGroup.inflate(mContext, R.layout.view_whiteboard_icon,
				null);
		addView(mIconView, new FrameLayout.LayoutParams(WHITEBOARD_WIDTH,
				WHITEBOARD_HEIGHT));

		mIconView.findViewById(R.id.view_icon).setBackgroundResource(
				R.drawable.icon_whiteboard);

		String showName = data.getName();
		// Only names longer than seven characters are cut, e.g. "Whiteboard1" becomes
		// "Whitebo..."; a name of exactly seven characters is kept whole.
		if (!Utils.isTextEmpty(showName) && showName.length() > 7) {
			showName = showName.substring(0, 7) + "...";
		}

		((TextView) mIconView.findViewById(R.id.textview_name))
				.setText(showName);
		// An empty name hides the label entirely rather than leaving a blank text line.
		mIconView.findViewById(R.id.textview_name).setVisibility(
				Utils.isTextEmpty(showName) ? View.GONE : View.VISIBLE);
		clearFocus();

		setOnTouchListener(new OnTouchMoveListener(mNotesView) {
			@Override
			public boolean upCallBack(MotionEvent event, float ax, float ay,
					boolean isClick) {
				// a short tap opens the whiteboard, otherwise the icon was moved
				if (event.getEventTime() - event.getDownTime() < 150
						&& !isClick) {
					showWb();
				} else {
					data.setIconX(ax);
					data.setIconY(ay);
				}
				// Runs on both branches, so a tap also writes back the unchanged coordinates.
				mNotesView.updateWhiteboardXY(data);
				return true;
			}
		});
	}

	public void showWb() {
		WhiteboardViewUtil whiteboardView = new WhiteboardViewUtil(mContext,
				mNotesView, data, this);
		whiteboardView.refresh();
	}

}
