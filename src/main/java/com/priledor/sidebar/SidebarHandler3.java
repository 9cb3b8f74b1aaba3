/*
 * Builds and drives a sliding left-hand sidebar laid over a PDF reader layout. It has tabs for a
 * catalog, tools and several resource groups, whose panels are child views found in an inflated
 * layout. The constructor puts the panel in a MoveLayout that scrolls between a narrow collapsed
 * strip and its full width, selects the catalog tab, applies the book config, and registers a
 * Handler with MessageManager that updates tab availability flags. After setEBookObj supplies the
 * book, getRes starts a network task. taskFinished then stores the per-page resource map, shares
 * it with the teach, upload and study groups, and refreshes the page display.
 */
package com.priledor.sidebar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.model.DataLoader;
import com.model.Defines;
import com.model.MessageManager;
import com.model.TaskRespoonseListener;
import com.model.TaskType;
import com.galmevia.view.MUPDFReaderView;
import com.util.AppUtil;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.PDFView;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.EbookConfig;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.response.EbookGetTeachResources;
import com.lorrazo.hkep.db.bean.response.EbookGetresources;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TaskRespoonseListener so that getRes can pass this object as the callback for the
 * teach-resources task.
 */
public class SidebarHandler3 implements  TaskRespoonseListener{
	
	 public String TAG = "SidebarHandler3";
	 public boolean ISLOG = true;
	
	/**
	 * Duration in milliseconds of each open or close scroll, passed to Scroller.startScroll.
	 */
	int mDuration = 200;
	/**
	 * mSidebarType holds one of these values, and setGroupStatus shows the group that matches it;
	 * Type_None has no branch there, so it would leave every group hidden.
	 */
	enum SidebarType {
		Type_Catelog,
		Type_Tools,
		Type_ResTeach,
		Type_ResUpload,
		Type_ResExercise,
		Type_ResStudy,
		Type_None,
	}
	
	Context mContext;
	/**
	 * Current reader page, sent to the groups by changePageShow when the panel opens or when
	 * resources arrive.
	 */
	public int pageNum = 0;
	
	/**
	 * Per-page resources of the current book, keyed by page-number string; null until the first
	 * teach-resources task finishes.
	 */
	HashMap<String, Object> resmap;
	SidebarType mSidebarType;
	
	GroupCatalog mGroupCatalog;
	GroupResUpload mGroupResUpload;
	GroupResTeach mGroupResTeach;
	GroupTools mGroupTools;
	GroupResExercise mGroupResExercise;
	GroupResStudy mGroupResStudy;
	MUPDFReaderView mReaderView;
	
	FrameLayout mMainLayout;
	TypedArray mTabResList;
	MoveLayout mMoveLayout;
	View mConvertView;
	
	EBookBean mEBookObj;
	/**
	 * A false flag dims that tab's background in setAllTabBackgroundRes, and for every tab except
	 * tools it also disables the tab.
	 */
	boolean mHasCatalog = true, mHasTools = true;
	boolean mHasTeach = true, mHasUpload = true;
	boolean mHasExercise = true,mHasStudy = true;
	
	boolean mIsToolsDim  = false;
	boolean isMemberTeacher = true;
	
