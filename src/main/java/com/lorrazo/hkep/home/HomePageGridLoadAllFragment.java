/*
 * Shows book groups as a waterfall of cards, laid out in vertical columns inside a horizontal row
 * that scrolls vertically. setEBookList stores the groups and rebuilds the columns. Each card gets
 * one BookChapterView per ebook, tagged with a prefix and the ebook's file url. The inherited
 * progress callbacks find a chapter view by that tag and move it through its loading, unzip,
 * page-cache, finished or reset states; they do nothing when no shown view carries the url. Built
 * cards are cached by position, so showing the fragment again reattaches them instead of
 * recreating them.
 */
package com.lorrazo.hkep.home;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.priledor.BookChapterView;
import com.priledor.SelectableRoundedImageView;
import com.model.ImageLoaderConfigs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class HomePageGridLoadAllFragment extends HomeBaseFragment {
	private String TAG = "HomePageGridFragment";
	private boolean ISLOG = true;

	/**
	 * Chapter views are tagged with this prefix plus the ebook file url; every callback below
	 * builds the same string to look a view up, so both sides must stay in step.
	 */
	public static final String VIEW_TAG_PREFIX_BCV = "BCV_";
	public LinearLayout gridView;

	/**
	 * Each entry is a group object whose "ebooks" array lists the books shown on one card.
	 */
	private JSONArray mEBookList;

	private int mImgSizeWH;
	
	/**
	 * Card cache indexed like mEBookList: entry i is the card for group i.
	 */
	public ArrayList<LinearLayout> girdItemList = new ArrayList<LinearLayout>(); 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mActivity is already set here because onAttach runs before onCreate. The inflated layout
		// is emptied and only used as the container for the scroll view.
		mMainLayout = (ViewGroup) ViewGroup.inflate(mActivity, R.layout.fragment_homepage_grid, null);
		mMainLayout.removeAllViews();
		ScrollView scrollView = new ScrollView(mActivity);
		gridView = new LinearLayout(mActivity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		gridView.setOrientation(LinearLayout.HORIZONTAL);
		scrollView.addView(gridView,params);

		mMainLayout.addView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	}

	public void setEBookList(JSONArray eBookList) {
		mEBookList = eBookList;
		// A new list needs new items; the cached ones show the old list's books.
		girdItemList.clear();
		initListView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Toggles the card's author/editor/publisher panel and swaps the arrow drawable; groupView
	 * must be set to the card before a click arrives.
	 */
	class OnExpandGroupClick implements View.OnClickListener{
		View groupView;
		@Override
		public void onClick(View view) {
			if (groupView.findViewById(R.id.group_auth_editor_publisher).isShown()) {
				groupView.findViewById(R.id.view_expand).setBackgroundResource(R.drawable.bs_thumb_down);
				groupView.findViewById(R.id.group_auth_editor_publisher).setVisibility(View.GONE);
			}else {
				groupView.findViewById(R.id.view_expand).setBackgroundResource(R.drawable.bs_thumb_up);
				groupView.findViewById(R.id.group_auth_editor_publisher).setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	private void initListView() {
		// Returns without building when there is no data or when onCreate has not yet created
		// gridView. The list is kept and built on a later call, such as when the fragment is
		// shown.
		if(mEBookList==null || mEBookList.length()<=0 || gridView==null){
			return;
		}
		
		gridView.removeAllViews();
		int gridCoumLen = 0;
		int gridViewWidth = 0;
		float screenScale = 1;
		
		Resources resources = getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		screenScale = displayMetrics.density;
		// The column count is based on displayMetrics.widthPixels, so a rebuild after rotation can
		// give a different count.
		int localHeight = displayMetrics.widthPixels;
		int localWidth = displayMetrics.heightPixels;
		gridViewWidth = localHeight;
		// each column is 472 pixels wide
		gridCoumLen = Math.max(1, gridViewWidth / 472);
		
		ArrayList<LinearLayout> linearLayoutlist = new ArrayList<LinearLayout>();
		
		// Example: 1080 px wide gives 2 columns and 1920 px gives 4. Below 472 px there is still
		// one column.
		for (int i=0;i<gridCoumLen;i++){
			LinearLayout lineLayout = new LinearLayout(mActivity);
			// Weight 1 with a wrap_content width shares the row's spare width equally among the
			// columns.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.MATCH_PARENT,1);
			lineLayout.setOrientation(LinearLayout.VERTICAL);
			gridView.addView(lineLayout,params);
			linearLayoutlist.add(lineLayout);
		}
		
		for (int i=0;i<mEBookList.length();i++){
			// Cards are dealt round robin: with 3 columns, group 0 goes to column 0, group 3 to
			// column 0 and group 4 to column 1.
			LinearLayout lineLayout = linearLayoutlist.get(i%linearLayoutlist.size());
			LinearLayout item = null;
			// Items are cached by position. A rebuild of the same list keeps existing views,
			// including their chapter progress; setEBookList empties the cache.
			if (i<girdItemList.size()&&girdItemList.get(i)!=null){
				item = girdItemList.get(i);
				// cached items are still attached to the previous column layouts
				if (item.getParent() != null) {
					((ViewGroup) item.getParent()).removeView(item);
				}
				lineLayout.addView(item);
			}else{
				// New cards are 472 pixels wide, the same width used to count columns, with a 10
				// dp top margin.
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(472, LinearLayout.LayoutParams.WRAP_CONTENT);
				param.topMargin = Utils.dipToPixels(mActivity, 10);
				param.gravity = Gravity.CENTER_HORIZONTAL;
				
				item = creatItem(i);
				lineLayout.addView(item, param);
				// Appending keeps the cache aligned with i, because new cards are only created
				// once i has reached the cache's current size.
				girdItemList.add(item);
			}
		}
	}
	
	public LinearLayout creatItem(int index){
		// The ebooks array is read once and captured by the download click handler, so a tap loads
		// the books this card was built from.
		final JSONArray ebooks = mEBookList.optJSONObject(index).optJSONArray("ebooks");
		
		LinearLayout item = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.listcell_waterfall, null);
		BookitemHodler itemH = new BookitemHodler(item);
		itemH.group_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadBooks(ebooks);
			}
		});
		OnExpandGroupClick expandGroupClick = new OnExpandGroupClick();
		expandGroupClick.groupView = item;
		itemH.group_name.setOnClickListener(expandGroupClick);
		
		// Each chapter view's tag joins the prefix and its ebook file url, which is how the
		// progress callbacks reach it; its name label carries the module name as its tag.
		for (int i = 0; i < ebooks.length(); i++) {
			BookChapterView chapterView = new BookChapterView(mActivity);
			itemH.group_chapter.addView(chapterView);

			JSONObject eBook = ebooks.optJSONObject(i);
			chapterView.setTag(VIEW_TAG_PREFIX_BCV+eBook.optString("ebookfileurl"));
			chapterView.tvBookName.setTag(eBook.optString("ebookmodulename"));
		}
		
		// The card header uses the first ebook of the group. When both series and book name are
		// empty, the module name becomes the title and the series line is hidden.
		JSONObject book = ebooks.optJSONObject(0);
		itemH.view_expand.setBackgroundResource(R.drawable.bs_thumb_down);
		String seriesname = book.optString("ebookseriesname");
		String ebookname = book.optString("ebookname");
		if (Utils.isTextEmpty(seriesname) && Utils.isTextEmpty(ebookname)){
			itemH.textview_seriesname.setVisibility(View.GONE);
			itemH.textview_seriesname.setText("");
			itemH.textview_ebookname.setText(book.optString("ebookmodulename"));
		}else{
			itemH.textview_seriesname.setVisibility(View.VISIBLE);
			itemH.textview_seriesname.setText(seriesname);
			itemH.textview_ebookname.setText(ebookname);
		}
		
		JSONObject publisher = book.optJSONObject("publisher");
		// The publisher logo, custom typeface and bold title are only applied when the first ebook
		// has a publisher object.
		if (publisher!=null){
			ImageLoader.getInstance().displayImage(publisher.optString("publishernamesmalllogo"), itemH.imageview_publisher, ImageLoaderConfigs.displayImageOptions);
			((HKEPEbookApp)mActivity.getApplication()).setNewTypeface(mActivity, itemH.textview_seriesname,itemH.textview_ebookname);
			itemH.textview_ebookname.getPaint().setFakeBoldText(true);
		}
		
		ImageLoader.getInstance().displayImage(book.optString("ebookcoverurl"), itemH.group_img_up, ImageLoaderConfigs.displayImageOptionsGridBg);
		
		return item;
	}
	
	public class BookitemHodler{
		SelectableRoundedImageView group_img_up;
		LinearLayout group_chapter;
		View group_download;
		View group_name;
		View view_expand;
		View line_authoreditor;
		View group_auth_editor_publisher;
		View group_author;
		View group_editor;
		TextView textview_seriesname;
		TextView textview_ebookname;
		ImageView imageview_publisher;
		public BookitemHodler(View view){
			group_img_up = (SelectableRoundedImageView) view.findViewById(R.id.group_img_up);
			imageview_publisher = (ImageView) view.findViewById(R.id.imageview_publisher);
			group_download = view.findViewById(R.id.group_download);
			group_chapter = (LinearLayout) view.findViewById(R.id.group_chapter);
			group_name = view.findViewById(R.id.group_name);
			view_expand = view.findViewById(R.id.view_expand);
			line_authoreditor = view.findViewById(R.id.line_authoreditor);
			group_auth_editor_publisher = view.findViewById(R.id.group_auth_editor_publisher);
			group_author = view.findViewById(R.id.group_author);
			group_editor = view.findViewById(R.id.group_editor);
			textview_seriesname = (TextView) view.findViewById(R.id.textview_seriesname);
			textview_ebookname = (TextView) view.findViewById(R.id.textview_ebookname);
		}
	}
	
	private void loadBooks(final JSONArray ebooks){
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// Rebuilds only when the fragment is shown; hiding leaves the views as they are.
		if (!hidden) {
			initListView();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.e(TAG, "onResume", ISLOG);
	}

	public void changeLanguage() {
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void zipTaskFinished(String url, String code, String dateText) {

	}

	@Override
	public void taskLoadStarted(String url) {
		Log.e(TAG, "taskLoadStarted ::" + url);
		// findViewWithTag returns the first match in the tree, so if two ebooks share a file url
		// only one of their chapter views is updated.
		BookChapterView obj = (BookChapterView) gridView.findViewWithTag(VIEW_TAG_PREFIX_BCV + url);
		if (obj == null) {
			return;
		}
		obj.initLoaderLoadingView();
	}

	@Override
	public void taskLoadFinished(String url, String code, String dateText) {
		BookChapterView obj = (BookChapterView) gridView.findViewWithTag(VIEW_TAG_PREFIX_BCV + url);
		if (obj == null) {
			return;
		}
		// A finished download switches the chapter view to its unzip state, as startUnZip does.
		obj.initUnzipView();
	}

	@Override
	public void cachePageFinished(String url, String code, String dateText) {
		Log.e(TAG, "cachePageFinished ::" + url);
		
		BookChapterView obj = (BookChapterView) gridView.findViewWithTag(VIEW_TAG_PREFIX_BCV + url);
		if (obj == null) {
			return;
		}
		obj.initFinishView();
	}

	@Override
	public void startUnZip(String url, String code, String dateText) {
		Log.e(TAG, "startUnZip ::" + url);
		BookChapterView obj = (BookChapterView) gridView.findViewWithTag(VIEW_TAG_PREFIX_BCV + url);
		if (obj == null) {
			return;
		}
		obj.initUnzipView();
	}

	@Override
	public void updateLoadProgress(Object[] progress) {
		// progress holds the url at index 0, then two Integers, a Long and a String, passed on in
		// that order; other element types throw ClassCastException.
		BookChapterView obj = (BookChapterView) gridView.findViewWithTag(VIEW_TAG_PREFIX_BCV + progress[0]);
		if (obj == null) {
			return;
		}

		obj.setUpdateProgress((String)progress[0],(Integer)progress[1],(Integer)progress[2],(Long)progress[3],(String)progress[4]);
	}

	@Override
	public void updateUnZipProgerss(Object[] progess) {
		BookChapterView obj = (BookChapterView) gridView.findViewWithTag(VIEW_TAG_PREFIX_BCV + progess[0]);
		if (obj == null) {
			return;
		}
		
		// Index 1 must be an Integer; it is shown as its decimal string.
		obj.setUnzipPregress(String.valueOf(((Integer)progess[1]).intValue()));
	}
	
	@Override
	public void updateCachePageProgress(Object[] progess) {
		BookChapterView obj = (BookChapterView) gridView.findViewWithTag(VIEW_TAG_PREFIX_BCV + progess[0]);
		if (obj == null) {
			return;
		}
		
		obj.setCachePagePregress((Integer)progess[1], (Integer)progess[2]);
	}

	@Override
	public void loadError(String url, String code, String dateText) {
		Log.e(TAG, "loadError ::" + url);
		BookChapterView obj = (BookChapterView) gridView.findViewWithTag(VIEW_TAG_PREFIX_BCV + url);
		if (obj == null) {
			return;
		}
		obj.resetView();
	}

	public void complete() {
	}

}
