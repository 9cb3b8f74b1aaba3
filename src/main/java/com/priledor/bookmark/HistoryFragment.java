/*
 * Lists the current book's history records, read through the records-keeping DAO's
 * selectNotEmptyByBook. Each row shows the page name and an icon for each kind of content (paint,
 * note, tape, whiteboard) the record flags as present. Tapping a row moves the reader to that page
 * unless it lies beyond mPageSum. setMUPDFReaderView must run before rows are bound, since it
 * caches the core used for page names. refreshHistoryData must receive a MainActivity context.
 */
package com.priledor.bookmark;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.model.DataLoader;
import com.model.Defines;
import com.galmevia.view.MUPDFReaderView;
import com.util.ContentAdapter;
import com.util.Utils;
import com.lorrazo.hkep.BaseFragment;
import com.lorrazo.hkep.MainActivity;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.RecordsKeepingBean;

import java.util.List;

public class HistoryFragment extends BaseFragment {

	MuPDFCore mMuPDFCore;

	int mPageSum;

	MUPDFReaderView mReaderView;

	ContentAdapter mListAdapter;

	ListView mListView;

	private List<RecordsKeepingBean> mHistoryList;


	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		mMainLayout = (ViewGroup) ViewGroup.inflate(mActivity,
				R.layout.fragment_bookmark_history, null);

		mListView = (ListView) mMainLayout.findViewById(R.id.view_list);
		mListAdapter = new ContentAdapter() {

			@Override
			public int getCount() {

				// Before the first refresh the list is null, so the view shows no rows.
				if (mHistoryList == null || mHistoryList.size() <= 0)
					return 0;

				return mHistoryList.size();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = ViewGroup.inflate(mActivity,
							R.layout.listcell_bookmark_history, null);
					convertView.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPixels(mActivity, 55)));
				}

				RecordsKeepingBean bean = mHistoryList
						.get(position);

				// A flag of 1 hides the icon; any other value shows it.
				convertView.findViewById(R.id.view_history_paint).setVisibility(
						(bean.paintEmpty == 1 ? View.GONE
								: View.VISIBLE));
				convertView.findViewById(R.id.view_history_note).setVisibility(
						(bean.noteEmpty == 1 ? View.GONE
								: View.VISIBLE));
				convertView.findViewById(R.id.view_history_tape).setVisibility(
						(bean.tapeEmpty == 1 ? View.GONE
								: View.VISIBLE));
				convertView
						.findViewById(R.id.view_history_wb)
						.setVisibility(
								(bean.whiteboardEmpty == 1 ? View.GONE
										: View.VISIBLE));

				// Uses the core cached in setMUPDFReaderView, so rows cannot be bound before that
				// call.
				MuPDFCore.PageInfoHandler pageInfo = mMuPDFCore
						.getPageInfoHandler(bean.page);
				String pageDigitalRes = pageInfo.pageNumName;
				((TextView) convertView.findViewById(R.id.textview_history_page))
						.setText(pageDigitalRes);
				return convertView;
			}
		};
		mListView.setAdapter(mListAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				int page = mHistoryList
						.get(arg2).page;
				// Same bound as bookmarks: only pages greater than mPageSum are refused, and the
				// reader moves only when the page differs.
				if (page > mPageSum) {
					Defines.showMsgDialog(mActivity, R.string.tabhost_tree_outpage);
					return;
				}
				if (mReaderView.getCurrentPosition() != page)
					mReaderView.setDisplayedViewIndex(page);
			}
		});
	}

	public void setMUPDFReaderView(MUPDFReaderView mupdfReaderView) {
		mReaderView = mupdfReaderView;
		// The core is read once here and reused for every row label.
		mMuPDFCore = mReaderView.getCore();
	}

	public void setPageSum(int pageSum) {
		mPageSum = pageSum;
	}

	public void refreshHistoryData(Context context) {
		// The context is cast to MainActivity, so any other context throws a ClassCastException;
		// the query result replaces the list reference.
		mHistoryList = ((MainActivity) context)
				.getToolboxDBUtil().getRecordsKeepingDao()
				.selectNotEmptyByBook(DataLoader.getInstance().getCurrentEbookcode());
		if (mListAdapter != null)
			mListAdapter.notifyDataSetChanged();
	}

}
