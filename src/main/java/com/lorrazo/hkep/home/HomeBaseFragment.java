/*
 * Serves as the shared base for home-screen fragments: subclasses build mMainLayout in onCreate,
 * and onCreateView hands it back. The activity reference kept between onAttach and onDetach backs
 * every status lookup. The task callbacks are empty here, so a subclass overrides only the ones it
 * reacts to. getBookStatus ranks a book's state by asking the unzip manager, the page cache, the
 * loader and the on-disk book folder in turn.
 */
package com.lorrazo.hkep.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrarix.CacheHandler;
import com.lorrarix.FileMsgHandler;
import com.model.Defines;
import com.model.Loader;
import com.model.StatusType;
import com.model.ZipTaskManager;
import com.util.ContentAdapter;
import com.util.LogUtil;
import com.util.PDFUtil;
import com.util.TimeUtils;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import java.util.HashMap;

import org.json.JSONObject;

public class HomeBaseFragment extends Fragment {
	protected ViewGroup mMainLayout;
	public ContentAdapter mListViewAdapter;
	protected ProgressDialog mProgressDialog;

	private static final String TAG = "HomeBaseFragment";
    private static final boolean ISLOG = true;

	public Activity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns whatever a subclass placed in mMainLayout during onCreate; if none was set the
		// fragment shows no view.
		return mMainLayout;
	}

	public void notifyDataSetChanged() {
		if (mListViewAdapter != null) {
			mListViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The hooks from here down do nothing by default; a subclass overrides them to show task
	 * progress for a book url.
	 */
	public void zipTaskFinished(String url, String code, String dateText) {

	}

	public void startUnZip(String url, String code, String dateText) {

	}

	public void updateLoadProgress(Object[] progress) {

	}

	public void updateUnZipProgerss(Object[] progess) {

	}
	
	public void cachePageFinished(String url, String code, String dateText) {
		
	}
	
	public void updateCachePageProgress(Object[] progress) {
		
	}

	public void taskLoadFinished(String url, String code, String dateText) {

	}

	public void taskLoadStarted(String url) {

	}

	public void loadError(String url, String code, String dateText) {

	}

	/**
	 * 判断书籍是否已经阅读
	 * @param eBookBean
	 * @return
	 */
	public boolean isReadStatue(final EBookBean eBookBean) {
		if (eBookBean == null) {
			return false;
		}

		boolean isRead = getBookStatus(eBookBean) == StatusType.StatusType_Read;

		return isRead;
	}

	public StatusType getBookStatus(final EBookBean eBookBean) {
		StatusType statusType = StatusType.StatusType_DownLoad;

		// The checks run in a fixed priority: an active unzip wins over page caching, which wins
		// over loading, which wins over a book folder on disk. A book that matches none of them
		// stays StatusType_DownLoad.
		if (ZipTaskManager.getInstance().isUnZiping(eBookBean.getEbookfileurl(),eBookBean.getEbookcode(),eBookBean.getEbookupdatetime())) {
			return StatusType.StatusType_UnZiping;
		}
		
		if (PDFUtil.isCachePage(eBookBean.getEbookcode())) {
			LogUtil.e(TAG, "isCachePage", ISLOG);
			return StatusType.StatusType_cachepage;
		}

		// This call and the folder check below pass mActivity, so status lookups are meant to run
		// between onAttach and onDetach.
		if (Loader.getInstance().isLoading(mActivity, eBookBean.getEbookfileurl())) {
			return StatusType.StatusType_Loading;
		}

		if (CacheHandler.getInstance().isEBookDirExist(mActivity, Defines.getEbookDirs(eBookBean.getEbookcode()))) {
			statusType = StatusType.StatusType_Read;
			HashMap<String, String> fileMsg = FileMsgHandler.getInstance().getFileMsgMap(mActivity);
			// The first time a downloaded book is seen, its update time is stored as the baseline
			// and the status stays Read.
			if(!fileMsg.containsKey(eBookBean.getEbookcode())){
				fileMsg.put(eBookBean.getEbookcode(), eBookBean.getEbookupdatetime());
				FileMsgHandler.getInstance().saveFileMsgMap(mActivity, fileMsg);
			}else{
				// Update is reported when the stored time stamp is earlier than the book's current
				// one; equal or later stamps leave it Read.
				if(TimeUtils.dateToStamp(fileMsg.get(eBookBean.getEbookcode()))<TimeUtils.dateToStamp(eBookBean.getEbookupdatetime())){
					LogUtil.e(TAG, "updatetiem ::" + TimeUtils.dateToStamp(fileMsg.get(eBookBean.getEbookcode())) + "    ::  " + TimeUtils.dateToStamp(eBookBean.getEbookupdatetime()), ISLOG);
					statusType = StatusType.StatusType_Update;
					if (Loader.getInstance().isLoading(mActivity, eBookBean.getEbookfileurl())) {
						return StatusType.StatusType_Loading;
					}
				}
			}
		}

		return statusType;
	}

	public void onCancelMethod() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept so status checks and subclasses can reach the activity; onDetach clears it, so it
		// is null whenever the fragment is detached.
		mActivity = activity;
	}


	@Override
	public void onDetach() {
		super.onDetach();


		mActivity = null;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();


	}

	/**
	 * 删除Ebook
	 * @param jsonFile
	 * @return true:删除成功；false:删除失败
	 */
	public boolean deleteBook(JSONObject jsonFile) {
		boolean deleteSuccess = true;

		return deleteSuccess;
	}

}
