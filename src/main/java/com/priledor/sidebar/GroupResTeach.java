/*
 * Builds and shows the teacher's list of resources in the e-book sidebar for the page being shown,
 * and opens or shares a resource when its row is tapped. setEBookObj parses the book's
 * resources.json and builds the list view, then setOnlyOutline rebuilds the list. It does this by
 * adding a group header row, adding the page's resources (and the next page's in double-page
 * mode), removing duplicates and publishing the result to ListViewAdapter. A MessageManager
 * handler registered in getData must be removed through onDestroy. setReaderView has to be called
 * before setEBookObj, because building the list reads page names from mMuPDFCore.
 */
package com.priledor.sidebar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.lorrarix.CacheHandler;
import com.lorrarix.QuickOfficeHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.priledor.PullToRefreshListView;
import com.priledor.ViewEmptyResource;
import com.model.DataLoader;
import com.model.Defines;
import com.model.MessageManager;
import com.model.TaskRespoonseListener;
import com.model.TaskType;
import com.galmevia.WebViewGoogleLoginActivity;
import com.galmevia.view.MUPDFReaderView;
import com.galmevia.view.ReaderView;
import com.util.AppUtil;
import com.util.ContentAdapter;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.MainActivity;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.WebViewActivity;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 侧边栏资源(老師)
 * 
 */
public class GroupResTeach extends SidebarGroupFrame implements TaskRespoonseListener {

	/**
	 * The book whose resources.json is read and whose code forms local file paths and share links.
	 */
	EBookBean mEBookObj;

	MUPDFReaderView mReaderView;

	MuPDFCore mMuPDFCore;

	/**
	 * Page index shown in the reader; in double-page mode the page after it is also read.
	 */
	int mEbookShowPageNum;

	/**
	 * Parsed resources.json, keyed by page name; each page object holds resource arrays under a
	 * student or teacher key.
	 */
	JSONObject mNativeObj;

	/**
	 * Working list: a group header row followed by this page's resources, replaced by the
	 * de-duplicated copy in repeatedList.
	 */
	JSONArray mNativeList;

	JSONArray mOnlineList;

	ViewEmptyResource mEmptyView;

	/**
	 * List the adapter and click handler read; it is either mNativeList or an empty array when
	 * there are no real resources.
	 */
	JSONArray mResourceDataList;

	/**
	 * Set by setIsNeedLoad and cleared by loadDataOnResume, so a pending reload runs only once on
	 * resume.
	 */
	boolean mIsNeedLoad = false;

	boolean mIsSiderExpand = false;

	PullToRefreshListView mListView;

	ListViewAdapter mAdapter;

	/**
	 * Per-page shared-resource data read by getPageRes; when it holds no entry for a page, no
	 * share state is shown.
	 */
	HashMap<String, Object> resmap;

	private String TAG = "GroupResTeach";

	public boolean ISLOG = false;

	public GroupResTeach(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
		setContentView(R.layout.fragment_sidebar_resource_teach);

	}

