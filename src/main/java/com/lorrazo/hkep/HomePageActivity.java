/*
 * Home screen that shows the user's e-books in a grid fragment and a list fragment, narrows them
 * by subject, type and typed text, and handles logout. onCreate fills both fragments from the grid
 * list cached in DataLoader and, when online, requests the system message and network status.
 * Requests go through DataLoader.startTaskForResult with this activity as the callback, so their
 * results arrive in taskFinished or taskError. refreshData rebuilds the shown lists from
 * mEBookList, subjectIndex, typeIndex and mFilterText, and writes them back into DataLoader's
 * ebookList and ebookGridList fields. Subject and type choices are saved through
 * SharedPreferencesHandler.
 */
package com.lorrazo.hkep;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.google.gson.JsonElement;
import com.lorrarix.SharedPreferencesHandler;
import com.lorrarix.SubjectTypeHandler;
import com.priledor.CustomAlertDialog;
import com.priledor.PopupViewSubjectType;
import com.priledor.ViewEbookFilter;
import com.model.DataLoader;
import com.model.Defines;
import com.model.Loader;
import com.model.MessageManager;
import com.model.OperationLog;
import com.model.TaskType;
import com.util.AppUtil;
import com.util.ShowSystemmessageUtils;
import com.util.Utils;
import com.lorrazo.hkep.db.bean.response.AuthLogout;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.response.EbookGetBooks;
import com.lorrazo.hkep.db.bean.response.ProductGetNetworkStatus;
import com.lorrazo.hkep.db.bean.response.ProductGetSystemMessage;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;
import com.lorrazo.hkep.home.EBookUtils;
import com.lorrazo.hkep.home.LoadingUtil;
import com.lorrazo.hkep.xmpp.InteractionControler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomePageActivity extends HomePageBaseActivity {

	private static final String TAG = HomePageActivity.class.getSimpleName();
	private static final boolean ISLOG = true;

	/**
	 * Calls complete() on both fragments. It runs at the start of getEBookList and again at the
	 * start of every taskFinished, so the grid and list fragments are always told together.
	 */
	public void complete() {
		mFragmentGrid.complete();
		mFragmentList.complete();
	}

	/**
	 * When offline, completes the fragments, shows a message and sends no request. Otherwise the
	 * book list request is sent, and its result is handled under TaskOrMethod_AuthGetbooks in
	 * taskFinished.
	 */
	public void getEBookList() {
		if (!Utils.isInternetAvaiable(this)) {
			complete();
			Defines.showMsgDialog(this,
					R.string.internet_avaiable_false);
			return;
		}
		complete();

		// 获取action请求参数
		// 执行Task
		// 调用DataLoader对象，传入Activity，目的是可以回调自定义处理逻辑
		DataLoader dataLoader = DataLoader.getInstance();

		dataLoader.startTaskForResult(TaskType.TaskOrMethod_AuthGetbooks,
				EbookGetBooks.url, EbookGetBooks.class,
				DataLoader.getGetEbooksParams(), this);
	}

	/**
	 * Does nothing if no last-read code is saved or the list is null or empty. The first book
	 * whose ebookcode matches the saved code, ignoring case, is opened at its saved page after a
	 * loading dialog; books that are null are skipped.
	 */
	public void enterLastReadEBook(final Context context,
			ArrayList<EBookBean> ebookList) {

		final String code = SharedPreferencesHandler.getLastReadEBook(context);
		if (Utils.isTextEmpty(code) || ebookList == null
				|| ebookList.size() == 0)
			return;
		for (int i = 0; i < ebookList.size(); i++) {
			final EBookBean ebook = ebookList.get(i);
			if (null != ebook && code.equalsIgnoreCase(ebook.ebookcode)) {
				LoadingUtil.getInstance().showCustomDialog();

				// The Handler uses the calling thread's Looper. The open is posted 200 ms after
				// the loading dialog is shown, and the dialog is removed just before enterEBook.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						hied();
						LoadingUtil.getInstance().removeCustomDialog(
								HomePageActivity.this);
						DataLoader
								.getInstance()
								.enterEBook(
										context,
										ebook,
										SharedPreferencesHandler
												.getLastReadPage(
														HomePageActivity.this,
														ebook.ebookcode));
					}
				}, 200);

				// Stopping at the first match means only one delayed open is ever scheduled per
				// call.
				break;
			}
		}

	}

	/**
	 * Finds the first packed book whose code matches, ignoring case, and closes its download only
	 * if Loader still reports that file URL as loading. An empty or null packed list returns at
	 * once.
	 */
	public void closeLoadingType(String code) {
		if (null == mEBookListPack || mEBookListPack.size() == 0)
			return;
		for (int i = 0; i < mEBookListPack.size(); i++) {
			EBookBean ebook = mEBookListPack.get(i);
			if (null != ebook && ebook.ebookcode.equalsIgnoreCase(code)) {
				if (Loader.getInstance().isLoading(this, ebook.ebookfileurl)) {
					Loader.getInstance().closeLoader(ebook.ebookfileurl);
				}
				break;
			}
		}
	}

	/** Fragment **/
	public ArrayList<EBookBean> mEBookList;
	/**
	 * Packed form of the filtered list, built by EBookUtils.packEBookList and given to the list
	 * fragment; mEBookList above holds the unfiltered books.
	 */
	public ArrayList<EBookBean> mEBookListPack;
	/**
	 * Lower-cased text from the search view, applied last in refreshData.
	 */
	public String mFilterText;

	/** Popup **/
	ArrayList<String> mCodeList;
	/**
	 * Hold whichever subject or type codes the popup currently shows; popup item clicks look up
	 * mCodeList by position.
	 */
	HashMap<String, EBookBean.NameZY> mCodeMap;

	/** Filter **/
	public int subjectIndex;
	/**
	 * Positions into SubjectTypeHandler's subject and type code lists; both start at 0.
	 */
	public int typeIndex;

	/**
	 * Both indexes must be in range for the code lists, or get() throws. Example: with typeIndex
	 * 2, the third type code is used; the books are narrowed by subject and type, then by
	 * mFilterText. The grid gets the flat result and the list fragment gets its packed form.
	 */
	public void refreshData() {
		String subjectCode = SubjectTypeHandler.getInstance()
				.getSubjectCodeList().get(subjectIndex);
		String typeCode = SubjectTypeHandler.getInstance().getTypeCodeList()
				.get(typeIndex);

		ArrayList<EBookBean> ebookList = SubjectTypeHandler.getInstance()
				.subTypeEBookList(mEBookList, subjectCode, typeCode);
		ebookList = SubjectTypeHandler.getInstance().filterEbookList(this,
				ebookList, mFilterText);
		mFragmentGrid.setEBookList(ebookList);
		mFragmentList
				.setEBookList(mEBookListPack = EBookUtils.packEBookList(ebookList));
		DataLoader.getInstance().ebookList = mEBookListPack;
		DataLoader.getInstance().ebookGridList = ebookList;
		getCurrFragment().notifyDataSetChanged();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setOnConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e(getClass().getSimpleName(), "Create->Static->"
				+ HKEPEbookApp.HKEPEbookAppInstance);
		Log.e(getClass().getSimpleName(), "Create->" + this);
		Log.e(getClass().getSimpleName(), "Create->" + getApplication());

		// When the cached list is null or empty, both fragments keep their current contents, but
		// getSubjectTypeMode is still called with that list.
		mEBookList = DataLoader.getInstance().getEbookGridList();

		mFragmentList.mActivity = this;
		if(null != mEBookList && mEBookList.size() > 0){
			mFragmentGrid.setEBookList(mEBookList);
			mFragmentList.setEBookList(mEBookListPack = EBookUtils
					.packEBookList(mEBookList));
			DataLoader.getInstance().ebookList = mEBookListPack;
			DataLoader.getInstance().ebookGridList = mEBookList;
		}
		SubjectTypeHandler.getInstance().getSubjectTypeMode(this,mEBookList);

		// The system message and the signal lamp's levels are requested only when online; they are
		// handled in taskFinished.
		if (Utils.isInternetAvaiable(this)) {
			DataLoader.getInstance().startTaskForResult(
					TaskType.TaskOrMethod_ProductGetsystemmessage,
					ProductGetSystemMessage.url, ProductGetSystemMessage.class,
					DataLoader.getInstance().getProductGetsystemMessageParams(),
					this);
			DataLoader.getInstance().startTaskForResult(
					TaskType.TaskOrMethod_ProductGetnetworkstatus,
					ProductGetNetworkStatus.url, ProductGetNetworkStatus.class,
					DataLoader.getInstance().getProductGetsystemMessageParams(),
					this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(getClass().getSimpleName(), "Resume->Static->"
				+ HKEPEbookApp.HKEPEbookAppInstance);
		Log.e(getClass().getSimpleName(), "Resume->" + this);
		Log.e(getClass().getSimpleName(), "Resume->" + getApplication());
		try {
			// Applies the current configuration on every resume; any exception it throws is
			// ignored.
			setOnConfigurationChanged(getResources().getConfiguration());
		} catch (Exception e) {
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.e(getClass().getSimpleName(), "->onNewIntent");
		super.onNewIntent(intent);

		// Makes later getIntent() calls return the newest intent instead of the one that started
		// the activity.
		this.setIntent(intent);
	}
 
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.e(getClass().getSimpleName(), "->onSaveInstanceState");
	}

	/**
	 * The view v is either the subject header or the type header. The popup is built once, and its
	 * dismiss handler unchecks both headers. The item listener is replaced on every call so that
	 * it captures the v that opened the popup.
	 */
	public void onFilterClick(final View v) {
		if(mPopupViewSubCat == null){
			mPopupViewSubCat = new PopupViewSubjectType(this);
			mPopupViewSubCat.setOnDismissListener(new PopupWindow.OnDismissListener() {
	        	@Override
				public void onDismiss() {
					mViewFilterSubject.setSortCheck(false);
					mViewFilterType.setSortCheck(false);
				}
			});
		}
		mPopupViewSubCat.setOnItemClickListeners(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// mCodeList was set by the switch below before the popup was shown, so position
				// indexes the same list the user saw.
				String tagCode = mCodeList.get(position);
				switch (v.getId()) {
				case R.id.group_subjectfilter:
					// Choosing the code that is already saved returns without saving, renaming the
					// header or refreshing.
					if (tagCode.equalsIgnoreCase(SharedPreferencesHandler
							.getHomeSubjectCode(HomePageActivity.this))) {
						return;
					}
					// Example: picking position 3 in the subject popup sets subjectIndex to 3,
					// saves that code, updates the header name and rebuilds the lists.
					subjectIndex = position;
					SharedPreferencesHandler.saveHomeSubjectCode(
							HomePageActivity.this, tagCode);
					mViewFilterSubject.setSortName(SubjectTypeHandler
							.getInstance().getSubjectSaveSort(
									HomePageActivity.this));
					refreshData();
					break;
				case R.id.group_typefilter:
					if (tagCode.equalsIgnoreCase(SharedPreferencesHandler
							.getHomeTypeCode(HomePageActivity.this))) {
						return;
					}
					typeIndex = position;
					SharedPreferencesHandler.saveHomeTypeCode(
							HomePageActivity.this, tagCode);
					mViewFilterType.setSortName(SubjectTypeHandler
							.getInstance().getTypeSaveSort(HomePageActivity.this));
					refreshData();
					break;
				}
			}
		});

		// Loads the code list and name map for the tapped header, marks it checked and shows the
		// popup under it.
		switch (v.getId()) {
		case R.id.group_subjectfilter:
			mCodeList = SubjectTypeHandler.getInstance().getSubjectCodeList();
			mCodeMap = SubjectTypeHandler.getInstance().getSubjectMap();
			mViewFilterSubject.setSortCheck(true);
			mPopupViewSubCat.showPopupView(this, v,
					mViewFilterSubject.getViewSort(), mCodeList, mCodeMap, 0);
			break;
		case R.id.group_typefilter:
			mCodeList = SubjectTypeHandler.getInstance().getTypeCodeList();
			mCodeMap = SubjectTypeHandler.getInstance().getTypeMap();
			mViewFilterType.setSortCheck(true);
			mPopupViewSubCat.showPopupView(this, v,
					mViewFilterType.getViewSort(), mCodeList, mCodeMap, 1);
			
			break;
		}
	}

	public void onBottomRightClick(View v) {
		switch (v.getId()) {
		case R.id.group_search:
			// The filter view is looked up and wired only on the first tap. Each text change is
			// lower-cased and triggers refreshData; cancel hides it and clears mIsEbookFilter, so
			// the next tap opens it again.
			if (mViewEbookFilter == null) {
				mViewEbookFilter = (ViewEbookFilter) findViewById(R.id.view_ebookfilter);
				mViewEbookFilter
						.setFilterTextChanged(new ViewEbookFilter.FilterTextChanged() {

							@Override
							public void textChange(String text) {
								mFilterText = text.toLowerCase();
								refreshData();
							}
						});
				mViewEbookFilter.setOnCancelListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mIsEbookFilter = false;
						findViewById(R.id.view_search_downbg).setVisibility(
								View.GONE);
						mViewEbookFilter.setVisibility(View.GONE);

						mViewEbookFilter.removeView();
					}
				});
			}

			// Each tap toggles the search view between shown and hidden.
			mIsEbookFilter = !mIsEbookFilter;
			if (!mIsEbookFilter) {
				findViewById(R.id.view_search_downbg).setVisibility(View.GONE);
				mViewEbookFilter.setVisibility(View.GONE);

				mViewEbookFilter.removeView();
			} else {
				findViewById(R.id.view_search_downbg).setVisibility(
						View.VISIBLE);
				mViewEbookFilter.setVisibility(View.VISIBLE);

				mViewEbookFilter.showView();
			}
			break;
		case R.id.group_logout:
			// When offline, the server logout is skipped and StartupActivity is opened directly
			// with the logout extra; the token is not cleared on this path.
			if (!Utils.isInternetAvaiable(this)) {
				Intent i = new Intent(this, StartupActivity.class);
				i.putExtra("logout", true);
				startActivity(i);
				finish();
				return;
			}
			new OperationLog(this).uploadOperationLog("ebooklogout", "");
			// Online logout records the operation, and both its success and its error end in
			// exit().
			DataLoader.getInstance().startTaskForResult(
					TaskType.TaskOrMethod_AuthLogout, AuthLogout.url,
					AuthLogout.class, AppUtil.getHttpParams(), this);
			break;
		}
	}

	/**
	 * The base class handles the response first, then both fragments are completed before the
	 * task-specific handling below.
	 */
	@Override
	public boolean taskFinished(TaskType taskType, BaseResponse responseBean) {
		super.taskFinished(taskType, responseBean);
		complete();

		switch (taskType) {
		case TaskOrMethod_ProductGetsystemmessage:
			String msg = ShowSystemmessageUtils.bookSystemmessage(this,
					AppUtil.toJsonArrayObj(responseBean.data,
							ProductGetSystemMessage.SystemMessage.class));
			// An empty message skips the dialog, so the last-read book is not opened on this path.
			if (TextUtils.isEmpty(msg)) {
				return true;
			}
			final CustomAlertDialog	customAlertDialog = new CustomAlertDialog(this, R.layout.view_custom_alterdialog_title);
			customAlertDialog.setContent(R.id.textview_content, msg);
			
			customAlertDialog.setNavbtn(R.id.rl_bt,View.GONE);
			customAlertDialog.setNavbtn(R.id.textview_cancel,View.GONE);
			customAlertDialog.setNavbtn(R.id.textview_confirm,View.GONE);
			// The dialog shows only the close control; closing it opens the last-read book from
			// the list fragment's packed list.
			customAlertDialog.setPositiveButton(R.id.view_close, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					customAlertDialog.disMiss();
					enterLastReadEBook(HomePageActivity.this, mFragmentList.mEBookListPack);
				}
			});

			Defines.customAlertDialogs.add(customAlertDialog);
			customAlertDialog.showDialog();
			break;
		case TaskOrMethod_ProductGetnetworkstatus:
			// Lamp level → interval range in ms, "low-high" or "low+".
			JsonElement networkstatus = AppUtil.jsonObjtoBean(responseBean.data,
					ProductGetNetworkStatus.class).networkstatus;
			if (networkstatus != null && networkstatus.isJsonObject()) {
				HashMap<Integer, String> netStuts = new HashMap<Integer, String>();
				// Each key is parsed with Integer.valueOf, so a non-numeric key throws. Example:
				// {"1":"0-200","3":"800+"} becomes {1:"0-200", 3:"800+"}. The whole map replaces
				// HKEPEbookApp.netStuts only when the data is a JSON object.
				for (Map.Entry<String, JsonElement> level : networkstatus.getAsJsonObject().entrySet()) {
					netStuts.put(Integer.valueOf(level.getKey()), level.getValue().getAsString());
				}
				HKEPEbookApp.netStuts = netStuts;
			}
			break;
		case TaskOrMethod_AuthGetbooks:
			EbookGetBooks response = AppUtil.jsonObjtoBean(
					responseBean.data, EbookGetBooks.class);
			if (response != null) {
				// The list is saved even when it is empty. The shown books are replaced only when
				// the response has at least one book, so an empty reply leaves the current
				// display.
				DataLoader.getInstance().saveBookList(this, response.ebooklist);
				if (null != response.ebooklist && response.ebooklist.size() > 0) {
					mEBookList = response.ebooklist;
					refreshData();
				}
			}
			getCurrFragment().notifyDataSetChanged();
			break;
		case TaskOrMethod_AuthLogout:
			exit();
			break;
		}
		return true;
	}

	@Override
	public void taskError(TaskType taskType, BaseResponse responseBean) {
		// A failed logout still calls exit(), so the local session ends either way; other task
		// errors go to the base class.
		switch (taskType) {
		case TaskOrMethod_AuthLogout:
			exit();
			break;
		default:
			super.taskError(taskType, responseBean);
			break;
		}
	}

	/**
	 * Clears the token, opens StartupActivity with the logout extra, runs the XMPP sync logout and
	 * finishes this activity.
	 */
	public void exit() {
		HKEPEbookApp.token = "";
		Intent i = new Intent(HomePageActivity.this, StartupActivity.class);
		i.putExtra("logout", true);
		startActivity(i);
		InteractionControler.getInstance().syncLogout();
		finish();
	}

	@Override
	protected void onDestroy() {
		// The operation log is saved here rather than uploaded. Exceptions from this cleanup are
		// ignored so that super.onDestroy() still runs.
		try {
			new OperationLog(this).saveOperationLog("ebooklogout", "");
			Loader.getInstance().closeAllLoader();
			SharedPreferencesHandler.removeSubjectTypeCache(this);
			MessageManager.getInstance().release();
			HKEPEbookApp.setUserItem(null);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
