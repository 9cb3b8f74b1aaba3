/*
 * Shows a sidebar list of learning resources tied to the pages of an ebook. setEBookObj parses the
 * book's resources.json once, wires up the pull-to-refresh list and registers a handler with
 * MessageManager. setEbookPageShow then rebuilds resourcelist from resmap through getResList and
 * refreshes the adapter. Each row opens its resource either through ResTeachUtils or by
 * downloading it with ExtraFileLoader, and unread rows report usage through DataLoader, whose
 * callbacks land in taskFinished or taskError. setReaderView must run before getResList, because
 * page names are read through mMuPDFCore.
 */
package com.priledor.sidebar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.lorrarix.QuickOfficeHandler;
import com.priledor.PullToRefreshListView;
import com.priledor.ViewEmptyResource;
import com.model.DataLoader;
import com.model.Defines;
import com.model.ExtraFileLoader;
import com.model.MessageManager;
import com.model.TaskRespoonseListener;
import com.model.TaskType;
import com.galmevia.view.MUPDFReaderView;
import com.galmevia.view.ReaderView;
import com.util.AppUtil;
import com.util.ContentAdapter;
import com.util.DateUtils;
import com.util.LogUtil;
import com.util.UrlParse;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.WebViewActivity;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.response.EbookGetresources;
import com.lorrazo.hkep.db.bean.response.EbookResourceReportusage;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupResStudy extends SidebarGroupFrame implements
		TaskRespoonseListener {
	public String TAG = "GroupResStudy";
	private boolean ISLOG = true;
	PullToRefreshListView mListView;
	/**
	 * Rebuilt by setEbookPageShow; index 0 is the header object from initDataListTop and later
	 * entries are resource items, and the adapter reads it directly by position.
	 */
	JSONArray resourcelist;
	ViewEmptyResource mEmptyView;
	ListViewAdapter mAdapter;
	MUPDFReaderView mReaderView;
	/**
	 * Keys are page strings, optionally with an "@" suffix, and each value is encoded to a JSON
	 * array of items; getResList returns null while this is null.
	 */
	HashMap<String, Object> resmap;
	Handler mHandler;
	/**
	 * Taken from the reader view in setReaderView and used to turn a page key into its
	 * pageNumName.
	 */
	MuPDFCore mMuPDFCore;
	EBookBean mEBookObj;
	/**
	 * Parsed once from resources.json on the first getData with a book, so a later call with
	 * another book keeps this first parse.
	 */
	JSONObject mNativeObj;

	/**
	 * 当前活动页面发生变化时，是否需要加载（而判断标志）
	 */
	boolean mIsNeedLoad = false;

	@SuppressLint("HandlerLeak")
	public GroupResStudy(Context context, AttributeSet atts) {
		super(context, atts);
		setContentView(R.layout.fragment_sidebar_resource_upload);
	}

	/**
	 * Returns early without a book; every call after that rebuilds the list wiring and registers a
	 * fresh handler, and mHandler keeps only the latest one, which is the one onDestroy removes.
	 */
	@SuppressLint("HandlerLeak")
	public void getData() {
		if (mEBookObj == null)
			return;
		if (mNativeObj == null) {
			Object obj = Defines.getParserObject(mContext, mEBookObj,
					"resources.json");
			if (obj != null && obj instanceof JSONObject) {
				mNativeObj = (JSONObject) obj;
			}
		}
		initListView();
		MessageManager.getInstance().setHandlerListenner(
				mHandler = new Handler() {
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						// Refreshes only for message 10 whose obj is an Object[] with Integer 0
						// first; any other obj shape makes the casts throw.
						if (msg.what == 10
								&& ((Integer) ((Object[]) msg.obj)[0]) == 0) {
							notifyLoadData();
						}
					}
				});
	}

	public void setReaderView(ReaderView mReaderView) {
		// The cast throws ClassCastException unless a MUPDFReaderView is passed.
		this.mReaderView = (MUPDFReaderView) mReaderView;
		this.mMuPDFCore = this.mReaderView.getCore();
	}

	public void setEBookObj(EBookBean mEBookObj) {
		this.mEBookObj = mEBookObj;
		getData();
	}

	/**
	 * Adds the empty-state view as a non-selectable header that starts hidden, so it takes no
	 * space until shown.
	 */
	private void initListView() {
		mListView = (PullToRefreshListView) mConvertView
				.findViewById(R.id.pulltolistview);
		mEmptyView = new ViewEmptyResource(mContext);
		mEmptyView.setText(mContext.getResources().getString(
				R.string.sider_learning_null));
		mListView.addHeaderView(mEmptyView, null, false);
		mEmptyView.setEmptyView(View.GONE);
		mAdapter = new ListViewAdapter();
		mListView.setAdapter(mAdapter);
		mListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// 刷新
						mEmptyView.setEmptyView(View.GONE);
						// Asks for new data with message 20/10007, then ends the refresh animation
						// after 500 ms whether or not data arrived.
						MessageManager.getInstance().sendMessage(20, 10007);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								mListView.complete();
							}
						}, 500);
					}
				});
	}

	/**
	 * Rebuilds the list, then sends message 20/10006 telling whether any resource row exists, with
	 * mPageShowHandler passed along.
	 */
	public void setEbookPageShow(int position, Handler mPageShowHandler) {
		// 页面有变化，调用该方发，通知刷新
		resourcelist = getResList();
		notifyLoadData();
		MessageManager.getInstance().sendMessage(20, 10006,
				!isEmptyData(), mPageShowHandler);
	}

	/**
	 * 刷新列表显示
	 */
	public void notifyLoadData() {
		if (mListView != null) {
			// Flipping stack-from-bottom to true and back ends at false, but each change differs
			// from the current value, so AbsListView re-lays out the list before the adapter
			// notification.
			if (!mListView.isStackFromBottom()) {
				mListView.setStackFromBottom(true);
			}
			mListView.setStackFromBottom(false);
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 加载数据
	 */
	public void loadDataOnResume() {
		// Clears the flag before refreshing, so one resume triggers at most one refresh.
		if (mIsNeedLoad) {
			mIsNeedLoad = false;
			notifyLoadData();
		}
	}

	public void onResume() {
		loadDataOnResume();
	}

	public void onDestroy() {
		// 注销自己
		MessageManager.getInstance().removeHandlerListenner(mHandler);
	}

	/**
	 * Any exception is ignored and the header object is still returned, possibly without
	 * groupname.
	 */
	private JSONArray initDataListTop() {
		JSONObject json1 = new JSONObject();
		try {
			json1.put("grouptype", "group");
			json1.put("groupname", mContext.getResources()
					.getString(R.string.sidebar_resource_upload));
		} catch (Exception e) {
		}
		return new JSONArray().put(json1);
	}

	public JSONArray getResList() {
		if (resmap == null)
			return null;
		// The header sits at index 0, so a list with no resources has length 1, which getCount and
		// isEmptyData treat as empty.
		JSONArray arry = initDataListTop();
		for (String key : resmap.keySet()) {
			// 键可能带有"@"后缀，取其前面的页码部分
			String pageIn = key.contains("@")?key.substring(0, key.indexOf("@")):key;
			Object object = resmap.get(key);
			
			// Picks out this page's entries under "offline_resource_t" from the parsed
			// resources.json.
			String pageNumName = mMuPDFCore.getPageInfoHandler(pageIn).pageNumName;
			JSONArray original_resource = ResTeachUtils.getResByPage(mNativeObj, pageNumName, "offline_resource_t");
			try {
				// Each value is encoded to JSON text and parsed back as an array; each item gets
				// its "page" and is matched against the page's native resources by findResBy. A
				// JSONException stops the rest of that key's items, but later keys still run.
				JSONArray arrres = new JSONArray(AppUtil.encodeToJson(object));
				for (int j = 0; j < arrres.length(); j++) {
					JSONObject objItem = (JSONObject) arrres.get(j);
					objItem.put("page", pageIn);
					JSONObject o = ResTeachUtils.findResBy(original_resource, objItem);
					arry.put(o);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return arry;
	}

	class ViewHolder {
		View convertView;

	}

	class ViewHolderHeaderType {
		View convertView;
	}

	class ListViewAdapter extends ContentAdapter {

		@Override
		public int getCount() {
			// One entry or fewer means only the header exists, so no rows are shown; otherwise the
			// count includes the header at position 0.
			if (resourcelist == null || resourcelist.length() <= 1)
				return 0;
			int count = resourcelist.length();
			return count;
		}

		@Override
		public int getItemViewType(int position) {
			int type = 0;
			// Position 0 uses the header layout and every other position uses the item layout; two
			// view types let ListView recycle each kind separately.
			if (position == 0) {
				type = 0;
			} else {
				type = 1;
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			ViewHolderHeaderType viewHolderType = null;
			int type = getItemViewType(position);
			// New rows are inflated at 55 dp high with their holder in the tag; recycled rows
			// reuse that tag, since ListView only hands back views of the same type.
			if (convertView == null) {

				switch (type) {
				case 0:
					convertView = ViewGroup.inflate(mContext,
							R.layout.listcell_resources_teachtype, null);
					convertView.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, Utils
									.dipToPixels(mContext, 55.0F)));
					viewHolderType = new ViewHolderHeaderType();
					viewHolderType.convertView = convertView;
					convertView.setTag(viewHolderType);
					break;
				case 1:
					convertView = ViewGroup.inflate(mContext,
							R.layout.listcell_resources_study, null);
					convertView.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, Utils
									.dipToPixels(mContext, 55.0F)));
					viewHolder = new ViewHolder();
					viewHolder.convertView = convertView;
					convertView.setTag(viewHolder);
					break;
				}

			} else {
				switch (type) {
				case 0:
					viewHolderType = (ViewHolderHeaderType) convertView
							.getTag();
					break;
				case 1:
					viewHolder = (ViewHolder) convertView.getTag();
					break;
				}
			}
			JSONObject objItem = null;
			if (convertView == null) {
				convertView = ViewGroup.inflate(mContext,
						R.layout.listcell_resources_study, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, Utils
								.dipToPixels(mContext, 55.0F)));
			}

			try {
				// On a JSONException objItem stays null and the row is returned without binding.
				objItem = (JSONObject) resourcelist.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (objItem != null) {
				// The header row shows the sidebar_resource_study string, not the groupname stored
				// in the header object.
				switch (type) {
				case 0:
					
					((TextView) viewHolderType.convertView
							.findViewById(R.id.textview_name))
							.setText(mContext.getResources().getString(
									R.string.sidebar_resource_study));
					break;
				case 1:
					// The icon comes from "ico" when that is non-empty, otherwise from the file
					// extension in "ext".
					if(!TextUtils.isEmpty(objItem.optString("ico", ""))){
						viewHolder.convertView.findViewById(R.id.view_icon)
						.setBackgroundResource(Defines.getResourcesTypeIcon(objItem.optString("ico", "")));
					}else{
						viewHolder.convertView.findViewById(R.id.view_icon)
						.setBackgroundResource(Defines.getResourcesTypeIcon(objItem.optString("ext")));
					}							
									
					((TextView) viewHolder.convertView
							.findViewById(R.id.textview_name)).setText(""
							+ objItem.optString("title"));
					((TextView) viewHolder.convertView
							.findViewById(R.id.tv_page))
							.setText(mContext.getResources().getString(
									R.string.sidebar_page)
									+ " "
									+ objItem.optString("page"));
					boolean read = objItem.optBoolean("read");
					boolean isUserres = "userres".equals(objItem
							.optString("type"));
					// 按资源类型设置文字颜色
					((TextView) viewHolder.convertView
							.findViewById(R.id.textview_name))
							.setTextColor((isUserres ? getResources().getColor(
									R.color.res_learningresources_item_upload_text)
									: getResources().getColor(
											R.color.res_learningresources_item_teach_text)));
					((TextView) viewHolder.convertView.findViewById(R.id.tv_tips))
					.setText(read ? "        " : mContext.getResources().getString(R.string.sider_learn_unread));
					final JSONObject item = objItem;
					viewHolder.convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							final String link = item.optString("link", "");
							String n = (String) UrlParse.getUrlParams(link).get("n");
							if(!link.startsWith("http") || TextUtils.isEmpty(n) || !TextUtils.isEmpty(item.optString("ico"))){
								ResTeachUtils.openResByLink(mContext, v, item, mEBookObj, item.optString("mobilefilename",""));
							}else{
								ExtraFileLoader extraFileLoader = new ExtraFileLoader();
								extraFileLoader.setApplicationContext(mContext);
								extraFileLoader.startDownloadExtraPdf(link, n,new ExtraFileLoader.LoaderListener() {
									
									@Override
									public void success(File file) {
										String mExtraPagefilePdf = file.getAbsolutePath();
										// Images and mp3 open in WebViewActivity, with gif checked
										// on the link and the other types on the local path; every
										// other file goes to QuickOfficeHandler with the text
										// after the last dot as its extension.
										if(mExtraPagefilePdf!=null && (link.toLowerCase().contains(".gif") || mExtraPagefilePdf.toLowerCase().contains(".jpg") || mExtraPagefilePdf.toLowerCase().contains(".jpeg") || mExtraPagefilePdf.toLowerCase().contains(".png") || mExtraPagefilePdf.toLowerCase().contains(".mp3"))){
											Intent intent = new Intent(mContext,WebViewActivity.class);
											String mExtraPagePdf = mExtraPagefilePdf;
											intent.putExtra("url", mExtraPagePdf);
											intent.putExtra("title", item.optString("title",""));
											mContext.startActivity(intent);
										}else{
											QuickOfficeHandler.getInstnce().openQuickOffice(mContext, v, mExtraPagefilePdf, item.optString("ext"), mExtraPagefilePdf.substring(mExtraPagefilePdf.lastIndexOf(".")+1));
										}
									}
									
									@Override
									public void fail(String message) {
										Defines.showMsgDialog(mContext, message);
									}
								});
							}
							
							// Usage is reported whenever the item is not yet read, no matter how
							// opening turns out; the reply arrives in taskFinished.
							if (!item.optBoolean("read")) {
								DataLoader.getInstance()
										.startTaskForResultJson(
												TaskType.TaskOrMethod_EbookResourceReport_usage,
												EbookResourceReportusage.url,
												EbookGetresources.class,
												DataLoader
														.getInstance()
														.getEbookResourceReportusage(
																item.optString("id", ""),
																DateUtils.getStringDate()),
												GroupResStudy.this);
							}
						}
					});
					LogUtil.e(TAG,"Resourcestatus=---" + objItem.optString("link", "")
							+"-----" + objItem.optString("ico", "") + "---ico---------"+objItem.optString("ext", ""),ISLOG);
				}
			}

			return convertView;
		}
	}

	@Override
	public boolean taskFinished(TaskType tasktype, BaseResponse response) {
		// Ends the refresh animation for any task; a usage report then requests new data with the
		// same 20/10007 message as a manual refresh.
		mListView.complete();
		switch (tasktype) {
		case TaskOrMethod_EbookResourceReport_usage:
			MessageManager.getInstance().sendMessage(20, 10007);
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public void taskIsCanceled(TaskType tasktype) {

	}

	@Override
	public void taskProgress(TaskType tasktype, int downsize, int fileSize) {

	}

	@Override
	public void taskStarted(TaskType tasktype) {

	}

	@Override
	public void taskError(TaskType tasktype, BaseResponse response) {
		// Errors only end the refresh animation and leave the list as it is.
		mListView.complete();
	}

	/**
	 * A list built by getResList always holds the header row, so this is true while
	 * resourcelist is null, was never built, or holds only the header row.
	 */
	public boolean isEmptyData() {
		return resourcelist == null || resourcelist.length() <= 1;
	}
}