	/**
	 * Returns without doing anything until a book is set. The list view must exist before
	 * setOnlyOutline so the empty view and adapter can be updated.
	 */
	public void getData() {
		if (mEBookObj == null) {
			return;
		}
		Object obj = Defines.getParserObject(mContext, mEBookObj, "resources.json");
		if (obj != null && obj instanceof JSONObject) {
			mNativeObj = (JSONObject) obj;
		}
		initListView();

		setOnlyOutline(null);

		// The handler is kept in mHandler so onDestroy can unregister it; message 10 with a first
		// argument of 1 means the sidebar is being shown.
		MessageManager.getInstance().setHandlerListenner(mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Object[] objs = (Object[]) msg.obj;
				switch (msg.what) {
				// 顯示或者隐藏侧边栏
				case 10:
					if (((Integer) objs[0]).intValue() == 1) {// 为1表示显示侧边栏
						// 获取共享
						getShareStatus();
						break;
					}
				}
			}

		});
	}

	public void setEBookObj(EBookBean eBookObj) {
		mEBookObj = eBookObj;
		getData();
	}

	public void setReaderView(ReaderView readerView) {
		mReaderView = (MUPDFReaderView) readerView;
		mMuPDFCore = mReaderView.getCore();
	}

	/**
	 * The handler is kept in mHandler2 so pull-to-refresh later messages the same receiver, then
	 * the list is rebuilt for the new page.
	 */
	public void setEbookPageShow(int pageNum, Handler mHandler) {
		mHandler2 = mHandler;
		mEbookShowPageNum = pageNum;
		notifyLoadData(mHandler);
	}

	public void setIsNeedLoad(boolean need) {
		mIsNeedLoad = need;
	}

	public void setIsSiderExpand(boolean expand) {
		mIsSiderExpand = expand;
	}

	/**
	 * Rebuilds the list in a fixed order: reload the JSON if missing, collect page resources,
	 * remove duplicates, choose what to display, then refresh the adapter.
	 */
	private void setOnlyOutline(Handler mHandler) {
		LogUtil.e(TAG, "setOnlyOutline(Handler mHandler)=", ISLOG);
		if (mNativeObj == null) {
			Object obj = Defines.getParserObject(mContext, mEBookObj, "resources.json");
			if (obj != null && obj instanceof JSONObject) {
				mNativeObj = (JSONObject) obj;
			}
		}
		setOutlineData();
		repeatedList();

		try {
			// The first entry is always the group header from initNativeList, so fewer than two
			// entries means the page has no resources; e.g. a header alone (length 1) shows the
			// empty view.
			mResourceDataList = mNativeList;
			if (mResourceDataList == null || mResourceDataList.length() < 2) {
				mResourceDataList = new JSONArray();
				if (mEmptyView != null) {
					mEmptyView.setEmptyView(View.VISIBLE);
				}
				// Reports through MessageManager whether the page has resources: false here, true
				// in the branch below.
				MessageManager.getInstance().sendMessage(20, 10003, false, mHandler);
			} else {
				if (mEmptyView != null) {
					mEmptyView.setEmptyView(View.GONE);
				}
				MessageManager.getInstance().sendMessage(20, 10003, true, mHandler);
			}
		} catch (Exception e) {
		}

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Called from getData; each call adds the empty view as a list header and sets a new adapter
	 * and listeners.
	 */
	private void initListView() {
		mListView = (PullToRefreshListView) mConvertView.findViewById(R.id.pulltolistview);

		mEmptyView = new ViewEmptyResource(mContext);
		mEmptyView.setText(mContext.getResources().getString(R.string.sider_teach_null));
		mListView.addHeaderView(mEmptyView, null, false);
		mEmptyView.setEmptyView(View.GONE);

		mAdapter = new ListViewAdapter();
		mListView.setAdapter(mAdapter);

		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {

				// Refreshing hides the empty view and asks the mHandler2 receiver to reload; the
				// spinner is closed after 500 ms whatever the outcome.
				mEmptyView.setEmptyView(View.GONE);
				MessageManager.getInstance().sendMessage(20, 10007, mHandler2);

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mListView.complete();
					}
				}, 500);
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mResourceDataList == null || mResourceDataList.length() == 0) {
					return;
				}

				// Two list rows are taken to come before the data, one of them the empty-view
				// header added above, so row position 2 maps to array index 0. That index is the
				// group header, which is ignored below.
				JSONObject obj = mResourceDataList.optJSONObject(position - 2);
				if (obj == null) {
					return;
				}

				if (obj.has("grouptype")) {
					return;
				}

				// A mobilefilename starting with http is opened as a web page; anything else is a
				// path relative to the book's local folder.
				String filename = obj.optString("mobilefilename");
				if (filename.startsWith("http")) {

					Log.e(TAG, "filename ==" + filename);

					if (!Utils.isInternetAvaiable(mContext)) {
						Defines.showMsgDialog(mContext, R.string.internet_avaiable_false);
						return;
					}

					// URLs marked webwindow=1 open in WebViewGoogleLoginActivity unchanged; all
					// other URLs get the access token added and open in WebViewActivity.
					if (filename.contains("webwindow=1")) {
						Log.e(TAG, "WebViewGoogleLoginActivity  open");

						Intent intent = new Intent(mContext, WebViewGoogleLoginActivity.class);
						intent.putExtra("url", filename);
						((Activity) mContext).startActivity(intent);
						return;
					}

					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("access_token", HKEPEbookApp.token);
					DataLoader.getInstance();
					filename = DataLoader.addParamsToURL(filename, params);
					Intent intent = new Intent((Activity) mContext, WebViewActivity.class);
					intent.putExtra("url", filename);
					((Activity) mContext).startActivity(intent);
				} else {
					String resPath = obj.optString("mobilefilename");
					if (!Utils.isTextEmpty(resPath) && resPath.startsWith("http")) {

						Log.e(TAG, "resPath--" + resPath);

						QuickOfficeHandler.getInstnce().openQuickOffice(mContext, view, resPath, obj.optString("ico"),
								resPath.substring(resPath.lastIndexOf(".") + 1));
					} else {
						// Local path is the book's cache folder, then the book's own folder, then
						// the resource path, joined with "/".
						String fullPath = CacheHandler.getInstance().getBookDirs(mContext, mEBookObj.ebookcode) + "/"
								+ Defines.getEbookDirs(mEBookObj.ebookcode) + "/" + resPath;

						LogUtil.e(TAG, "doublefile=--resPath==" + fullPath, ISLOG);
						LogUtil.e(TAG, "doublefile=--url==" + AppUtil.encodeToJson(obj), ISLOG);

						File f = new File(fullPath);
						if (!f.exists()) {
							Defines.showMsgDialog(mContext, R.string.tabhost_resouresnull_outline_exist);
						} else {
							boolean isReplaceFlie = false;
							if (obj.optString("mobilefilename", "").endsWith(".pdf")) {
								String pdfPath = fullPath.substring(0, fullPath.indexOf(".pdf"));
								pdfPath += ".doc";

								LogUtil.e(TAG, "docPath==" + pdfPath, ISLOG);

								File doFlie = new File(pdfPath);
								if (doFlie.exists()) {
									isReplaceFlie = true;
								}
							}

							LogUtil.e(TAG, "doublefile=--isReplaceFlie==" + isReplaceFlie, ISLOG);

							// The file type passed on is the text after the last dot, e.g.
							// "unit1/notes.pdf" gives "pdf".
							QuickOfficeHandler.getInstnce().openQuickOffice(mContext, view, fullPath, obj.optString("ico"),
									resPath.substring(resPath.lastIndexOf(".") + 1));

						}
					}
				}
			}
		});
	}

	public void notifyLoadData(Handler mHandler) {

		setOnlyOutline(mHandler);
	}

	/**
	 * Called from onResume; reloads only when setIsNeedLoad(true) was set, and without a handler
	 * for the status message.
	 */
	public void loadDataOnResume() {

		if (mIsNeedLoad) {
			mIsNeedLoad = false;

			notifyLoadData(null);
		}

	}

	/**
	 * Key choice: teachers read offline_resource_t, others offline_resource_s. Each early return
	 * still calls getDoublePageRightData, so the next page is read even when the current page has
	 * nothing.
	 */
	private void setOutlineData() {
		initNativeList(); // 设置头为系统资源

		String resKey = "offline_resource_s";
		if ((DataLoader.getInstance().isMemberTeacher())) {
			resKey = "offline_resource_t";
		}

		String pageNumKey = mMuPDFCore.getPageInfoHandler(mEbookShowPageNum).pageNumName;
		if (mNativeObj == null || !mNativeObj.has(pageNumKey)) {
			getDoublePageRightData(resKey);

			return;
		}

		JSONObject pageObj = mNativeObj.optJSONObject(pageNumKey);
		if (pageObj == null || !pageObj.has(resKey)) {
			getDoublePageRightData(resKey);
			return;
		}

		JSONArray jsonArray = pageObj.optJSONArray(resKey);
		if (jsonArray == null || jsonArray.length() == 0) {
			getDoublePageRightData(resKey);
			return;
		}

		itemAddPge(jsonArray, pageNumKey);

		// Resources are appended after the header row and tagged with their page name first, so
		// sharing can later find the page each row came from.
		mNativeList = Defines.joinJSONArray(mNativeList, jsonArray);

		getDoublePageRightData(resKey);
	}

	/**
	 * 如果进入双页则取右面一面的数据
	 */
	private void getDoublePageRightData(String resKey) {

		Log.e(TAG, "getDoublePageRightData-- ");
		if (SharedPreferencesHandler.getIsDoublePage(mContext)) {// 双页相关的读其相邻页面的东东
			Log.e(TAG, "getDoublePageRightData-- 双页");

			String pageName = mMuPDFCore.getPageInfoHandler(mEbookShowPageNum + 1).pageNumName;

			Log.e(TAG, "getDoublePageRightData-- " + pageName);

			if (mNativeObj == null || !mNativeObj.has(pageName)) {
				return;
			}

			JSONObject pageObj = mNativeObj.optJSONObject(pageName);

			if (pageObj == null || !pageObj.has(resKey)) {
				return;
			}

			JSONArray resources = pageObj.optJSONArray(resKey);
			if (resources == null || resources.length() == 0) {
				return;
			}
			itemAddPge(resources, pageName);
			mNativeList = Defines.joinJSONArray(mNativeList, resources);

			Log.e(TAG, "getDoublePageRightData-- " + AppUtil.encodeToJson(resources));

			Log.e(TAG, "getDoublePageRightData--mNativeList-- " + mNativeList.length());

			Log.e(TAG, "getDoublePageRightData-- " + AppUtil.encodeToJson(mNativeList));

		}

	}

	/**
	 * JSON key written into every resource row to record which page it belongs to.
	 */
	public static String PAGE_NAME = "pagename";

	/**
	 * 加入PageName
	 * 
	 * @param res
	 * @param pageName
	 */
	public void itemAddPge(JSONArray res, String pageName) {

		try {
			for (int i = 0; i < res.length(); i++) {

				JSONObject obj = (JSONObject) res.get(i);
				obj.put(PAGE_NAME, pageName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a new list holding only the group header row; the header's grouptype key makes the
	 * click handler ignore it and makes the adapter use view type 0.
	 */
	private void initNativeList() {

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("grouptype", "group");
			jsonObj.put("groupname", mContext.getResources().getString(R.string.resoures_outline_group));
		} catch (Exception e) {
		}
		mNativeList = new JSONArray();
		mNativeList = mNativeList.put(jsonObj);
	}

	private void initOutlineBottom() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("grouptype", "group");
			jsonObj.put("groupname", mContext.getResources().getString(R.string.resoures_online_group));
		} catch (Exception e) {
		}
		mNativeList.put(jsonObj);
	}

	// 处理重复项，相同名字的过滤掉
	private void repeatedList() {
		LogUtil.e(TAG, "repeatedList", ISLOG);
		String title = "";
		String filename = "";
		String type = "";

		if (mNativeList == null || mNativeList.length() == 0) {
			return;
		}

		boolean isPut = false;
		JSONArray tempArray = new JSONArray();
		for (int i = 0; i < mNativeList.length(); i++) {
			try {
				JSONObject obj = (JSONObject) mNativeList.get(i);
				if (obj.has("grouptype")) {
					tempArray.put(obj);
					continue;
				}
				if (obj.has("nameValuePairs")) {
					obj = obj.optJSONObject("nameValuePairs");
				}
				title = obj.optString("title", "");
				type = obj.optString("mobilefilename", "");
				filename = obj.optString("ico", "");

				// Cuts the file name down to its extension, e.g. "res/lesson.doc" becomes ".doc";
				// a name without a dot is compared whole.
				if (type.contains(".")) {
					type = type.substring(type.lastIndexOf("."), type.length());
				}

				// 判断重复项
				isPut = true;
				for (int j = i + 0; j < mNativeList.length(); j++) {
					if (j == i) {
						continue;
					}

					JSONObject objTwo = (JSONObject) mNativeList.get(j);
					if (objTwo.has("nameValuePairs")) {
						objTwo = objTwo.optJSONObject("nameValuePairs");
					}

					String title2 = objTwo.optString("title", "");
					String filename2 = objTwo.optString("ico", "");

					// A row is dropped if it is a .doc with a title matching another row, if
					// another row has the same title and the same ico ignoring case, or if its ico
					// is "ws" and another row shares its title.
					if (type.endsWith(".doc") && title.equals(title2)) {
						isPut = false;
						break;
					}

					if (filename.equalsIgnoreCase(filename2) && title.equals(title2)) {
						isPut = false;
						break;
					}

					if (filename.equalsIgnoreCase("ws") && title.equals(title2)) {
						isPut = false;
						break;
					}

				}
				if (isPut) {
					tempArray.put(obj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		LogUtil.e(TAG, "tempList--" + tempArray.length() + "=--" + AppUtil.encodeToJson(tempArray), ISLOG);

		// The filtered copy replaces the working list, so setOnlyOutline then shows only the kept
		// rows.
		mNativeList = tempArray;
	}

	/**
	 * Holders keep only the inflated row, so a reused view's tag identifies which of the three
	 * layouts it is.
	 */
	class ViewHolderOnline {
		View convertView;

	}

	class ViewHolderOutline {
		View convertView;

	}

	class ViewHolderType {
		View convertView;
	}

	/**
	 * Adapter over mResourceDataList; it reads the field on every call, so notifyDataSetChanged is
	 * enough after setOnlyOutline swaps the array.
	 */
	class ListViewAdapter extends ContentAdapter {

		@Override
		public int getCount() {
			if (mResourceDataList == null || mResourceDataList.length() <= 0) {
				return 0;
			}
			return mResourceDataList.length();
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		/**
		 * Rows with grouptype are type 0; rows that carry a filename key are type 1; everything
		 * else is type 2.
		 */
		@Override
		public int getItemViewType(int position) {
			// 0表示第一层分组
			// 1表示對應的離線資源
			// 2表示 是在線資源

			if (mResourceDataList == null || mResourceDataList.length() == 0) {
				return 0;
			}

			JSONObject obj = mResourceDataList.optJSONObject(position);
			if (obj == null) {
				return 0;
			}
			if (obj.has("grouptype")) {
				return 0;
			}

			if (obj.has("filename")) {
				return 1;
			}

			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup paramViewGroup) {
			int itemType = getItemViewType(position);
			ViewHolderType holderType = null;
			ViewHolderOutline holderOutline = null;
			ViewHolderOnline holderOnline = null;

			// A new row is inflated for its type at 55 dp high, with a holder stored as its tag; a
			// recycled row gets its holder back from the tag. The list reuses views only within
			// the same type, so the casts match.
			if (convertView == null) {
				switch (itemType) {
				case 0:
					convertView = ViewGroup.inflate(mContext, R.layout.listcell_resources_teachtype, null);
					convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils
							.dipToPixels(mContext, 55)));
					holderType = new ViewHolderType();
					holderType.convertView = convertView;
					convertView.setTag(holderType);
					break;
				case 1:
					convertView = ViewGroup.inflate(mContext, R.layout.listcell_resources, null);
					convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils
							.dipToPixels(mContext, 55)));
					holderOutline = new ViewHolderOutline();
					holderOutline.convertView = convertView;
					convertView.setTag(holderOutline);
					break;
				case 2:
					convertView = ViewGroup.inflate(mContext, R.layout.listcell_resources, null);
					convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils
							.dipToPixels(mContext, 55)));
					holderOnline = new ViewHolderOnline();
					holderOnline.convertView = convertView;
					convertView.setTag(holderOnline);
					break;
				default:
					break;
				}

			} else {
				switch (itemType) {
				case 0:
					holderType = (ViewHolderType) convertView.getTag();
					break;
				case 1:
					holderOutline = (ViewHolderOutline) convertView.getTag();
					break;
				case 2:
					holderOnline = (ViewHolderOnline) convertView.getTag();
					break;
				default:
					break;
				}

			}

			// Type 1 rows get their icon, title and share button; type 2 rows are inflated but
			// left blank.
			JSONObject obj = mResourceDataList.optJSONObject(position);
			if (obj == null) {
				return convertView;
			}

			// 分组
			switch (itemType) {
			case 0:
				((TextView) holderType.convertView.findViewById(R.id.textview_name)).setText(obj.optString("groupname"));
				break;
			case 1:
				holderOutline.convertView.findViewById(R.id.view_icon).setBackgroundResource(
						Defines.getResourcesTypeIcon(obj.optString("ico")));
				((TextView) holderOutline.convertView.findViewById(R.id.textview_name)).setText(obj.optString("title"));

				holderOutline.convertView.findViewById(R.id.group_share).setVisibility(View.VISIBLE);
				// 如果需要显示共享按钮
				if (isStartShare && DataLoader.getInstance().isMemberTeacher()
						&& (Utils.isInternetAvaiable(GroupResTeach.this.mContext))) {
					OnShareClick onShareClick = new OnShareClick(obj);
					holderOutline.convertView.findViewById(R.id.group_share).setOnClickListener(onShareClick);
					// isCompareRes also writes status and id into the row object, which
					// OnShareClick then reads to pick the screen to open.
					if (isCompareRes(obj)) {
						holderOutline.convertView.findViewById(R.id.view_share).setBackgroundResource(R.drawable.lp_shared);
					} else {
						holderOutline.convertView.findViewById(R.id.view_share).setBackgroundResource(R.drawable.lp_share);
					}
				} else {
					holderOutline.convertView.findViewById(R.id.group_share).setVisibility(View.GONE);
				}

				// 如果开启了双窗口，不显示共享
				if (((MainActivity) mContext).getIsDoubleWin()) {
					holderOutline.convertView.findViewById(R.id.group_share).setVisibility(View.GONE);
				}
				break;
			case 2:
				break;
			}
			return convertView;
		}

	}

	public void onResume() {
		loadDataOnResume();
	}

	public void getShareStatus() {
	}

	/**
	 * Finds the row's page in resmap and matches entries by title. Each match copies id and share
	 * count into res2, setting status 1 when the count is above 0. Returns true at the first match
	 * shared with at least one person, e.g. a count of 3 gives status 1 and true.
	 */
	public boolean isCompareRes(JSONObject res2) {
		try {
			JSONArray jsonArray = getPageRes(res2.optString(PAGE_NAME));
			if (jsonArray == null) {
				return false;
			}

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject res1 = jsonArray.optJSONObject(i);
				if (res2.optString("title").equals(res1.optString("title"))) {// 名字相同说明有共享资源
					res2.put("status", res1.optInt("num_of_person_shared", 0) > 0 ? 1 : 0);
					res2.put("resourcecode", res1.optString("id"));
					res2.put("id", res1.optString("id"));
					res2.put("num_of_person_shared", res1.optInt("num_of_person_shared", 0));

					if (res1.optInt("num_of_person_shared", 0) > 0) {
						return true;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Serialises the stored value and parses it again, so changes to the returned array do not
	 * reach resmap; returns null when the page has no entry.
	 */
	public JSONArray getPageRes(String pageNum) throws JSONException {
		if (resmap != null && resmap.containsKey(pageNum)) {
			Object obj = resmap.get(pageNum);
			return new JSONArray(AppUtil.encodeToJson(obj));
		}
		return null;
	}

	public Handler mHandler;

	public Handler mHandler2;

	@Override
	public void taskStarted(TaskType tastType) {

	}

	@Override
	public void taskProgress(TaskType tastType, int now, int total) {

	}

	@Override
	public void taskError(TaskType tastType, BaseResponse response) {

	}

	/**
	 * Both task types, and any other, are reported as handled by returning true.
	 */
	@Override
	public boolean taskFinished(TaskType tastType, BaseResponse response) {

		switch (tastType) {
		case TASK_GET_Ebook_Res_PageInfo:
			return true;

		case TASK_GET_ResCheck:
			return true;
		}
		return true;
	}

	@Override
	public void taskIsCanceled(TaskType tastType) {

	}

	/**
	 * Unregisters the handler that getData registered with MessageManager.
	 */
	public void onDestroy() {
		MessageManager.getInstance().removeHandlerListenner(mHandler);
	}

	/**
	 * 点击事件分享，或共享
	 * 
	 */
	class OnShareClick implements View.OnClickListener {
		JSONObject itemObj;

		public OnShareClick(JSONObject itemObj) {
			this.itemObj = itemObj;
		}

		@Override
		public void onClick(View v) {
			Intent intent = null;
			// Status 0 opens ResShareActivity and status 1 opens ResSharedActivity; any other
			// value opens nothing.
			switch (Integer.valueOf(itemObj.optInt("status", 0))) {
			case 0:
				intent = new Intent(GroupResTeach.this.mContext, ResShareActivity.class);// 去分享
				break;
			case 1:
				intent = new Intent(GroupResTeach.this.mContext, ResSharedActivity.class);// 去共享
				break;
			}
			if (intent != null) {
				String pageNum = itemObj.optString(PAGE_NAME, "");
				intent.putExtra("ebook", AppUtil.encodeToJson(mEBookObj));
				intent.putExtra("resObj", itemObj.toString());
				intent.putExtra("ebookresourcename", itemObj.optString("ebookresourcename"));
				intent.putExtra("resType", 1);
				intent.putExtra("title", itemObj.optString("title"));
				intent.putExtra("pageNum", pageNum);

				// The file name is URL-encoded before being put in the resource path, so a space
				// becomes "+".
				String filename = itemObj.optString("filename");
				try {
					filename = URLEncoder.encode(filename, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				intent.putExtra("id", itemObj.optString("id", ""));

				Log.e(TAG, "OnShareClick-----------------filename-- " + filename);

				intent.putExtra("resource_path", "ebookfile://" + mEBookObj.ebookcode + "/page/" + pageNum + "/file/" + filename);

				mContext.startActivity(intent);
			}
		}
	}

	/**
	 * Checked in getView together with teacher membership and network access before the share
	 * button is shown.
	 */
	boolean isStartShare = true;// 是否需要显示共享按钮
}
