/*
 * Shows, in a sidebar list, the user-uploaded resources attached to the ebook page or pages on
 * screen, and lets the user open, share or delete each one. setReaderView supplies the MuPDFCore,
 * and setEBookObj builds the list and registers a MessageManager handler; only then can
 * setEbookPageShow work. setEbookPageShow rebuilds resourcelist from resmap, which maps page names
 * to raw resource entries, and tells the caller's handler whether anything was found. The adapter
 * treats row 0 as a title row and every later row as a resource. Deletes run as a DataLoader task
 * whose callbacks land in the TaskRespoonseListener methods at the end.
 */
package com.priledor.sidebar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFCore.PageInfoHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.priledor.CustomAlertDialog;
import com.priledor.PullToRefreshListView;
import com.priledor.PullToRefreshListView.OnRefreshListener;
import com.priledor.ViewEmptyResource;
import com.model.DataLoader;
import com.model.Defines;
import com.model.MessageManager;
import com.model.TaskRespoonseListener;
import com.model.TaskType;
import com.galmevia.view.MUPDFReaderView;
import com.galmevia.view.ReaderView;
import com.util.AppUtil;
import com.util.ContentAdapter;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.MainActivity;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.StartupActivity;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.response.EbookGetresources.EbookResource;
import com.lorrazo.hkep.db.bean.response.EbookResourceRemove;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupResUpload extends SidebarGroupFrame implements TaskRespoonseListener{
	
	public String TAG = "GroupResUpload";
	EBookBean mEBookObj;
	MUPDFReaderView mReaderView;
	MuPDFCore mMuPDFCore;
	/**
	 * Handler passed in by setEbookPageShow; the 10004 and 10007 messages are sent to it.
	 */
	Handler mHandler2;
	
	/**
	 * Backs the adapter directly; when it is not empty, index 0 holds a blank placeholder that the
	 * adapter draws as the title row.
	 */
	ArrayList<EbookResource> resourcelist = new ArrayList<EbookResource>();
	PullToRefreshListView mListView;
	/**
	 * Keyed by page name as returned by PageInfoHandler.pageNumName; each value must encode to a
	 * JSON array.
	 */
	public HashMap<String, Object> resmap;
	ViewEmptyResource mEmptyView;
	Handler mHandler;
	ListViewAdapter mAdapter;
	int mEbookPageShow;
	
	/**
	 * Set by the host and consumed once by loadDataOnResume.
	 */
	boolean mIsNeedLoad = false;
	boolean mIsSiderExpand = false;
	private boolean ISLOG = false;
	
	@SuppressLint("HandlerLeak")
	public GroupResUpload(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContentView(R.layout.fragment_sidebar_resource_upload);
	}
	
	@SuppressLint("HandlerLeak")
	public void getData(){
		// Without an ebook nothing is built, so mListView, mEmptyView and mAdapter stay null until
		// an ebook is set.
		if(mEBookObj==null){
			return;
		}
		initListView();
		
		// The handler is kept in mHandler so onDestroy can unregister the same instance.
		MessageManager.getInstance().setHandlerListenner(mHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Message 10 carries an Object array whose first item is an Integer result; only 0
				// refreshes the list, and any other value is ignored.
				case 10:
					Object[] params = (Object[])msg.obj;
					int result = (Integer)params[0];
					if (result == 0) {
						notifyLoadData();
					}
					break;
				}
				
			}
		});	
	}
	
	boolean mIsReferEbook = false;
	
	/**
	 * Must run before setEbookPageShow, which returns early while mMuPDFCore is null.
	 */
	public void setReaderView(ReaderView readerView){
		mReaderView = (MUPDFReaderView)readerView;
		mMuPDFCore = mReaderView.getCore();
	}
	public void setEBookObj(EBookBean eBookObj) {
		this.mEBookObj = eBookObj;
		// Setting the ebook is what builds the list view and registers the message handler.
		getData();
	}
	
	/**
	 * Appends to resourcelist only the entries of this page whose "type" is "userres". Any
	 * exception stops the scan of this page but keeps the entries already added.
	 */
	public void addPageRes(String pageNumName){
		try {
			JSONArray jr = null;
			jr = getPageRes(pageNumName);
			if (null != jr ) {
				for (int i = 0; i < jr.length(); i++) {
					JSONObject pageJson = jr.optJSONObject(i);
					if (pageJson.optString("type", "").equals("userres")) {
						LogUtil.e(TAG, "userres----"+pageJson.toString());
						EbookResource ebr = new EbookResource();
						ebr.resourcecode = pageJson.optString("id", "");
						ebr.resourcename = pageJson.optString("title", "");
						ebr.resourcetype = pageJson.optString("type", "");
						ebr.resourceext = pageJson.optString("ext", "");
						// The shared flag comes from a count: num_of_person_shared of 3 gives true
						// and the shared icon, while 0 or a missing key gives false.
						ebr.resourcestatus = pageJson.optInt("num_of_person_shared", 0) > 0;
						ebr.resourceurl = pageJson.optString("link", "");
						resourcelist.add(ebr);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when resmap is null or has no key for this page. Otherwise it round-trips the
	 * stored object through JSON text so it can be read as a JSONArray, and throws JSONException
	 * if it is not an array.
	 */
	public JSONArray getPageRes(String pageNumName) throws JSONException{
		JSONArray lst = null;
		Object obj = null;
		if((resmap != null)&&resmap.containsKey(pageNumName))
		{
			obj = resmap.get(pageNumName);
			String s = AppUtil.encodeToJson(obj);
			lst =  new JSONArray(s);
		}  
		return lst;
	}
	public void setEbookPageShow(int ebookPageShow,Handler handler) {
		// The list is cleared before the core check, so with no core the panel ends up with
		// nothing to show.
		resourcelist.clear();
		mHandler2 = handler;
		mEbookPageShow = ebookPageShow;
		if (null == mMuPDFCore) {  //MuPDFCore 还没有创建好，则返回
			return;
		}
		// The page index is turned into its page name, which is the key used in resmap.
		String firstPageName = mMuPDFCore.getPageInfoHandler(ebookPageShow).pageNumName;
		addPageRes(firstPageName);
		String secondPage = null;
		// In double-page mode the next index is read too; for example, index 4 collects the
		// resources of pages 4 and 5.
		if (SharedPreferencesHandler.getIsDoublePage(mContext)) {
			secondPage = mMuPDFCore.getPageInfoHandler(ebookPageShow+1).pageNumName;
		}
		if (!Utils.isTextEmpty(secondPage)) {
			addPageRes(secondPage);
		}else {
			mPageNumerMultis = firstPageName;
		}
		// mEmptyView exists only after initListView, so setEBookObj has to have been called first.
		mEmptyView.setEmptyView(isEmptyData()?View.VISIBLE:View.GONE);
		
		//是否切换该分组显示对应页面
		if (!isEmptyData()) {
			// The placeholder is added after the emptiness test, so an empty page keeps size 0 and
			// shows no title row. For example, two resources give a size of 3.
			resourcelist.add(0, new EbookResource());
		}
		// Reports to the caller's handler whether this page has any uploads, computed after the
		// placeholder is in the list.
		MessageManager.getInstance().sendMessage(
				20, 
				10004, 
				!isEmptyData(), mHandler2);
		
		notifyLoadData();
	}
	
	public void setIsReferEbook(boolean isReferEbook) {
		this.mIsReferEbook = isReferEbook;
	}
	
	public void setIsNeedLoad(boolean isNeedLoad) {
		this.mIsNeedLoad = isNeedLoad;
	}
	
	public void setIsSiderExpand(boolean isSiderExpand) {
		this.mIsSiderExpand = isSiderExpand;
	}
	//*********************************************   ListView  start ***********************************************************
	private void initListView(){
		// The empty-state view is added as a non-selectable list header and starts hidden;
		// setEbookPageShow and taskError decide its visibility later.
		mListView = (PullToRefreshListView) mConvertView.findViewById(R.id.pulltolistview);
		mEmptyView = new ViewEmptyResource(mContext);
		mEmptyView.setText(mContext.getResources().getString(R.string.sider_upload_null));
		mListView.addHeaderView(mEmptyView, null, false);
		mEmptyView.setEmptyView(View.GONE);
		
		mAdapter = new ListViewAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				mEmptyView.setEmptyView(View.GONE);
				LogUtil.e(TAG, "setOnRefreshListener");
				// A pull only asks the caller's handler to reload. The spinner is closed after a
				// fixed 500 ms rather than when new data arrives.
				MessageManager.getInstance().sendMessage(
						20, 
						10007, mHandler2);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mListView.complete();
					} }, 500);
			} });
	}
	private JSONArray initDataListTop(){
		JSONObject jo = new JSONObject();
		try {
			jo.put("grouptype", "group");
			jo.put("groupname", mContext.getResources().getString(R.string.sidebar_resource_upload));
		} catch (Exception e) {
		}
		JSONArray array = new JSONArray();
		array.put(jo);
		return array;
	}
	
	/**
	 * Flipping stackFromBottom to true and back to false forces the list to lay out again and
	 * leaves it stacked from the top.
	 */
	public void notifyLoadData(){
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		if (mListView != null) {
			if(!mListView.isStackFromBottom()){
				mListView.setStackFromBottom(true);
			}
			mListView.setStackFromBottom(false);
		}
	}
	
	/**
	 * Refreshes at most once per setIsNeedLoad(true), because the flag is cleared first.
	 */
	public void loadDataOnResume(){
		if (mIsNeedLoad) {
			mIsNeedLoad = false;
			notifyLoadData();
		}
	}
	
	/**
	 * Unregisters the handler that getData registered; mContext is null afterwards, so no later
	 * call here may use it.
	 */
	public void onDestroy() {
		mContext = null;
		MessageManager.getInstance().removeHandlerListenner(mHandler);
	}
	
	public void onResume() {
		loadDataOnResume();
	}
	
	class ListViewAdapter extends ContentAdapter{
		@Override
		public int getItemViewType(int position) {
			// The row type depends only on position: row 0 is the title cell and all others are
			// resource cells. getViewTypeCount must stay 2 to match.
			if(position==0)return 0;
			return 1;
		}
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			if(resourcelist==null || resourcelist.size()==0){
				return 0;
			}
			return resourcelist.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolderHeaderType holderType = null;
			ViewHolder holder = null;
			int type = getItemViewType(position);
			if(convertView==null){
				switch (type) {
				case 0:{
					convertView = ViewGroup.inflate(mContext, R.layout.listcell_resources_teachtype, null);
					convertView.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,Utils.dipToPixels(mContext, 55f)));
					holderType = new ViewHolderHeaderType();
					holderType.convertView = convertView;
					convertView.setTag(holderType);
					break;
				}
				case 1:{
					convertView = ViewGroup.inflate(mContext, R.layout.listcell_resources_upload, null);
					convertView.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,Utils.dipToPixels(mContext, 55f)));
					holder = new ViewHolder();
					holder.convertView = convertView;
					convertView.setTag(holder);
					break;
				}
				}
			}else{
				switch (type) {
				case 0:
					holderType = (ViewHolderHeaderType) convertView.getTag();
					break;
				case 1:
					holder = (ViewHolder) convertView.getTag();
					break;
				}
			}
			// A fallback inflate in case neither type branch produced a view; the holders stay
			// null in that case.
			if(convertView==null){
				convertView = ViewGroup.inflate(mContext, R.layout.listcell_resources_upload, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,Utils.dipToPixels(mContext, 55f)));
			}
			
			// The title row is backed by the blank placeholder at index 0, so it is not null and
			// still reaches the type switch.
			final EbookResource resBean = resourcelist.get(position);
			if(resBean == null){
				return convertView;
			}
			switch (type) {
			case 0:{
				((TextView) holderType.convertView.findViewById(R.id.textview_name)).setText(mContext.getResources().getString(R.string.sidebar_resource_upload));
				break;
			}
			case 1:
				holder.convertView.findViewById(R.id.view_icon).setBackgroundResource(Defines.getResourcesTypeIcon(resBean.getResourceext()));
				((TextView) holder.convertView.findViewById(R.id.textview_name)).setText(resBean.getResourcename());
				
				holder.convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the URL again at click time through position, and adds the app
						// token as an extra query parameter joined with "&".
						Uri uri = Uri.parse(resourcelist.get(position).resourceurl + "&access_token=" + HKEPEbookApp.token);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						mContext.startActivity(it);
					}
				});
				LogUtil.e(TAG, "Resourcestatus=---"+resBean.isResourcestatus()+"-----", ISLOG);
				if(resBean.isResourcestatus()){
					((ImageView) holder.convertView.findViewById(R.id.view_share)).setImageResource(R.drawable.lp_shared);
				}else{
					((ImageView) holder.convertView.findViewById(R.id.view_share)).setImageResource(R.drawable.lp_share);
				}
				// The share area is hidden for a reference ebook and shown only to teacher
				// members. Double-window mode then hides it in every case.
				if (mIsReferEbook) {
					holder.convertView.findViewById(R.id.group_share).setVisibility(View.GONE);
				}else {
					holder.convertView.findViewById(R.id.group_share).setVisibility(DataLoader.getInstance().isMemberTeacher()? View.VISIBLE: View.GONE);
				}
				// This cast requires the hosting context to be MainActivity.
				if (((MainActivity)mContext).getIsDoubleWin()) {
					holder.convertView.findViewById(R.id.group_share).setVisibility(View.GONE);
				}
				
				holder.convertView.findViewById(R.id.view_share).setOnClickListener(new OnShareClick(resBean));
				holder.convertView.findViewById(R.id.view_delete).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final CustomAlertDialog customAlertDialog = new CustomAlertDialog(mContext,R.layout.view_custom_alterdialog_notitle);
						customAlertDialog.setContent(R.id.textview_content, mContext.getResources().getString(R.string.sider_upload_del));
						customAlertDialog.setContent(R.id.textview_confirm, mContext.getResources().getString(R.string.sider_selecte_remove));
						customAlertDialog.setContent(R.id.textview_cancel, mContext.getResources().getString(R.string.sider_selecte_cancel));
						customAlertDialog.setPositiveButton(R.id.textview_cancel, new OnClickListener() {
							@Override
							public void onClick(View v) {
								customAlertDialog.disMiss();
							} });
						customAlertDialog.setPositiveButton(R.id.textview_confirm, new OnClickListener() {
							@Override
							public void onClick(View v) {
								customAlertDialog.disMiss();
								// Deletion happens only after the confirm button; the result comes
								// back to taskFinished or taskError on this object.
								DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_EbookResourceRemove
										, EbookResourceRemove.url
										, EbookResourceRemove.class
										, DataLoader.getInstance().getResourceRemoveParams(resBean.resourcecode, "remove")
										, GroupResUpload.this);
							} });
						Defines.customAlertDialogs.add(customAlertDialog);
						customAlertDialog.showDialog();
					} });
				
				break;
			default:
				break;
			}
			return convertView;
		}
		
	}
	
	String mPageNumerMultis;
	/**
	 * Opens the share screen for a resource that is not shared yet, or the shared-state screen for
	 * one already shared. It passes the ebook, the resource and its page.
	 */
	class OnShareClick implements OnClickListener{
		EbookResource resBean;
		public OnShareClick(EbookResource resBean) {
			this.resBean = resBean;
		}
		@Override
		public void onClick(View v) {
			LogUtil.e(TAG, "OnShareClick.onClick()=--", ISLOG);
			Intent intent = null;
			if(!resBean.isResourcestatus()){
				intent = new Intent(mContext,ResShareActivity.class);
			}else{
				intent = new Intent(mContext,ResSharedActivity.class);
			}
			intent.putExtra("ebook", AppUtil.encodeToJson(mEBookObj));
			intent.putExtra("resObj", AppUtil.encodeToJson(resBean));
			intent.putExtra("page", mEbookPageShow);
			// The page always comes from mEbookPageShow, so in double-page mode a resource from
			// the second page is still reported with the first page's name.
			PageInfoHandler page = mMuPDFCore.getPageInfoHandler(mEbookPageShow);
			String pagenum = page.pageNumName;
			intent.putExtra("pageNum", pagenum);
			intent.putExtra("title", resBean.resourcename);
			intent.putExtra("id", resBean.resourcecode);
			String encodedUrl = resBean.resourceurl;
			try {
				// Encoding the URL keeps its "/", "?" and "=" from breaking the path below;
				// "a/b?x=1" becomes "a%2Fb%3Fx%3D1". If encoding fails, the raw URL is used.
				encodedUrl = URLEncoder.encode(resBean.resourceurl, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			intent.putExtra("resource_path","ebookfile://"+mEBookObj.ebookcode+"/page/"+pagenum+"/file/"+encodedUrl);
			mContext.startActivity(intent);
		}
	}

	class ViewHolderHeaderType{
		View convertView;
	}
	
	class ViewHolder{
		View convertView;
	}
	
	//****************************************  ListView  end   ***********************************************************

	@Override
	public void taskStarted(TaskType type) {
		
	}
	@Override
	public void taskProgress(TaskType type, int progress, int maximum) {
		
	}
	@Override
	public boolean taskFinished(final TaskType type, BaseResponse data) {
		// Called for every finished task, so mListView must already exist.
		mListView.complete();
		switch (type) {
		case TaskOrMethod_EbookResourceRemove:
			// After a removal, sends the same 10007 reload code that pull-to-refresh uses, but
			// with no target handler.
			MessageManager.getInstance().sendMessage(
					20, 
					10007);
			break;
		default:
			break;
		}
		
		return true;
	}
	
	@Override
	public void taskIsCanceled(TaskType type) {
		
	}

	@Override
	public void taskError(TaskType type, BaseResponse errorObj) {
		mListView.complete();
		// Re-applies the empty state, because onRefresh hid it before the request.
		mEmptyView.setEmptyView(isEmptyData()?View.VISIBLE:View.GONE);
		// Only error code "n301" is handled here. It shows a dialog with no cancel button whose
		// confirm restarts StartupActivity with logout set.
		if(errorObj!=null&&"n301".equals(errorObj.error.errorcode)){
			final CustomAlertDialog customAlertDialog = new CustomAlertDialog(mContext,R.layout.view_custom_alterdialog_notitle);
			// On a Chinese locale the invalid_token string is shown; otherwise the fixed English
			// text is used.
			customAlertDialog.setContent(R.id.textview_content, Defines.isLanguageZh(mContext.getApplicationContext())?getResources().getString(R.string.invalid_token):"Please login again");
			customAlertDialog.setNavbtn(R.id.textview_cancel,View.GONE);
			customAlertDialog.setPositiveButton(R.id.textview_confirm, new OnClickListener() {
				@Override
				public void onClick(View v) {
					customAlertDialog.disMiss();
					Intent i = new Intent(mContext,StartupActivity.class);
					i.putExtra("logout", true);
					mContext.startActivity(i);
				} });
			Defines.customAlertDialogs.add(customAlertDialog);
			customAlertDialog.showDialog();
		}
	}
	
	/**
	 * Counts the title placeholder, so any page with resources reports non-empty.
	 */
	public boolean isEmptyData(){
		return resourcelist==null||resourcelist.size()<=0;
	}
}