	/**
	 * Codes carried in obj[0] of a what 20 message, naming which tab flag obj[1] updates.
	 */
	static final int SiderTypeCata = 10001;
	static final int SiderTypeTools= 10002;
	static final int SiderTypeTeach = 10003;
	static final int SiderTypeUpload= 10004;
	static final int SiderTypeExcerise = 10005;
	static final int SiderTypeStudy = 10006;
	static final int SiderRefreshRes= 10007;
	Handler mHandler;
	/**
	 * The layout must be a PDFView, because its bookConfig is read through a cast. initConvertView
	 * runs first because setGroupStatus and setConfigObj use the views it looks up.
	 */
	public SidebarHandler3(final Context context, FrameLayout layout){
		
		this.mContext = context;
		
		EbookConfig.Config config=((PDFView)layout).bookConfig;
		
		isMemberTeacher = DataLoader.getInstance().isMemberTeacher();
		
		this.mMainLayout=layout;
		
		//left_panel_res_en left_panel_res_zh
		if (Defines.isLanguageZh(context)) {
			mTabResList = context.getResources().obtainTypedArray(R.array.left_panel_res_zh);
		} else {
			mTabResList = context.getResources().obtainTypedArray(R.array.left_panel_res_en);
		}
		initConvertView(context);
        setGroupStatus(SidebarType.Type_Catelog);
        setConfigObj(config);
		
		
		// A message whose obj array has three or more entries is dropped unless obj[2] is this
		// handler, so messages addressed to another registered handler are ignored. What 20
		// updates a flag from obj[1] and then repaints every tab, and what 68 reloads the exercise
		// group.
		MessageManager.getInstance().setHandlerListenner(mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Object[] obj =  (Object[]) msg.obj;
				if(obj==null)
					return;
				if(obj.length>=3){
					if(obj[2] != mHandler){
						return;
					}
				}
				
				switch (msg.what) {
				case 20:
					switch ((Integer)obj[0]) {
					case SiderTypeCata:
						break;
					case SiderTypeTools:
						break;
					case SiderTypeTeach:
						mHasTeach=(Boolean)obj[1];
						break;
					case SiderTypeUpload:
						// For upload, exercise and study, a fourth entry must also be this
						// handler; otherwise the message is dropped before the flag or the tab
						// backgrounds change.
						if(obj.length>3){
							if(obj[3] != mHandler){
								return;
							}
						}
						mHasUpload =(Boolean)obj[1];
						break;
					case SiderTypeExcerise:
						if(obj.length>3){
							if(obj[3] != mHandler){
								return;
							}
						}
						mHasExercise = (Boolean) obj[1];
						break;
					case SiderTypeStudy:
						if(obj.length>3){
							if(obj[3] != mHandler){
								return;
							}
						}
						mHasStudy = (Boolean) obj[1];
						break;
					// Calls getRes again after one second on a new Handler on the current thread's
					// looper. This case then runs on into default, so the tabs are repainted at
					// once with unchanged flags.
					case SiderRefreshRes:
						new Handler().postDelayed(new Runnable() 
					    { 
					           public void run() 
					           {
					        	   getRes();
					           } 
					    }, 1000);
						
					default:
						break;
					}
					setAllTabBackgroundRes();
					break;
				case 68:
					if(mGroupResExercise!=null)
					mGroupResExercise.reload();
					break;

				default:
					break;
				}
			}
		
		
	
		});
		
	
		
	}
	public void setPageNum(int pageNum) {
		LogUtil.e(TAG, "setPageNum===========" + pageNum, ISLOG);
		this.pageNum = pageNum;
	}
	
	/**
	 * Turns one page's stored entry back into a JSONArray through a JSON round trip. Returns null
	 * when no map has arrived yet or when the page has no entry.
	 */
	public JSONArray getPageRes(String pagenum) throws JSONException{
		if(resmap == null || !resmap.containsKey(pagenum))
			return null;
		Object pageres = resmap.get(pagenum);
		return new JSONArray(AppUtil.encodeToJson(pageres));
	}
	
	/**
	 * Returns true as soon as any page holds an item whose read flag is false or absent. Any
	 * exception is caught and gives false, including one from a null resmap or an array entry that
	 * is not an object.
	 */
	public boolean isHasUnread(){
		try {
			for (String key : resmap.keySet()) {
				JSONArray array = getPageRes(key);
				if(array == null)
					continue;
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.optJSONObject(i);
					if(!object.optBoolean("read",false)){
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
	 * Sets both the panel hint and the item hint; showAHint changes only the panel hint, which
	 * moveView hides while the panel is open.
	 */
	public void showHint(boolean isShow){
		showAHint(isShow);
		mConvertView.findViewById(R.id.v_message_hint_item).setVisibility(isShow?View.VISIBLE:View.GONE);
	}
	public void showAHint(boolean isShow){
		mConvertView.findViewById(R.id.v_message_hint).setVisibility(isShow?View.VISIBLE:View.GONE);
	}
	
	@Override
	public void taskStarted(TaskType taskType) {
		
	}
	/**
	 * Last unread result, reused by moveView to restore the hint when the panel closes.
	 */
	boolean ishasUnread = false;
	@Override
	public boolean taskFinished(TaskType taskType, BaseResponse result) {
		switch (taskType) {
		case TaskOrMethod_EbookGetTeachResources:{
			LogUtil.e(TAG, "TaskOrMethod_EbookGetTeachResources--"+ishasUnread);
			// The response data holds one entry per book code, and only the entry for mEBookObj's
			// code is kept, so mEBookObj must be set before this task finishes.
			HashMap<String, Object> map =(HashMap<String, Object>) AppUtil.jsonToMap(AppUtil.encodeToJson(result.data));
			resmap = (HashMap<String, Object>) AppUtil.jsonToMap(AppUtil.encodeToJson(map.get(mEBookObj.ebookcode)));
			ishasUnread = isHasUnread();
			if(!isMemberTeacher){
				showHint(ishasUnread);
			}
			LogUtil.e(TAG, "isHasUnread--"+ishasUnread);
			// The exercise group is not given the map; it only receives the page through
			// changePageShow below.
			mGroupResTeach.resmap = resmap;
			mGroupResUpload.resmap = resmap;
			mGroupResStudy.resmap = resmap;
			changePageShow(pageNum);
		}
			break;

		default:
			break;
		}
		return true;
	}

	@Override
	public void taskError(TaskType taskType, BaseResponse result) {
		
	}

	@Override
	public void taskIsCanceled(TaskType taskType) {
		
	}

	public void setPageSum(int pageNum){
		mGroupCatalog.setPageSum(pageNum);
	}
	
	/**
	 * 设置电子书对象
	 */
	public void setEBookObj(EBookBean mObj){
		// Teachers get the book on the upload group and others get it on the study group, matching
		// which tab initConvertView shows. getRes at the end needs the book code, so this call
		// starts the first resource load.
		this.mEBookObj=mObj;
		mGroupCatalog.setEBookObj(mObj);
		mGroupTools.setEBookObj(mObj);
		mGroupResExercise.setEBookObj(mObj);
		mGroupResTeach.setEBookObj(mObj);
		if(isMemberTeacher){
			mGroupResUpload.setEBookObj(mObj);
		}else{
			mGroupResStudy.setEBookObj(mObj);
		}
		
		getRes();
	}
	/**
	 * 设置
	 */
	public void setReaderView(MUPDFReaderView readerView){
		// The same teacher split as setEBookObj decides whether upload or study gets the reader;
		// the tools group is not given it.
		this.mReaderView = readerView;
		mGroupCatalog.setReaderView(mReaderView);
		mGroupResExercise.setReaderView(mReaderView);
		mGroupResTeach.setReaderView(mReaderView);
		if(isMemberTeacher){
			mGroupResUpload.setReaderView(mReaderView);
		}else{
			mGroupResStudy.setReaderView(mReaderView);
		}
	}
	
	public void changePageShow(int pageNum){
		LogUtil.e(TAG, "changePageShow--"+pageNum,ISLOG);
		// Each group gets the page together with mHandler. The upload or study choice follows
		// isMemberTeacher, as it does elsewhere.
		mGroupResTeach.setEbookPageShow(pageNum,mHandler);
		
		if(isMemberTeacher){
			mGroupResUpload.setEbookPageShow(pageNum,mHandler);
		}else{
			mGroupResStudy.setEbookPageShow(pageNum,mHandler);
		}
		
		mGroupResExercise.setEbookPageShow(pageNum,mHandler);
	}
	
	public void changePageShowBefore(int pageNum){
	}
	/**
	 * A zero from getExercise or getTools turns the matching tab off and hides its view, and any
	 * other value turns it on. A null config leaves both flags at their default of true.
	 */
	public void setConfigObj(EbookConfig.Config obj){
		if(obj == null)
			return;
		if(obj.getExercise()==0)
			mHasExercise = false;
		else
			mHasExercise = true;
		if(obj.getTools()==0)
			mHasTools = false;
		else
			mHasTools = true;
		
		if(mConvertView!=null){
			mConvertView.findViewById(R.id.textview_exercise).setVisibility(mHasExercise?View.VISIBLE:View.GONE);
			mConvertView.findViewById(R.id.textview_tools).setVisibility(mHasTools?View.VISIBLE:View.GONE);
		}
		
	}
	/**
	 * 获取资源
	 */
	public void getRes(){
		LogUtil.e(TAG, "getRes--"+ishasUnread);
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_EbookGetTeachResources,
				EbookGetTeachResources.url, EbookGetresources.class,
				DataLoader.getInstance().getTeachResourcesParams(mEBookObj.getEbookcode(), ""), SidebarHandler3.this);
	}
	
	/**
	 * Callbacks fired by MoveLayout when a scroll ends, each receiving the new open state.
	 */
	public interface OnListener{
		public void onLeftChange(boolean isOpen);
		public void onRightChange(boolean isOpen);
		public void onEphspChange(boolean isOpen);
		public void onSearchChange(boolean isOpen);
	}
	
	@SuppressLint("RtlHardcoded")
	private void initConvertView(Context context){
		// The move distance is 350dp of a 450dp-wide panel. The later scrollBy of that same
		// distance shifts the content left, so only its last 100dp shows while the panel is
		// closed.
		mMoveLayout = new MoveLayout(context,Utils.dipToPixels(context, 350));
		
		mConvertView = ViewGroup.inflate(context, R.layout.view_slideview3, null);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dipToPixels(context, 450), ViewGroup.LayoutParams.MATCH_PARENT);
		mMoveLayout.addView(mConvertView, params);
		
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(Utils.dipToPixels(context, 450), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);
		params2.topMargin = Utils.dipToPixels(context, 70);
		params2.bottomMargin = Utils.dipToPixels(context, 75);
		mMainLayout.addView(mMoveLayout, params2);
		
		mMoveLayout.scrollBy(Utils.dipToPixels(context, 350), 0);
		
		mGroupCatalog = (GroupCatalog) mConvertView.findViewById(R.id.group_catalog);
		mGroupTools = (GroupTools) mConvertView.findViewById(R.id.group_tools);
		mGroupResTeach = (GroupResTeach) mConvertView.findViewById(R.id.group_resteach);
		
		mGroupResUpload = (GroupResUpload) mConvertView.findViewById(R.id.group_resupload);
		mGroupResExercise = (GroupResExercise) mConvertView.findViewById(R.id.group_resexercise);
		mGroupResStudy = (GroupResStudy) mConvertView.findViewById(R.id.group_resstudy);
		
		mConvertView.findViewById(R.id.group_expand).setOnClickListener(new OnItemClick());
		
		mConvertView.findViewById(R.id.textview_catalog).setOnClickListener(new OnItemClick());
		mConvertView.findViewById(R.id.textview_tools).setOnClickListener(new OnItemClick());
		mConvertView.findViewById(R.id.textview_teach).setOnClickListener(new OnItemClick());
		mConvertView.findViewById(R.id.textview_upload).setOnClickListener(new OnItemClick());
		
		mConvertView.findViewById(R.id.textview_exercise).setOnClickListener(new OnItemClick());
		mConvertView.findViewById(R.id.textview_study).setOnClickListener(new OnItemClick());
		
		// Exercise still has its default of true here, and setConfigObj may hide it right after.
		// Upload is shown only to teachers and study only to others.
		mConvertView.findViewById(R.id.textview_exercise).setVisibility(mHasExercise?View.VISIBLE:View.GONE);
		mConvertView.findViewById(R.id.textview_upload).setVisibility(isMemberTeacher?View.VISIBLE:View.GONE);
		mConvertView.findViewById(R.id.textview_study).setVisibility(isMemberTeacher?View.GONE:View.VISIBLE);
		
		
		
		// Outside Chinese locales these four tab views get a fixed height of 50dp.
		if(!Defines.isLanguageZh(context)){
			LinearLayout.LayoutParams pa = (LinearLayout.LayoutParams) mConvertView.findViewById(R.id.textview_teach).getLayoutParams();
			pa.height = Utils.dipToPixels(context, 50);
			pa = (LinearLayout.LayoutParams) mConvertView.findViewById(R.id.textview_upload).getLayoutParams();
			pa.height = Utils.dipToPixels(context, 50);
			pa = (LinearLayout.LayoutParams) mConvertView.findViewById(R.id.layout_study).getLayoutParams();
			pa.height = Utils.dipToPixels(context, 50);
			pa = (LinearLayout.LayoutParams) mConvertView.findViewById(R.id.textview_exercise).getLayoutParams();
			pa.height = Utils.dipToPixels(context, 50);
		}
	}
	
	@SuppressWarnings("unused")
	private void setToolTeachModule(Context context){
		// The catalog counts as present only when catalog.json parses to a non-empty JSONArray.
		// tools.json is checked the same way only while tools are enabled, and an empty result
		// dims and disables the tools tab.
		Object obj = Defines.getParserObject(context, mEBookObj, "catalog.json");
		if(obj == null || !(obj instanceof JSONArray) || ((JSONArray)obj).length() == 0){
			this.mHasCatalog = false;
			mConvertView.findViewById(R.id.textview_catalog).setBackgroundDrawable(getTabBackgroudId(0, true, false));
		}else{
			this.mHasCatalog = true;
			mConvertView.findViewById(R.id.textview_catalog).setBackgroundDrawable(getTabBackgroudId(0, false, true));
		}
		
		if(mHasTools){
			obj = Defines.getParserObject(context, mEBookObj, "tools.json");
			if(obj == null || !(obj instanceof JSONArray) || ((JSONArray)obj).length() == 0){
				this.mIsToolsDim = true;
				mConvertView.findViewById(R.id.textview_tools).setEnabled(false);
				mConvertView.findViewById(R.id.textview_tools).setBackgroundDrawable(getTabBackgroudId(0, mIsToolsDim, false));
			}else{
				this.mIsToolsDim = false;
				mConvertView.findViewById(R.id.textview_tools).setEnabled(true);
				mConvertView.findViewById(R.id.textview_tools).setBackgroundDrawable(getTabBackgroudId(0, mIsToolsDim, false));
			}
		}
	}
	
	/**
	 * 监听点击事件
	 */
	private void itemClick(View view){
		// Tapping the tab that is already selected returns before resetBtnStatue, so nothing is
		// repainted. group_expand toggles the panel and skips the repaint, and the exercise tab
		// shows a message dialog instead of switching while the config has exercises off.
		switch (view.getId()) {
		case R.id.group_expand:
			mMoveLayout.moveView();
			break;
		case R.id.textview_catalog:/*资源目录*/
			if(mSidebarType == SidebarType.Type_Catelog)
				return;
			setGroupStatus(SidebarType.Type_Catelog);
			break;
		case R.id.textview_tools:/*工具集*/
			if(mSidebarType == SidebarType.Type_Tools)
				return;
			setGroupStatus(SidebarType.Type_Tools);
			break;
		case R.id.textview_teach:/*教研资源*/
			if(mSidebarType == SidebarType.Type_ResTeach)
				return;
			setGroupStatus(SidebarType.Type_ResTeach);
			break;
		case R.id.textview_upload:/*上传的资源*/
			if(mSidebarType == SidebarType.Type_ResUpload)
				return;
			setGroupStatus(SidebarType.Type_ResUpload);
			break;
		case R.id.textview_exercise:/*课后练习*/
			if(!mHasExercise){
				Defines.showMsgDialog(mContext, R.string.config_exercise);
				return;
			}
			if(mSidebarType == SidebarType.Type_ResExercise)
				return;
			setGroupStatus(SidebarType.Type_ResExercise); 
			break;
		case R.id.textview_study:/*学习资料*/
			if(mSidebarType == SidebarType.Type_ResStudy)
				return;
			setGroupStatus(SidebarType.Type_ResStudy);
			break;
		default:
			break;
		}
		if(view.getId() != R.id.group_expand)
			resetBtnStatue(view);
	}
	
	/**
	 * 重置按钮状态
	 */
	private void resetBtnStatue(View view){
		if(mConvertView == null)
			return;	
		setAllTabBackgroundRes();
	}
	
	/**
	 * 设置当前面板内容
	 */
	private void setGroupStatus(SidebarType type){
		// Hides all six groups first, so that only the chosen one is visible. Resource groups also
		// get onResume when they are shown.
		this.mSidebarType = type;
		mGroupCatalog.setVisibility(View.GONE);
		mGroupTools.setVisibility(View.GONE);
		mGroupResTeach.setVisibility(View.GONE);
		mGroupResUpload.setVisibility(View.GONE);
		mGroupResExercise.setVisibility(View.GONE);
		mGroupResStudy.setVisibility(View.GONE);
		switch (type) {
		case Type_Catelog:
			mGroupCatalog.setVisibility(View.VISIBLE);
			break;
		case Type_Tools:
			mGroupTools.setVisibility(View.VISIBLE);
			break;
		case Type_ResTeach:
			mGroupResTeach.setVisibility(View.VISIBLE);
			mGroupResTeach.onResume();
			break;
		case Type_ResUpload:
			mGroupResUpload.setVisibility(View.VISIBLE);
			mGroupResUpload.onResume();
			break;
		case Type_ResStudy:
			mGroupResStudy.setVisibility(View.VISIBLE);
			mGroupResStudy.onResume();
			break;
		case Type_ResExercise:
			mGroupResExercise.setVisibility(View.VISIBLE);
			mGroupResExercise.onResume();
			break;
		default:
			break;
		}
	}
	
	
	
	/**
	 * The drawable array holds three entries per tab: plus 0 for dim, 1 for normal and 2 for
	 * selected, and dim wins over selected. For example, upload (index 3), enabled and selected,
	 * gives 3*3+2 = 11.
	 */
	private Drawable getTabBackgroudId(int index, boolean isDim, boolean isSelect){
		Drawable mTab =  mTabResList.getDrawable(0);
		int resID = index * 3;
		if(isDim)
			resID += 0;
		else
			resID += isSelect ? 2 : 1;
		mTab = mTabResList.getDrawable(resID);
		return mTab;
	}
	
	/**
	 * 设置所有按钮的背景
	 */
	private void setAllTabBackgroundRes(){
		// Without an internet connection the upload flag is cleared here. It stays false until a
		// later what 20 upload message sets it again.
		boolean isTrue =Utils.isInternetAvaiable(mContext);
		if(!isTrue)
			mHasUpload=false;
		mConvertView.findViewById(R.id.textview_catalog).setBackgroundDrawable(getTabBackgroudId(0, !mHasCatalog, mSidebarType == SidebarType.Type_Catelog ? true : false));
		// The tools background is left unchanged while tools are off, since setConfigObj has
		// already hidden that view.
		if(mHasTools)
			mConvertView.findViewById(R.id.textview_tools).setBackgroundDrawable(getTabBackgroudId(1, mIsToolsDim, mSidebarType == SidebarType.Type_Tools ? true : false));
		mConvertView.findViewById(R.id.textview_teach).setBackgroundDrawable(getTabBackgroudId(2, !mHasTeach, mSidebarType == SidebarType.Type_ResTeach ? true : false));
		mConvertView.findViewById(R.id.textview_upload).setBackgroundDrawable(getTabBackgroudId(3, !mHasUpload, mSidebarType == SidebarType.Type_ResUpload ? true : false));
		mConvertView.findViewById(R.id.textview_study).setBackgroundDrawable(getTabBackgroudId(4, !mHasStudy, mSidebarType == SidebarType.Type_ResStudy ? true : false));
		mConvertView.findViewById(R.id.textview_exercise).setBackgroundDrawable(getTabBackgroudId(5, !mHasExercise, mSidebarType == SidebarType.Type_ResExercise ? true : false));
		mConvertView.findViewById(R.id.textview_catalog).setEnabled(mHasCatalog);
		mConvertView.findViewById(R.id.textview_teach).setEnabled(mHasTeach);
		mConvertView.findViewById(R.id.textview_upload).setEnabled(mHasUpload);
		mConvertView.findViewById(R.id.textview_exercise).setEnabled(mHasExercise);
		mConvertView.findViewById(R.id.textview_study).setEnabled(mHasStudy);
	}
	/**
	 * 打开面板并显示课后练习
	 */
	public void showExercise() {
		// Does nothing if the panel is already open. Otherwise it starts opening and switches to
		// the exercise group, without the mHasExercise check that a tab tap makes.
		if(mMoveLayout.isFull)
			return;
		mMoveLayout.moveView();
		setGroupStatus(SidebarType.Type_ResExercise);
		resetBtnStatue(mConvertView.findViewById(R.id.textview_exercise));
	}
	/**
	 * 关闭面板
	 */
	public void closeView(){
		mMoveLayout.closeView();
	}
	/**
	 * 是否已经打开面板
	 * @return
	 */
	@SuppressWarnings("unused")
	public boolean isShowView(){
		return mMoveLayout.isFull;
	}
	
	public void setExpandView(int visible){
		mConvertView.findViewById(R.id.group_expand).setVisibility(visible);
	}
	
	
	/**
	 * Slides the panel by scrolling its own content: a scroll x equal to dis means closed, and
	 * zero means open.
	 */
	class MoveLayout extends LinearLayout{

		Scroller scroller = null;
		
		float lastX, lastY;
		
		/**
		 * isFull flips when a move starts, not when it ends. isMoving stays true until
		 * computeScroll sees that the scroller has finished.
		 */
		public boolean isFull = false;
		public boolean isMoving = false;
		int dis = 0;
		
		public MoveLayout(Context context, int distance) {
			super(context);
			scroller = new Scroller(context);
			this.dis = distance;
		}
		
		OnListener onListener;
		public void setOnListener(OnListener onListener) {
			this.onListener = onListener;
		}
		
		public void closeView(){
			if(!isFull) return;
			moveView();
		}
		
		/**
		 * Ignored while a scroll is running. Opening first refreshes the page resources and hides
		 * the panel hint for non-teachers, and closing restores the hint from the last unread
		 * result. The context must be an Activity because of the keyboard call's cast.
		 */
		public void moveView(){
			if(isMoving)
				return;
			isMoving = true;
			Utils.removeSoftKeyboard((Activity) SidebarHandler3.this.mContext);
			if(!isFull){
				changePageShow(pageNum);
				if(!isMemberTeacher)
					showAHint(false);
				scroller.startScroll(dis, 0, -dis, 0, mDuration);
			} else{
				if(!isMemberTeacher)
					showHint(ishasUnread);
				
				// Closing starts from the scroller's current x, which is 0 after a finished open,
				// and adds dis, ending back at the closed position.
				scroller.startScroll(scroller.getCurrX(), 0, dis, 0, mDuration);
			}
			isFull = !isFull;
			
			// The tool and resource areas are shown only while the panel counts as open.
			mConvertView.findViewById(R.id.group_tool).setVisibility(isFull ? VISIBLE : GONE);
			mConvertView.findViewById(R.id.group_resource).setVisibility(isFull ? VISIBLE : GONE);
			
			invalidate();
		}
		
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return super.onInterceptTouchEvent(ev);
		}
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			return super.onTouchEvent(event);
		}
		
		@Override
		public void computeScroll() {
			// While the scroller runs, this applies the new x and asks for another frame. Once it
			// is done, the else branch notifies the listener and clears isMoving, and that branch
			// also runs on any later redraw.
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
			    postInvalidate();
			} else {
				if (onListener != null) {
					onListener.onLeftChange(isFull);
					onListener.onRightChange(isFull);
					onListener.onEphspChange(isFull);
					onListener.onSearchChange(isFull);
				}
				isMoving = false;
			}
		}
		
	}
	
	class OnItemClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			itemClick(v);
		}
		
	}
	
	
	/**
	 * Tears down each resource group that exists and unregisters the handler from MessageManager.
	 * release does the same and then drops the handler reference.
	 */
	public void onDestory() {
		if(mGroupResUpload != null)
			mGroupResUpload.onDestroy();
		if(mGroupResTeach != null)
			mGroupResTeach.onDestroy();
		if(mGroupResStudy != null)
			mGroupResStudy.onDestroy();
		if(mGroupResExercise!=null){
			mGroupResExercise.onDestory();
		}
		MessageManager.getInstance().removeHandlerListenner(mHandler);
	}
	public void release(){
		onDestory();
		mHandler = null; 
	}
	
}
