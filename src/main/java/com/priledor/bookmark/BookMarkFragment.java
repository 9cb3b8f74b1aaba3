/*
 * Keeps the bookmarked page indices for the current book and shows them through one adapter shared
 * by a list view and a grid view. The indices are persisted as a JSON array string in
 * SharedPreferences, keyed by the current ebook code. refreshData reloads them from storage. The
 * add button reads the reader's current position, rejects duplicates (by spread in double-page
 * mode), then appends, sorts and saves. Edit mode shows the delete buttons. Each delete removes by
 * index and saves again, and tapping an item moves the reader to that page. setMUPDFReaderView and
 * setPageSum must be called before cells are bound or buttons are pressed.
 */
package com.priledor.bookmark;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.lorrarix.SharedPreferencesHandler;
import com.model.DataLoader;
import com.model.Defines;
import com.galmevia.view.MUPDFReaderView;
import com.util.ContentAdapter;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.BaseFragment;
import com.lorrazo.hkep.MainActivity;
import com.lorrazo.hkep.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class BookMarkFragment extends BaseFragment {
	
	/**
	 * TAG and ISLOG are passed to LogUtil.e when each cell is bound.
	 */
	private String TAG = BookMarkFragment.class.getSimpleName();
	private boolean ISLOG = true;

	/**
	 * Upper bound for item jumps: a stored page greater than this is refused with a dialog.
	 */
	int mPageSum;

	MUPDFReaderView mReaderView;

	ListAdapter mListAdapter;

	ListView mListView;
	GridView mGridView;
	/**
	 * Values of mStyle, which decides the visible view and also the cell layout that getView
	 * inflates.
	 */
	static final int StyleList = 0, StyleGrid = 1;
	int mStyle = StyleList;

	/**
	 * In edit mode every cell shows its delete button.
	 */
	boolean mIsModify = false;

	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		mMainLayout = (ViewGroup) ViewGroup.inflate(mActivity,
				R.layout.fragment_bookmark, null);

		// The adapter must exist before initListView and initGridView, because both attach this
		// same instance.
		mListAdapter = new ListAdapter();
		initListView();
		initGridView();
		// 设置模式为网格/列表
		mMainLayout.findViewById(R.id.group_bookmark_type_grid).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Pressing the active style again does nothing.
						if (mStyle == StyleGrid)
							return;
						mStyle = StyleGrid;
						mGridView.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
						// The inner icons and the outer groups swap highlighted backgrounds to
						// mark the active style.
						mMainLayout.findViewById(R.id.view_bookmark_type_grid).setBackgroundResource(
								R.drawable.inner_thumnailview_btn_onclick_notes);
						mMainLayout.findViewById(R.id.view_bookmark_type_list).setBackgroundResource(
								R.drawable.inner_listview_btn_notes);

						mMainLayout.findViewById(R.id.group_bookmark_type_grid).setBackgroundResource(
								R.drawable.bg_bookmark_type_gridp);
						mMainLayout.findViewById(R.id.group_bookmark_type_list)
								.setBackgroundResource(0);
					}
				});

		mMainLayout.findViewById(R.id.group_bookmark_type_list).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (mStyle == StyleList)
							return;
						mStyle = StyleList;
						mListView.setVisibility(View.VISIBLE);
						mGridView.setVisibility(View.GONE);
						mMainLayout.findViewById(R.id.view_bookmark_type_grid).setBackgroundResource(
								R.drawable.inner_thumnailview_btn_notes);
						mMainLayout.findViewById(R.id.view_bookmark_type_list).setBackgroundResource(
								R.drawable.inner_listview_btn_onclick_notes);

						mMainLayout.findViewById(R.id.group_bookmark_type_list).setBackgroundResource(
								R.drawable.bg_bookmark_type_listp);
						mMainLayout.findViewById(R.id.group_bookmark_type_grid)
								.setBackgroundResource(0);
					}
				});
		mMainLayout.findViewById(R.id.group_bookmark_edit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Edit mode cannot be entered while there are no bookmarks, but it can
						// always be left.
						if (!mIsModify && (mPageMarkList == null || mPageMarkList.size() == 0))
							return;
						mIsModify = !mIsModify;
						((TextView) mMainLayout.findViewById(R.id.textview_bookmark_edit))
								.setText((mIsModify) ? mActivity.getResources().getString(R.string.confirm)
										: mActivity.getResources().getString(R.string.edit));
						// Clears the per-position delete marks on each toggle, so the new mode
						// starts from a clean state.
						if (mModifyList != null && mModifyList.size() > 0)
							mModifyList.clear();
						if (mListAdapter != null)
							mListAdapter.notifyDataSetChanged();
					}
				});
		mMainLayout.findViewById(R.id.group_bookmark_add).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mPageMarkList == null)
							mPageMarkList = new ArrayList<Integer>();

						int currentPage = mReaderView.getCurrentPosition();
						int nowPage = currentPage;
						/**
						 *  双页
						 */
						if (SharedPreferencesHandler.getIsDoublePage(mActivity)) {
							if (++nowPage % 2 == 0)
								nowPage--;
							nowPage = nowPage % 2 != 0 ? nowPage - 1 : nowPage;
							// 最后一页不做>第一页处理
							if (nowPage + 1 > mPageSum
									&& mPageMarkList.contains(nowPage)
									|| (mPageMarkList.contains(nowPage) && mPageMarkList
											.contains(nowPage + 1))) {
								Defines.showMsgDialog(mActivity,
										R.string.bookmark_exits);
								return;
							}
							// Stores currentPage itself, not the left page; if it is already
							// present nothing is added, but the code still falls through to the
							// sort, save and refresh below.
							if (!mPageMarkList.contains(currentPage)) {
								mPageMarkList.add(currentPage);
								JSONArray jsonArray = new JSONArray(mPageMarkList);
								SharedPreferencesHandler.setBookMark(
										getActivity(),
										DataLoader.getInstance()
												.getCurrentEbookcode(),
										jsonArray.toString());
							}

						} else {
							// Single-page mode only checks the exact current index for duplicates.
							if (mPageMarkList.contains(nowPage)) {
								Defines.showMsgDialog(mActivity, R.string.bookmark_exits);
								return;
							}
							mPageMarkList.add(mReaderView.getCurrentPosition());
							JSONArray jsonArray = new JSONArray(mPageMarkList);
							SharedPreferencesHandler.setBookMark(getActivity(),
									DataLoader.getInstance()
											.getCurrentEbookcode(),
									jsonArray.toString());

						}
						// Sorting keeps the bookmarks in page order for display, and this sorted
						// list is the version left in storage.
						Collections.sort(mPageMarkList);
						JSONArray jsonArray = new JSONArray(mPageMarkList);
						SharedPreferencesHandler.setBookMark(
								getActivity(),
								DataLoader.getInstance()
										.getCurrentEbookcode(),
								jsonArray.toString());
						// Redraws whichever view is visible, since both share the adapter.
						if (mListAdapter != null)
							mListAdapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * mPageMarkList holds page indices in display order. mModifyList holds adapter positions as
	 * strings and is matched with contains("" + position) in getView; it is cleared on edit toggle
	 * and on delete.
	 */
	ArrayList<Integer> mPageMarkList = new ArrayList<Integer>();
	ArrayList<String> mModifyList = new ArrayList<String>();
	
	/**
	 * Needed before any cell is bound or a bookmark is added, because both call into mReaderView.
	 */
	public void setMUPDFReaderView(MUPDFReaderView mupdfReaderView) {
		mReaderView = mupdfReaderView;
	}

	public void setPageSum(int pageSum) {
		mPageSum = pageSum;
	}

	/**
	 * Replaces the in-memory list with the stored JSON each time. An empty or null string leaves
	 * the list empty. On a JSONException the entries read before the failure stay, and the error
	 * is only printed.
	 */
	public void refreshData(Context context) {
		// 每次都重新读取PageMarkList
		mPageMarkList.clear();
		String bookmark = SharedPreferencesHandler.getBookMark(context,
				DataLoader.getInstance().getCurrentEbookcode());
		try {
			if (!TextUtils.isEmpty(bookmark)) {
				JSONArray jsonArray = new JSONArray(bookmark);
				for (int i = 0; i < jsonArray.length(); i++) {
					mPageMarkList.add(jsonArray.getInt(i));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (mListAdapter != null)
			mListAdapter.notifyDataSetChanged();
	}

	private void initListView() {

		mListView = (ListView) mMainLayout.findViewById(R.id.view_list);
		// List and grid share the adapter and the click handling, so both map a position to the
		// same page.
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new OnItemClick());
	}

	private void initGridView() {
		mGridView = (GridView) mMainLayout.findViewById(R.id.view_grid);
		mGridView.setAdapter(mListAdapter);
		mGridView.setOnItemClickListener(new OnItemClick());
	}

	/**
	 * Captures the adapter position at bind time; a cell's listener is replaced on each bind so it
	 * always matches the row shown.
	 */
	class OnDeleteClick implements View.OnClickListener {
		int position;

		public OnDeleteClick(int _position) {
			position = _position;
		}

		@Override
		public void onClick(View arg0) {
			mModifyList.clear();
			// With an int argument ArrayList.remove works by index, not by value, so this drops
			// the bookmark at that row.
			mPageMarkList.remove(position);
			JSONArray jsonArray = new JSONArray(mPageMarkList);
			SharedPreferencesHandler.setBookMark(
					getActivity(),
					DataLoader.getInstance()
							.getCurrentEbookcode(),
					jsonArray.toString());
			if (mListAdapter != null)
				mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Maps a tapped row to its stored page, refuses pages beyond mPageSum, and moves the reader
	 * only when the page differs from the current one.
	 */
	class OnItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> paramAdapterView,
				View paramView, int paramInt, long paramLong) {
			// 如果用户删除导致为空,禁止跳转
			if (mPageMarkList == null || mPageMarkList.size() == 0)
				return;
			int page = mPageMarkList.get(paramInt);
			if (page > mPageSum) {
				Defines.showMsgDialog(mActivity,
						R.string.tabhost_tree_outpage);
				return;
			}
			if (mReaderView.getCurrentPosition() != page)
				mReaderView.setDisplayedViewIndex(page);
		}
	}

	/**
	 * Holders keep only the cell root, and child views are still looked up on every bind; the
	 * tag's type must match mStyle when the cell is recycled.
	 */
	class ViewHolderList {
		View convertView;
	}

	class ViewHolderGrid {
		View convertView;
	}

	class ListAdapter extends ContentAdapter {

		@Override
		public int getCount() {
			if (mPageMarkList == null || mPageMarkList.size() <= 0)
				return 0;
			return mPageMarkList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each AdapterView recycles its own cells, so a convertView here came from the view
			// that mStyle currently shows.
			ViewHolderList holderList = null;
			ViewHolderGrid holderGrid = null;

			if (convertView == null) {
				switch (mStyle) {
				case StyleList:
					convertView = ViewGroup.inflate(mActivity,
							R.layout.listcell_bookmark_list, null);
					// List cells are 55 dp tall and grid cells 200 dp, both filling the width.
					convertView.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPixels(mActivity, 55)));
					holderList = new ViewHolderList();
					holderList.convertView = convertView;
					convertView.setTag(holderList);
					break;
				case StyleGrid:
					convertView = ViewGroup.inflate(mActivity,
							R.layout.listcell_bookmark_grid, null);
					convertView.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT,
							Utils.dipToPixels(mActivity,200)));
					holderGrid = new ViewHolderGrid();
					holderGrid.convertView = convertView;
					convertView.setTag(holderGrid);
					break;
				}
			} else {
				switch (mStyle) {
				case StyleList:
					holderList = (ViewHolderList) convertView.getTag();
					break;
				case StyleGrid:
					holderGrid = (ViewHolderGrid) convertView.getTag();
					break;
				}
			}
			LogUtil.e(TAG,
					"" + mPageMarkList.get(position),
					ISLOG);
			int page = mPageMarkList.get(position);
			// The label is the page's name from the core's page info, not the raw index, so each
			// bind needs the core from mReaderView.
			MuPDFCore.PageInfoHandler pageInfo = mReaderView.getCore()
					.getPageInfoHandler(page);
			String pageDigitalRes = pageInfo.pageNumName;
			switch (mStyle) {
			case StyleList:
				((TextView) holderList.convertView.findViewById(R.id.textview_page))
						.setText(pageDigitalRes);
				// Delete is visible in edit mode or when the position is marked in mModifyList;
				// otherwise it is hidden.
				if (mIsModify)
					holderList.convertView.findViewById(R.id.view_delete).setVisibility(
							View.VISIBLE);
				else if (mModifyList.contains("" + position))
					holderList.convertView.findViewById(R.id.view_delete).setVisibility(
							View.VISIBLE);
				else
					holderList.convertView.findViewById(R.id.view_delete).setVisibility(View.GONE);
				holderList.convertView.findViewById(R.id.view_delete).setOnClickListener(
						new OnDeleteClick(position));
				break;
			case StyleGrid:
				((TextView) holderGrid.convertView.findViewById(R.id.textview_bookmark_grid_page))
						.setText(pageDigitalRes);

				if (mIsModify)
					holderGrid.convertView.findViewById(R.id.view_bookmark_grid_delete)
							.setVisibility(View.VISIBLE);
				else if (mModifyList.contains("" + position))
					holderGrid.convertView.findViewById(R.id.view_bookmark_grid_delete)
							.setVisibility(View.VISIBLE);
				else
					holderGrid.convertView.findViewById(R.id.view_bookmark_grid_delete)
							.setVisibility(View.GONE);

				holderGrid.convertView.findViewById(R.id.view_bookmark_grid_delete)
						.setOnClickListener(new OnDeleteClick(position));

				// Thumbnail path is built as book directory + "/thumbnails/" + page name + ".jpg",
				// e.g. page name "12" gives ".../thumbnails/12.jpg".
				String thumbnailImageProtocal = DataLoader
						.getInstance().getCurrentEbookAbsPath()
						+ "/thumbnails"
						+ '/'
						+ pageInfo.pageNumName
						+ ".jpg";
				((ImageView) holderGrid.convertView.findViewById(R.id.imageview_bookmark_grid))
						.setImageURI(Uri.parse(thumbnailImageProtocal));
				// imgBordLp belongs to the delete button and imgLp to the image border group; both
				// are modified in place on the reused cell.
				FrameLayout.LayoutParams imgBordLp = (FrameLayout.LayoutParams) holderGrid.convertView.findViewById(
						R.id.view_bookmark_grid_delete).getLayoutParams();
				FrameLayout.LayoutParams imgLp = (FrameLayout.LayoutParams) holderGrid.convertView.findViewById(
						R.id.group_img_border).getLayoutParams();
				
				// 横屏
				if (((MainActivity) getActivity()).bookconfig
						.getOrientation() != 1) {
					imgBordLp.rightMargin = Utils.dipToPixels(mActivity,2);
					imgBordLp.topMargin = Utils.dipToPixels(mActivity,20);
					imgLp.width = Utils.dipToPixels(mActivity,156);
					imgLp.height = Utils.dipToPixels(mActivity,120);
					imgLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
					imgLp.bottomMargin = Utils.dipToPixels(mActivity,10);
				}
				// 竖屏
				else {
					imgBordLp.rightMargin = Utils.dipToPixels(mActivity,30);
					imgBordLp.topMargin = Utils.dipToPixels(mActivity,10);
					imgLp.width = Utils.dipToPixels(mActivity,100);
					imgLp.height = Utils.dipToPixels(mActivity,130);
					imgLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
					imgLp.bottomMargin = Utils.dipToPixels(mActivity,10);
				}
				break;
			}

			// The cell goes back with its layout params already changed, so the parent lays it out
			// with the new margins and size.
			return convertView;
		}
	}
}
