/*
 * Shows the home page's e-book list as a pull-to-refresh list, sorted by a sort bar, and keeps
 * each row's buttons and status text in step with downloads, unzipping and page caching.
 * setEBookList stores the incoming list, saves its string form to preferences and rebuilds the
 * sorted copy that the adapter reads. The sort bar's listener re-sorts and refreshes the list. The
 * download callbacks find a row's views by tags built from a prefix plus the book's file URL;
 * getView sets these tags each time it binds a row. The fragment's orientation field decides which
 * columns each row shows.
 */
package com.lorrazo.hkep;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrarix.CacheHandler;
import com.lorrarix.FileMsgHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.lorrarix.SortEBookListHandler;
import com.priledor.BookListLoaderMsgView;
import com.priledor.BookListOperationView;
import com.priledor.PullToRefreshListView;
import com.model.DataLoader;
import com.model.Defines;
import com.model.ImageLoaderConfigs;
import com.model.StatusType;
import com.model.ZipTaskManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.ContentAdapter;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;
import com.lorrazo.hkep.home.HomeBaseFragment;
import com.lorrazo.hkep.home.HomeListsortItem;
import com.lorrazo.hkep.home.HomeListsortUtil;
import com.lorrazo.hkep.home.SwipeListLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class HomePageListFragment extends HomeBaseFragment{

	protected static final String TAG="HomePageListFragment";

	/**
	 * Sorted copy made from mEBookListPack by SortEBookListHandler; getCount and getView read only
	 * this list, so the list shows no rows until setEBookList has run.
	 */
	private ArrayList<EBookBean> mEBookListSort;
	private PullToRefreshListView mListView;
	
	/**
	 * The list as received; it is kept so that every re-sort starts from the same input.
	 */
	public ArrayList<EBookBean> mEBookListPack;
	/**
	 * Passed as the last argument of each LogUtil.e call in this class and never changed here.
	 */
	private boolean ISLOG=false;
	
	private HomeListsortUtil sortView;
	/**
	 * After resetOnConfigurationChanged runs, holds a Configuration orientation constant; getView
	 * compares it with ORIENTATION_LANDSCAPE to choose which columns to show.
	 */
	private int mCurrentOrientation=-1;
	
	/**
	 * Each prefix is joined to a book's ebookfileurl, so each row's operation view, message view
	 * and swipe layout can be found separately with findViewWithTag; the tag passed to the
	 * callbacks must be that same URL.
	 */
	public static final String VIEW_TAG_PREFIX_BTN = "BTN_";
	public static final String VIEW_TAG_PREFIX_MSG = "MSG_";
	public static final String VIEW_TAG_PREFIX_SLT = "SLT_";
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated without a parent, so its layout params are set by hand on the
        // next lines.
        mMainLayout = (ViewGroup) ViewGroup.inflate(mActivity, R.layout.fragment_homepage_list, null);
        TableLayout.LayoutParams param=new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mMainLayout.setLayoutParams(param);
        // initView must run first because resetOnConfigurationChanged calls sortView, which
        // initView assigns.
        initView();
        resetOnConfigurationChanged(getResources().getConfiguration());
    }
    
    @SuppressLint("ClickableViewAccessibility")
	private void initView() {
        sortView = (HomeListsortUtil) mMainLayout.findViewById(R.id.homelistsortview);
        String[] sortArrays=mActivity.getResources().getStringArray(R.array.sort_array);
        sortView.setName(sortArrays);
        // The listener ignores sortID; sortEBookList reads the current id and direction from
        // sortView itself.
        sortView.setSortListener(new HomeListsortItem.SortListener() {
			@Override
			public void sort(int sortID) {
				sortEBookList();
				notifyDataSetChanged();
			}
		});
        
        mListView= (PullToRefreshListView) mMainLayout.findViewById(R.id.pulltolistview);
        // A pull asks the host activity to reload the list, so this fragment must be hosted by
        // HomePageActivity or the cast fails.
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {			
			@Override
			public void onRefresh() {
				((HomePageActivity)mActivity).getEBookList();
			}
		});
        mListView.setRemoreable(false);
        // The adapter is stored in the inherited mListViewAdapter field, which the configuration
        // and visibility handlers check for null before refreshing.
        mListView.setAdapter(mListViewAdapter = new ListViewAdapter());
    }
    
    public void complete() {
    	// Guards calls made before onCreate has built the list view.
    	if(mListView != null){
    		mListView.complete();
    	}
	}
    
    /**
     * The adapter is not notified here, so the caller must refresh the list afterwards. The saved
     * string is ArrayList.toString, which joins each book's toString inside brackets.
     */
    public void setEBookList(ArrayList<EBookBean> eBookListPack){
    	this.mEBookListPack = eBookListPack;
    	SharedPreferencesHandler.saveEBookPackList(mActivity, mEBookListPack.toString());
    	sortEBookList();
    }
    
    private void sortEBookList(){
    	// Without a sort bar it passes sort id -1 and direction false.
    	mEBookListSort = SortEBookListHandler.getInstance().getSortEBookList(mEBookListPack, sortView==null?-1:sortView.getSortId(), sortView==null?false:sortView.getDirection());
    }
    
    public void changeLanguage() {
    	// Returns quietly when the fragment has no activity yet; otherwise it reloads the
    	// localized sort names into the sort bar.
    	if(mActivity == null){
    		return;
    	}
    	String[] sortArrays=mActivity.getResources().getStringArray(R.array.sort_array);
        sortView.setName(sortArrays);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		resetOnConfigurationChanged(newConfig);
	}
	
	private void resetOnConfigurationChanged(Configuration newConfig){
		// mCurrentOrientation starts at -1, so the first configuration change is always applied.
		// onCreate applies the starting configuration, so getView uses the current orientation.
		if(mCurrentOrientation==newConfig.orientation){
			return;
		}
		mCurrentOrientation = newConfig.orientation;
		// The sort bar gets the new orientation, and the adapter refresh makes getView apply the
		// matching column visibility to each visible row.
		sortView.configurationChanged(mCurrentOrientation);
		if(mListViewAdapter != null){
			mListViewAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// When the fragment is shown again, rows are rebound and the sort bar gets the orientation
		// read from resources; mCurrentOrientation itself is not updated here.
		if(!hidden && mListViewAdapter != null){
			LogUtil.e(TAG, "onHiddenChanged::"+hidden, ISLOG);
			mListViewAdapter.notifyDataSetChanged();
			int orientation = getResources().getConfiguration().orientation;
			sortView.configurationChanged(orientation);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LogUtil.e(TAG, "onResume", ISLOG);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	// 开始下载
	@Override
	public void taskLoadStarted(String tag) {
		Log.e(TAG, "taskLoadStarted ::" + tag);
		// findViewWithTag returns null when no bound row carries this URL, for example when the
		// row is scrolled off; the callback then does nothing, and the row's state is recomputed
		// by getBookStatus the next time getView binds it.
		BookListOperationView mBookListOperationView = (BookListOperationView) mListView.findViewWithTag(VIEW_TAG_PREFIX_BTN + tag);
		BookListLoaderMsgView mBookListLoaderMsgView = (BookListLoaderMsgView) mListView.findViewWithTag(VIEW_TAG_PREFIX_MSG + tag);
		if (mBookListOperationView == null) {
			return;
		}
		mBookListOperationView.initLoading();
		mBookListLoaderMsgView.setLoaderMsgLoading();
		// The status is stored on the view itself as well as shown.
		mBookListOperationView.mStatusType = StatusType.StatusType_Loading;
	}
	
	// 下载完成
	@Override
	public void taskLoadFinished(final String tag, String path, String sizeKb) {
		Log.e(TAG, "taskLoadFinished ::" + tag);
		BookListOperationView mBookListOperationView = (BookListOperationView) mListView.findViewWithTag(VIEW_TAG_PREFIX_BTN + tag);
		BookListLoaderMsgView mBookListLoaderMsgView = (BookListLoaderMsgView) mListView.findViewWithTag(VIEW_TAG_PREFIX_MSG + tag);
		if (mBookListOperationView == null) {
			return;
		}
		// Only the message view changes here, to the unzipping state; the operation view keeps its
		// loading look.
		mBookListLoaderMsgView.setLoaderMsgUnZiping();
	}
	
	@Override
	public void cachePageFinished(String tag, String path, String sizeKb) {
		Log.e(TAG, "cachePageFinished ::" + tag);
		BookListOperationView mBookListOperationView = (BookListOperationView) mListView.findViewWithTag(VIEW_TAG_PREFIX_BTN + tag);
		BookListLoaderMsgView mBookListLoaderMsgView = (BookListLoaderMsgView) mListView.findViewWithTag(VIEW_TAG_PREFIX_MSG + tag);
		SwipeListLayout slipLayout = (SwipeListLayout) mListView.findViewWithTag(VIEW_TAG_PREFIX_SLT + tag);
		if (mBookListOperationView == null) {
			return;
		}
		mBookListOperationView.initViewFinish();
		mBookListLoaderMsgView.setLoaderMsgDowdLoad();
		// Once caching ends the row may be swiped, which exposes its delete button.
		slipLayout.isEnabled = true;
	}
	
	@Override
	public void startUnZip(final String tag, String path, String sizeKb) {
		Log.e(TAG, "startUnZip ::" + tag);
		BookListOperationView mBookListOperationView = (BookListOperationView) mListView.findViewWithTag(VIEW_TAG_PREFIX_BTN + tag);
		BookListLoaderMsgView mBookListLoaderMsgView = (BookListLoaderMsgView) mListView.findViewWithTag(VIEW_TAG_PREFIX_MSG + tag);
		if (mBookListOperationView == null) {
			return;
		}
		// Switches the row's operation view into its unzip state.
		mBookListOperationView.startUnzip();
	}
	// 解压缩完成
	@Override
	public void zipTaskFinished(final String tag, String path, String sizeKb) {
		Log.e(TAG, "zipTaskFinished ::" + tag);
	}

	// 加载进度更新
	@Override
	public void updateLoadProgress(Object[] result) {
		// result[0] is the tag, that is the file URL; elements 1 and 2 must be Integers, 3 a Long
		// and 4 a String, or the casts throw ClassCastException. All five are passed unchanged to
		// both views.
		final BookListOperationView mBookListOperationView = (BookListOperationView) mListView.findViewWithTag(VIEW_TAG_PREFIX_BTN + result[0]);
		final BookListLoaderMsgView mBookListLoaderMsgView = (BookListLoaderMsgView) mListView.findViewWithTag(VIEW_TAG_PREFIX_MSG + result[0]);
		if (mBookListOperationView == null) {
			return;
		}
		mBookListOperationView.updateProgress((String) result[0], (Integer) result[1], (Integer) result[2], (Long) result[3], (String) result[4]);
		mBookListLoaderMsgView.updateProgress((String) result[0], (Integer) result[1], (Integer) result[2], (Long) result[3], (String) result[4]);
	}

	// 解压缩更新
	@Override
	public void updateUnZipProgerss(Object[] result) {
		final BookListOperationView mBookListOperationView = (BookListOperationView) mListView.findViewWithTag(VIEW_TAG_PREFIX_BTN + result[0]);
		final BookListLoaderMsgView mBookListLoaderMsgView = (BookListLoaderMsgView) mListView.findViewWithTag(VIEW_TAG_PREFIX_MSG + result[0]);
		if (mBookListOperationView == null) {
			return;
		}
		// Only the Integer at index 1 is used, turned into a string for the message view.
		mBookListLoaderMsgView.setUnzipProgress("" + ((Integer) result[1]).intValue());
	}
	
	// 缓存页进度
	@Override
	public void updateCachePageProgress(Object[] result) {
		final BookListOperationView mBookListOperationView = (BookListOperationView) mListView.findViewWithTag(VIEW_TAG_PREFIX_BTN + result[0]);
		final BookListLoaderMsgView mBookListLoaderMsgView = (BookListLoaderMsgView) mListView.findViewWithTag(VIEW_TAG_PREFIX_MSG + result[0]);
		if (mBookListOperationView == null) {
			return;
		}
		// The two Integers at indexes 1 and 2 go to the message view's cache progress.
		mBookListLoaderMsgView.cachePageProgress((Integer) result[1], (Integer) result[2]);
	}
	
	// 缓存出错
	@Override
	public void loadError(final String tag, String path, String sizeKb) {
		final BookListOperationView mBookListOperationView = (BookListOperationView) mListView.findViewWithTag(VIEW_TAG_PREFIX_BTN + tag);
		final BookListLoaderMsgView mBookListLoaderMsgView = (BookListLoaderMsgView) mListView.findViewWithTag(VIEW_TAG_PREFIX_MSG + tag);
		if (mBookListOperationView == null) {
			return;
		}
		// On error both views go back to their starting look.
		mBookListLoaderMsgView.resetView();
		mBookListOperationView.resetOperateView();
	}

	class ListViewAdapter extends ContentAdapter {
		/**
		 * The one row last reported open; it is shared by all row listeners so that opening a row
		 * closes the one opened before it.
		 */
		private SwipeListLayout openslt;

		/**
		 * Each instance is bound to one row's swipe layout, so it can compare that layout with
		 * openslt.
		 */
		class MyOnSlipStatusListener implements SwipeListLayout.OnSwipeStatusListener {
			private SwipeListLayout slipListLayout;

			public MyOnSlipStatusListener(SwipeListLayout slipListLayout) {
				this.slipListLayout = slipListLayout;
			}

			@Override
			public void onStatusChanged(SwipeListLayout.Status status) {
				if (status == SwipeListLayout.Status.Open) {
					// Close the previously opened row before remembering the new one
					if (openslt != null && openslt != slipListLayout) {
						Log.e(TAG, "onStatusChanged ::" + status);
						openslt.setStatus(SwipeListLayout.Status.Close, true);
					}
					openslt = slipListLayout;
				}
			}

			@Override
			public void onStartCloseAnimation() {
				Log.e(TAG, "onStartCloseAnimation ::");
			}

			@Override
			public void onStartOpenAnimation() {
				Log.e(TAG, "onStartOpenAnimation ::");
			}

		}

		@Override
		public int getCount() {
			// Returns 0 while the sorted list is null or empty.
			if(mEBookListSort==null || mEBookListSort.size()<=0 ){
				return 0;
			}
			return mEBookListSort.size();
		}

		@Override
                public View getView(final int position, View convertView,  final ViewGroup parent) {
			
			// position indexes the sorted list, not mEBookListPack.
			final EBookBean mEBookBean = mEBookListSort.get(position);
			ItemHodler itemHodler;
			// Recycled rows reuse the holder stored in their tag, so every tag, listener, text and
			// visibility below must be set on each bind, or a row would keep the previous book's
			// values.
			if (convertView == null) {
				convertView = ViewGroup.inflate(mActivity, R.layout.listcell_homepage_list, null);
				// The row height is 120 dp converted to pixels.
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dipToPixels(mActivity, 120.0F));
				convertView.setLayoutParams(param);
				itemHodler = new ItemHodler(convertView);
				convertView.setTag(itemHodler);
			} else {
				itemHodler = (ItemHodler) convertView.getTag();
			}
			final StatusType mStatusType = getBookStatus(mEBookBean);
			
			itemHodler.id = mEBookBean.ebookcode;
			// Tags are reset on each bind so a recycled row answers to the new book's URL; if two
			// books share a URL, findViewWithTag returns the first match it finds.
			itemHodler.operationView.setTag(VIEW_TAG_PREFIX_BTN + mEBookBean.ebookfileurl);
			itemHodler.loaderMsgView.setTag(VIEW_TAG_PREFIX_MSG + mEBookBean.ebookfileurl);
			itemHodler.sll.setTag(VIEW_TAG_PREFIX_SLT + mEBookBean.ebookfileurl);
			itemHodler.loaderMsgView.setShowBookSize(Utils.getEbookSizeMb(mEBookBean.ebookfilesize));
			
			// In landscape the publisher group and update time are shown; any other value,
			// including the starting -1, hides them.
			if(mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE){
				itemHodler.vGroupPublisher.setVisibility(View.VISIBLE);
				itemHodler.tvLasttime.setVisibility(View.VISIBLE);
			}else{
				itemHodler.vGroupPublisher.setVisibility(View.GONE);
				itemHodler.tvLasttime.setVisibility(View.GONE);
			}
			
			itemHodler.tvSeriesname.setText(mEBookBean.ebookseriesname);
			itemHodler.tvTitlename.setText(mEBookBean.ebookname);
			itemHodler.tvChaptername.setText(mEBookBean.ebookmodulename);
			
			// Each space becomes a line break, so a date and a time separated by a space appear on
			// two lines.
			itemHodler.tvLasttime.setText(mEBookBean.ebookupdatetime.replace(" ", "\n"));
			
			// The update, download and stop callbacks only log and return true; deleteBook returns
			// false.
			itemHodler.operationView.setLodingIconOnClickListener(new BookListOperationView.LodingIconOnClickListener() {
				@Override
				public boolean update() {
					LogUtil.e(TAG, "update", ISLOG);
					return true;
				}
				@Override
				public boolean downLoad() {
					LogUtil.e(TAG, "downLoad", ISLOG);
					return true;
				}
				@Override
				public boolean stopLoading() {
					LogUtil.e(TAG, "stopLoading", ISLOG);
					return true;
				}
				@Override
				public boolean deleteBook() {
					return false;
				}
			});
                        ImageLoader.getInstance().displayImage(mEBookBean.ebookcover2url, (ImageView) convertView.findViewById(R.id.imageview), ImageLoaderConfigs.displayImageOptionsListBg);
			EBookBean.Publisher publisher = mEBookBean.publisher;
			// The publisher logo is loaded only when the book has a publisher.
			if (publisher != null) {
				ImageLoader.getInstance().displayImage(publisher.publishernamesmalllogo, (ImageView) convertView.findViewById(R.id.imageview_publisher),ImageLoaderConfigs.displayImageOptions);
			}
			itemHodler.operationView.initViewByStatus(mEBookBean, mStatusType);
			itemHodler.loaderMsgView.initViewByStatus(mStatusType);
			// A new listener is made on each bind so it refers to this row's layout.
			itemHodler.sll.setOnSwipeStatusListener(new MyOnSlipStatusListener(itemHodler.sll));
                        
                        final ItemHodler finalItemHodler = itemHodler;
			itemHodler.sll.findViewById(R.id.v_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The delete button first opens a confirmation dialog whose text includes the
					// book's module name; deletion runs only from its confirm button.
					Defines.showMsgDialogTitleListener(mActivity,R.string.ebook_delete_title, String.format(mActivity.getResources().getString(R.string.ebook_delete_content), mEBookBean.ebookmodulename), true, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Defines.dissmissCustomAlertDialog(mActivity);
							boolean isFileBool = false;
							try {
								// Deletes the book's folder under its cache directory, removes its
								// zip task and temp zip file. If the directory delete throws,
								// isFileBool stays false and the failure toast is shown; an
								// exception after the delete succeeded still leaves isFileBool
								// true.
								isFileBool = CacheHandler.getInstance().deleteDirAndFile(CacheHandler.getInstance().getBookDirs(mActivity, mEBookBean.ebookcode) + "/" + Defines.getEbookDirs(mEBookBean.ebookcode));
								ZipTaskManager.getInstance().removeTaskKey(mEBookBean.ebookcode, mEBookBean.ebookupdatetime);
								CacheHandler.getInstance().deleteTempZipFile(mActivity);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (isFileBool) {
								// The book's entry is removed from the saved file-message map,
								// which is written back only when it held that key.
								HashMap<String, String> mHashMap = FileMsgHandler.getInstance().getFileMsgMap(mActivity);
								if (mHashMap.containsKey(mEBookBean.ebookcode)) {
									mHashMap.remove(mEBookBean.ebookcode);
									FileMsgHandler.getInstance().saveFileMsgMap(mActivity, mHashMap);
								}
								Toast.makeText(mActivity, mActivity.getResources().getString(R.string.ebook_delete_ok), Toast.LENGTH_SHORT).show();
                                                                // After a delete the row closes, shows the download
                                                                // state and can no longer be swiped; the adapter
                                                                // refresh then rebinds rows from their current
                                                                // status.
                                                                finalItemHodler.sll.setStatus(SwipeListLayout.Status.Close, true);
                                                                finalItemHodler.operationView.initViewState(StatusType.StatusType_DownLoad);
                                                                finalItemHodler.sll.isEnabled = false;
                                                                ListViewAdapter.this.notifyDataSetChanged();
                                                        } else {
								Toast.makeText(mActivity, mActivity.getResources().getString(R.string.ebook_delete_fail), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
			itemHodler.sll.findViewById(R.id.rl_book_item).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.e(TAG, "enterEBook");
					// Opens the book only when isReadStatue accepts it, starting at the last read
					// page saved for its code.
					if (mEBookBean != null && isReadStatue(mEBookBean)) {
						if (getActivity() != null) {
							DataLoader.getInstance().enterEBook(getActivity(), mEBookBean, SharedPreferencesHandler.getLastReadPage(getActivity(), mEBookBean.ebookcode));
						}
					}
				}
			});
			// Rows whose book is still in the download state cannot be swiped, so delete is
			// reachable only for books that have been fetched.
			if(mStatusType==StatusType.StatusType_DownLoad){
	                    itemHodler.sll.isEnabled = false;
	            } else {
	                    itemHodler.sll.isEnabled = true;
	            }
                        ((HKEPEbookApp) mActivity.getApplication()).setNewTypeface(mActivity, (TextView) convertView.findViewById(R.id.textview_seriesname), (TextView) convertView.findViewById(R.id.textview_titlename), (TextView) convertView.findViewById(R.id.textview_chaptername), (TextView) convertView.findViewById(R.id.textview_size), (TextView) convertView.findViewById(R.id.textview_lasttime));
			return convertView;
		}

	}
                
	/**
	 * Holds the views of one inflated row, found once in the constructor; id receives the book's
	 * ebookcode in getView, and the image views are looked up there by id on each bind.
	 */
	public class ItemHodler {
		public String id;
		public View vGroupPublisher;
		public TextView tvSeriesname;
		public TextView tvTitlename;
		public TextView tvChaptername;
		
		public TextView tvLasttime;
		public BookListLoaderMsgView loaderMsgView;
		public ImageView ivCover;
		public ImageView ivPublisher;
		public BookListOperationView operationView;
	    public SwipeListLayout sll;
                
		public ItemHodler(View convertView) {
                    sll = (SwipeListLayout) convertView.findViewById(R.id.sll_main);
                    tvSeriesname = (TextView) convertView.findViewById(R.id.textview_seriesname);
                    tvTitlename = (TextView) convertView.findViewById(R.id.textview_titlename);
                    tvChaptername = (TextView) convertView.findViewById(R.id.textview_chaptername);
                    
                    tvLasttime = (TextView) convertView.findViewById(R.id.textview_lasttime);
                    loaderMsgView = (BookListLoaderMsgView) convertView.findViewById(R.id.group_loadmsg);
                    operationView = (BookListOperationView) convertView.findViewById(R.id.group_operation);
                    vGroupPublisher = convertView.findViewById(R.id.group_publisher);
                }
	}
}
