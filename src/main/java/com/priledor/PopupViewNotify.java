/*
 * Shows a single-choice list in a popup over a container view, with the list's strings, width,
 * background and placement picked by one of four type constants. showPopupView loads the string
 * array for the type into mNotifyList, which the inner adapter reads for its rows, then builds the
 * list view and window on first use and reuses them afterwards. A row tap goes through the handler
 * set in initConvertView: for the language type it stores the chosen index as the home language,
 * then passes the tap to the caller's listener and dismisses the window.
 */
package com.priledor;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrarix.SharedPreferencesHandler;
import com.util.ContentAdapter;
import com.util.Utils;
import com.lorrazo.hkep.R;

public class PopupViewNotify {
	public static final int TypeHomepageLanguage = 0;
	public static final int TypeHomepageNotify = 1;
	public static final int TypeLoginNotify = 3;
	public static final int TypeHomepageDelete = 5;
	
	PopupWindow mPopupWindow;
	PopupWindow.OnDismissListener mOnDismissListener;
	AdapterView.OnItemClickListener mOnItemClickListener;
	Context mContext;
	/**
	 * Set by each showPopupView call before the rows are refreshed, and read at click and bind
	 * time by the row handler and getView.
	 */
	int mType;
	View mView;
	String[] mNotifyList;
	View mConvertView;
	ListView mListView;
	ListviewAdapter mListviewAdapter;

	public PopupViewNotify(Context context) {
		mContext = context;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		this.mOnDismissListener = onDismissListener;
	}

	public void setOnItemClickListeners(AdapterView.OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	public void showPopupView(Context context, View containerView, int type) {
		this.mView = containerView;
		this.mType = type;
		// A type outside these four leaves mNotifyList as it was: the previous call's strings, or
		// null, which getCount treats as no rows.
		switch (type) {
		case TypeHomepageLanguage:	mNotifyList = context.getResources().getStringArray(R.array.language_array); 		break;
		case TypeHomepageNotify:	mNotifyList = context.getResources().getStringArray(R.array.notify_shelf_array); 	break;
		case TypeLoginNotify:		mNotifyList = context.getResources().getStringArray(R.array.notify_login_array); 	break;
		case TypeHomepageDelete:	mNotifyList = context.getResources().getStringArray(R.array.delete_book); 			break;
		}

		// The adapter and list view are built only on the first call; later calls just refresh the
		// rows, since mNotifyList was replaced above.
		if (mListviewAdapter == null)
			initConvertView(context);
		else
			mListviewAdapter.notifyDataSetChanged();
		
		// The defaults fit the homepage types: 180dp wide, bottom-left gravity, 55dp vertical
		// offset. Each case overrides only what differs; for example, TypeLoginNotify ends with
		// 270dp width, top-right gravity, x offset 17dp and y offset 60dp.
		int leftMargin;
		int width = Utils.dipToPixels(mContext, 180);
		int height = LinearLayout.LayoutParams.WRAP_CONTENT;
		int gravity = Gravity.BOTTOM | Gravity.LEFT;
		int backgroundId = R.drawable.popup_homebottom;
		int topMargin = Utils.dipToPixels(mContext, 55);
		switch (type) {
		case TypeHomepageLanguage:
			backgroundId = R.drawable.popup_setting;
			leftMargin = Utils.dipToPixels(mContext, 5);
			width = Utils.dipToPixels(mContext, 210);
			break;
		case TypeHomepageNotify:
			leftMargin = Utils.dipToPixels(mContext, 45);
			width = Utils.dipToPixels(mContext, 230);
			break;
		case TypeHomepageDelete:
			leftMargin = Utils.dipToPixels(mContext, 85);
			width = Utils.dipToPixels(mContext, 200);
			break;
		case TypeLoginNotify:
			backgroundId = R.drawable.popup_logintop;
			gravity = Gravity.TOP | Gravity.RIGHT;
			leftMargin = Utils.dipToPixels(mContext, 17);
			width = Utils.dipToPixels(mContext, 270);
			topMargin = Utils.dipToPixels(mContext, 60);
			break;
		default:
			leftMargin = 0;
			break;
		}

		// The window is created once; later calls set the width and background for the
		// type shown, and gravity and offsets change per call.
		if (mPopupWindow == null) {
			initPop(width, height, backgroundId);
		} else {
			mPopupWindow.setWidth(width);
			mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(backgroundId));
		}
		mPopupWindow.showAtLocation(containerView, gravity, leftMargin, topMargin);
	}

	/**
	 * Wraps mConvertView, so initConvertView must have run first. The wrapper reads
	 * mOnDismissListener when the dismiss happens, so a listener set after the first show still
	 * takes effect.
	 */
	public void initPop(int width, int height, int backId) {
		mPopupWindow = new PopupWindow(mConvertView, width, height);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(backId));
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			public void onDismiss() {
				if (mOnDismissListener != null)
					mOnDismissListener.onDismiss();
			}
		});
	}

	private void initConvertView(Context context) {
		// 提醒
		mConvertView = ViewGroup.inflate(context, R.layout.listview, null);
		mListView = (ListView) mConvertView.findViewById(R.id.listview);
		mListviewAdapter = new ListviewAdapter();
		mListView.setAdapter(mListviewAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (mType) {
				case TypeHomepageLanguage:
					// 更改语系，選中目前語系時不處理
					if (position == SharedPreferencesHandler.getHomeLanguage(mContext))
						return;
					// The row position itself is the saved language value, and getView compares it
					// against the same stored value to mark the current row.
					SharedPreferencesHandler.saveHomeLanguage(mContext, position);
					break;
				default:
					break;
				}
				// Reached for every tap except one on the already-saved language, which returns
				// above and leaves the popup open.
				if (mOnItemClickListener != null)
					mOnItemClickListener.onItemClick(parent, view, position, id);
				if (mPopupWindow != null)
					mPopupWindow.dismiss();
			}
		});
	}

	class ListviewAdapter extends ContentAdapter {
		@Override
		public int getCount() {
			return mNotifyList != null && mNotifyList.length > 0 ? mNotifyList.length : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ViewGroup.inflate(mContext, R.layout.listcell_popupview_subcat, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPixels(mContext, 50)));
			}
			((TextView) convertView.findViewById(R.id.textview)).setText(mNotifyList[position]);
			// Rows are recycled, so the divider is set both ways: hidden only on the last row.
			if (position == mNotifyList.length - 1)
				convertView.findViewById(R.id.view_line).setVisibility(View.GONE);
			else
				convertView.findViewById(R.id.view_line).setVisibility(View.VISIBLE);
			// For the language type, the marker shows only on the saved language's row, and the
			// two notify types always hide it.
			switch (mType) {
			case TypeHomepageLanguage:
				convertView.findViewById(R.id.view).setVisibility(/* 被選中時才顯示 */position != SharedPreferencesHandler.getHomeLanguage(mContext) ? View.GONE : View.VISIBLE);
				break;
			case TypeHomepageNotify:
			case TypeLoginNotify:
				convertView.findViewById(R.id.view).setVisibility(View.GONE);
				break;
			default:
				break;
			}
			return convertView;
		}
	}
}
