/*
 * showPopupView stores the code list, the name map and the type. On the first call it builds the
 * list view and the PopupWindow; later calls reuse them and only refresh the adapter and the
 * window height. The adapter reads mCodeList, mNameMap and mType whenever it draws a row, so the
 * latest show call decides the labels and which row is marked. A row click reaches the caller's
 * listener with the list position and then dismisses the window, and every dismissal reaches the
 * caller's dismiss listener.
 */
package com.priledor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrarix.SharedPreferencesHandler;
import com.model.Defines;
import com.util.ContentAdapter;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Drop-down list of the subject (type 0) or book type (type 1) filter codes, shown under the
 * filter view and centred on its sort arrow. "All" shows the generic filter label, other codes
 * their name in the app language; the saved code is marked. A click passes the index into the
 * code list to the listener and closes the popup. Built on the first show, like PopupViewNotify.
 */
public class PopupViewSubjectType {
	public static final int TypeSubject = 0;
	public static final int TypeType = 1;
	/** Rows shown before the list scrolls. */
	private static final int MaxRows = 7;

	PopupWindow mPopupWindow;
	PopupWindow.OnDismissListener mOnDismissListener;
	AdapterView.OnItemClickListener mOnItemClickListener;
	Context mContext;
	int mType;
	ArrayList<String> mCodeList;
	HashMap<String, EBookBean.NameZY> mNameMap;
	View mConvertView;
	ListView mListView;
	ListviewAdapter mListviewAdapter;

	public PopupViewSubjectType(Context context) {
		mContext = context;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		this.mOnDismissListener = onDismissListener;
	}

	public void setOnItemClickListeners(AdapterView.OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	public void showPopupView(Context context, View containerView, View sortView, ArrayList<String> codeList,
			HashMap<String, EBookBean.NameZY> nameMap, int type) {
		mType = type;
		mCodeList = codeList;
		mNameMap = nameMap;
		// Later calls keep the inflated list and just redraw its rows for the new list.
		if (mListviewAdapter == null)
			initConvertView(context);
		else
			mListviewAdapter.notifyDataSetChanged();

		int width = Utils.dipToPixels(mContext, 200);
		int rows = mCodeList == null ? 0 : mCodeList.size();
		// Up to 7 rows the window wraps its content; from 8 rows on it is fixed at seven 50 dp
		// rows and the list scrolls.
		int height = rows > MaxRows ? MaxRows * Utils.dipToPixels(mContext, 50) : LinearLayout.LayoutParams.WRAP_CONTENT;
		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow(mConvertView, width, height);
			// Focusable and outside-touchable with a background drawable, so a tap outside or the
			// back key closes the window.
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.popup_logintop));
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				public void onDismiss() {
					if (mOnDismissListener != null)
						mOnDismissListener.onDismiss();
				}
			});
		} else {
			// The width stays as first built; only the height follows the new row count.
			mPopupWindow.setHeight(height);
		}

		// The popup's centre goes under the centre of the sort arrow.
		int xoff = 0;
		if (sortView != null) {
			int[] anchorLocation = new int[2];
			int[] sortLocation = new int[2];
			containerView.getLocationInWindow(anchorLocation);
			sortView.getLocationInWindow(sortLocation);
			// With the container at x 0, a 40 px arrow at x 600 and a 400 px popup, xoff = 600 +
			// 20 - 200 = 420.
			xoff = sortLocation[0] - anchorLocation[0] + sortView.getWidth() / 2 - width / 2;
		}
		// Without a sort view, the popup's left edge lines up with the container's left edge.
		mPopupWindow.showAsDropDown(containerView, xoff, 0);
	}

	public void dismiss() {
		if (mPopupWindow != null)
			mPopupWindow.dismiss();
	}

	private void initConvertView(Context context) {
		mConvertView = ViewGroup.inflate(context, R.layout.listview, null);
		mListView = (ListView) mConvertView.findViewById(R.id.listview);
		mListviewAdapter = new ListviewAdapter();
		mListView.setAdapter(mListviewAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mOnItemClickListener != null)
					mOnItemClickListener.onItemClick(parent, view, position, id);
				// Dismissed after the caller's listener runs, so the dismiss listener always comes
				// after the click has been handled.
				if (mPopupWindow != null)
					mPopupWindow.dismiss();
			}
		});
	}

	private String getSavedCode() {
		// Read on every row bind, so a code saved in the click listener shows as marked the next
		// time the list is drawn.
		return mType == TypeSubject ? SharedPreferencesHandler.getHomeSubjectCode(mContext)
				: SharedPreferencesHandler.getHomeTypeCode(mContext);
	}

	/** "All", or a code without a name, shows the generic label of the filter. */
	private String getCodeName(String code) {
		EBookBean.NameZY name = mNameMap == null ? null : mNameMap.get(code);
		// "All" is matched ignoring case, the same way getView compares the saved code.
		if ("All".equalsIgnoreCase(code) || name == null) {
			return mContext.getResources().getString(mType == TypeSubject ? R.string.filter_subject : R.string.filter_type);
		}
		return Defines.isLanguageZh(mContext) ? name.zh : name.en;
	}

	class ListviewAdapter extends ContentAdapter {
		@Override
		public int getCount() {
			return mCodeList == null ? 0 : mCodeList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ViewGroup.inflate(mContext, R.layout.listcell_popupview_subcat, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPixels(mContext, 50)));
			}
			// The position is an index into mCodeList, the same index the click listener receives.
			String code = mCodeList.get(position);
			((TextView) convertView.findViewById(R.id.textview)).setText(getCodeName(code));
			// The divider is hidden only under the last row.
			convertView.findViewById(R.id.view_line).setVisibility(position == mCodeList.size() - 1 ? View.GONE : View.VISIBLE);
			convertView.findViewById(R.id.view).setVisibility(code.equalsIgnoreCase(getSavedCode()) ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
