/*
 * An Android reading activity that shows one ebook as a PDFView in the inherited layout
 * mMainLayout and can open a second PDFView for a reference book beside it. onCreate reads the
 * book's config.json through getConfig and builds the main view. It then reads double.json and
 * keeps only the reference codes that are not the current book and that appear in DataLoader's
 * book list. A tap on the double-window button goes through onDoubleWinViewClick, then
 * openDoubleWin, then one of the add methods, and finally turnNewWindowParams, which picks the
 * reference book's page. closeDoubleWin undoes this and unlocks orientation. The lifecycle and
 * input callbacks are forwarded to every PDFView child, and onDestroy releases the shared
 * singletons and logs the close.
 */
package com.lorrazo.hkep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.lorrarix.CacheHandler;
import com.lorrarix.FileMsgHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.lorrarix.VoiceManager;
import com.priledor.VoiceView;
import com.model.DataLoader;
import com.model.Defines;
import com.model.EventManager;
import com.model.MessageManager;
import com.model.OperationLog;
import com.model.data.UserItem;
import com.galmevia.MuPDFActivity;
import com.galmevia.view.GlossaryPopupWindow;
import com.galmevia.view.HtmlDataHandler;
import com.galmevia.view.KaraokePageWordHandler;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.db.ToolboxDBUtil;
import com.lorrazo.hkep.db.bean.EbookConfig;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;
import com.lorrazo.hkep.xmpp.InteractionControler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends MuPDFActivity {
	public String TAG = "MainFragmentActivity";

	/**
	 * Codes of reference books to offer in the second window. onCreate fills it, isHasReferBook
	 * replaces it with a rebuilt list, closeDoubleWin empties it, and addMoreMUPDFView takes the
	 * first code whose book exists.
	 */
	private ArrayList<String> mReferEbookCodeList = new ArrayList();
	public GlossaryPopupWindow glossaryWin;
	/**
	 * Epoch milliseconds taken when onCreate runs.
	 */
	private long startBookTime;
	private UserItem mUserItem;
	public ToolboxDBUtil toolboxDBUtil;
	/**
	 * Cached reference-book page per key. The key is the user-relative book directory string built
	 * in turnNewWindowParams. It is created lazily by getReferPageCacheMap and used as the
	 * fallback page for the second window.
	 */
	private HashMap<String, Integer> mReferPageCacheMap;
	/**
	 * The EBookBean for mCurrentReferEbookcode, found in turnNewWindowParams and set to null in
	 * closeDoubleWin.
	 */
	private EBookBean mReferEbookObj;
	public EbookConfig.Config bookconfig;
	public Handler mHandler;
	public boolean isShowTopToolsBar = true;
	/**
	 * Stopped before the second window opens or closes, and released and set to null in destroy.
	 */
	public KaraokePageWordHandler mKaraokePageWordHandler = new KaraokePageWordHandler(this);

	/**
	 * Created lazily. destroy releases it and sets it to null, so a later call builds a new
	 * instance.
	 */
	public ToolboxDBUtil getToolboxDBUtil() {
		if(toolboxDBUtil == null)
			toolboxDBUtil = new ToolboxDBUtil(this);
		return toolboxDBUtil;
	}
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				Utils.hideBottomUI(getWindow().getDecorView());
			}
		});
		Utils.hideBottomUI(getWindow().getDecorView());
		
		mSavedInstanceState = savedInstanceState;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		// Registered before the no-user early return, so the unregisterReceiver call in onDestroy
		// always has a matching registration.
		registerReceiver(mReceiver, filter);
		
		startBookTime = new Date().getTime();

		mUserItem = HKEPEbookApp.getUserItem();
		// Returning here leaves mMainLayout with no book view. The lifecycle loops then find no
		// PDFView children.
		if (mUserItem == null) {
			return;
		}
		// Init html data
		HtmlDataHandler.getInstance().init();
		
		if(DataLoader.getInstance().getEBookObj() != null){
			Log.e(TAG, "ebookcode---------=="+DataLoader.getInstance().getEBookObj().ebookcode);	
		}
		
		// The book's settings come from its config.json. getConfig returns a default config when
		// that file cannot be read or parsed.
		bookconfig = getConfig(DataLoader.getInstance().getEBookObj().ebookcode);

		// Paired with the "ebookclose" upload in onDestroy.
		new OperationLog(this).uploadOperationLog("ebookopen", DataLoader.getInstance().getCurrentEbookcode());

		LogUtil.e(TAG, "DataLoader.getInstance().openedEbookBean__"+DataLoader.getInstance().openedEbookBean.ebookcode, ISLOG);

		DataLoader.getInstance().lock = this;
		LogUtil.e(TAG, "M-------------- --"+mOpenPath, true);
		// The second argument is the user-relative data directory,
		// "<app_dirsname>/user/<memberCode>/<book dirs>". The .dat file comes from the directory
		// part of mOpenPath, keeping the last slash: "/x/y/Book.pdf" gives "/x/y/".
		PDFView pdfView = new PDFView(this, mOpenPath, 
				getResources().getString(R.string.app_dirsname)+"/user/"+((mUserItem != null) ? mUserItem.memberCode + "/" : "")+DataLoader.getInstance().getCurrentEBookDirs(),
				CacheHandler.getInstance().getDatFile(this, mOpenPath.substring(0, mOpenPath.lastIndexOf("/")+1)), bookconfig);
		pdfView.setEBookObj(DataLoader.getInstance().getEBookObj());
		addNewMUPDFView(pdfView, 0);
		addVoiceView();
		
		// Child 0 of mMainLayout is always the main book; a second child means the double window
		// is open. Each early exit below leaves only this block, so initBlackView and the teacher
		// class update at the end of onCreate still run.
		View firstPdfView = mMainLayout.getChildAt(0);
		doubleWinInit:
		if (firstPdfView instanceof PDFView) {
			// double.json carries an "ebookcode" array of reference codes. getWillOpenReferEbook
			// also reads keys named by page numbers from it, each holding objects with "ebookcode"
			// and "page".
			mDoubleWinObj = (JSONObject) Defines.getParserObject(this, DataLoader.getInstance().getEBookObj(), "double.json");
			if (mDoubleWinObj == null || !mDoubleWinObj.has("ebookcode")) {
				((PDFView) firstPdfView).setDoubleWinIsShowView(false);
				break doubleWinInit;
			}
			mReferEbookList = mDoubleWinObj.optJSONArray("ebookcode"); //获取完整引用书列表
			if (mReferEbookList == null || mReferEbookList.length() == 0) {
				((PDFView) firstPdfView).setDoubleWinIsShowView(false);
				break doubleWinInit;
			}
			ArrayList<EBookBean> bookList = DataLoader.getInstance().getEBookList();
			// Unlike the other exits in this block, an empty downloaded list does not hide the
			// double-window button.
			if (bookList == null || bookList.size() == 0) {
				break doubleWinInit;
			}
			JSONArray referEbookList = new JSONArray(); //留存在下载列表中的引用书
			// A code is kept when it differs from the current book and matches a downloaded
			// EBookBean, ignoring case. It is added once for each matching bean, so duplicate
			// beans give duplicate codes.
			for(int i=0; i<mReferEbookList.length(); i++) {
				String code = mReferEbookList.optString(i); //引用书列表中的code
				if (!code.equalsIgnoreCase(DataLoader.getInstance().getCurrentEbookcode())) { //引用书数组中含有原生书code,则跳过,原生书不能再显示原生书
					for(int j=0; j<bookList.size(); j++) {
						EBookBean entity = bookList.get(j);
						if (entity != null && code.equalsIgnoreCase(entity.ebookcode)) {
							referEbookList.put(code);
						}
					}
				}
			}
			
			mReferEbookList = referEbookList;
			if(mReferEbookList == null || mReferEbookList.length() == 0) {
				((PDFView) firstPdfView).setDoubleWinIsShowView(false);
				break doubleWinInit;
			}
			// Appended to the list, which starts empty when the field is initialised.
			for(int i=0; i<mReferEbookList.length(); i++) {
				String code = mReferEbookList.optString(i); //引用书列表中的code
				mReferEbookCodeList.add(code);
			}
		}
		
		initBlackView();
		
		// Only a teacher with class mode open pushes the newly opened book code to the class
		// description.
		if (DataLoader.getInstance().isMemberTeacher() && InteractionControler.getInstance().isOpenClassPattern()) {
			InteractionControler.getInstance().updateClassDescriptionBookCode();
		}
	}
	/**
	 * Parses the book's config.json with Gson. A null parse result is replaced by a new
	 * EbookConfig, and any exception also falls back to a new EbookConfig's config.
	 */
	public EbookConfig.Config getConfig(String ebookCode)
	{
		EbookConfig.Config config;
		try 
		{
			String path = Defines.getNativePath(this, ebookCode, "config.json");
			File configFile = new File(path);
			String content = Defines.getFileString(this, configFile);
			Gson gson = new Gson();
			
			EbookConfig ebookConfig = gson.fromJson(content, EbookConfig.class);
			
			if(ebookConfig == null)
				ebookConfig = new EbookConfig();
			
			config = ebookConfig.getConfig();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			config = new EbookConfig().getConfig();
		}
		return config;
		
	}
	public Bundle getSavedInstanceState()
	{
		return mSavedInstanceState;
	}
	private Bundle mSavedInstanceState;
	private VoiceView mVoiceView;
	/**
	 * On each ringer-mode change, passes the current ringer mode to VoiceManager.
	 */
	private BroadcastReceiver mReceiver =new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
				AudioManager audioMgr = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
				int currentStatus = audioMgr.getRingerMode();
				VoiceManager.getInstant().setSituationalMode(currentStatus);
			}
		}
	};
	
	/**
	 * The voice view starts hidden (GONE). setVoiceStatu later changes its visibility.
	 */
	public void addVoiceView(){
		mVoiceView = new VoiceView(this, null);
		mVoiceView.resetStatus();
		mVoiceView.setEnable(true);
		setVoiceViewLp();
		mVoiceView.setVisibility(View.GONE);
		addExtraView(mVoiceView);
	}
	
	public void setVoiceViewLp() {
		if (mVoiceView != null) {
			// The view is 305 dp tall and pinned top-centre. Landscape uses 350 dp margins on both
			// sides; portrait uses 190 dp on the left and 275 dp on the right.
			// onConfigurationChanged calls this again so the margins follow rotation.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Utils.dipToPixels(this, 305), Gravity.TOP | Gravity.CENTER);
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				lp.setMargins(Utils.dipToPixels(this, 350), 0, Utils.dipToPixels(this, 350), 0);
			} else {
				lp.setMargins(Utils.dipToPixels(this, 190), 0, Utils.dipToPixels(this, 275), 0);
			}
			mVoiceView.setLayoutParams(lp);
		}
	}
	
	public boolean isVoicePlaying(){
		if(mVoiceView == null) return false;
		return mVoiceView.isPlaying();
	}
	
	/**
	 * status is a View visibility constant such as View.VISIBLE or View.GONE.
	 */
	public void setVoiceStatu(int status){
		if(mVoiceView != null)
			mVoiceView.setVisibility(status);
	}
	
	/**
	 * 是否显示在双屏幕状态
	 * @return false mMainLayout 中childCount = 1, 双屏隐藏
	 *         true  childCount >= 2, 双屏显示
	 */
	public boolean getIsDoubleWin() {
		return mMainLayout.getChildCount() > 1 ? true : false;
	}
	
	/**
	 * Has an effect only while the second window is present.
	 */
	public void setDoubleWinTopbarStatu(int status) {
		if (getIsDoubleWin()) {
			mDoubleWinTopbarView.setVisibility(status);
		}
	}
	
	public ArrayList<String> getReferEbookcodeList() {
		return mReferEbookCodeList;
	}
	
	/**
	 * Returns the first bean whose code matches, ignoring case, and skips null entries. Returns
	 * null for an empty list or when nothing matches.
	 */
	public EBookBean getReferObjByEbookcode(String ebookcode) {
		ArrayList<EBookBean> bookList = DataLoader.getInstance().getEBookList();
		if (bookList == null || bookList.size() == 0) {
			return null;
		}
		for(int i=0; i<bookList.size(); i++) {
			EBookBean entity = bookList.get(i);
			if (entity != null && entity.ebookcode.equalsIgnoreCase(ebookcode)) {
				return entity;
			}
		}
		return null;
	}
	
	/**
	 * Prefers ebookmodulename, then ebookname. Returns "" for a null bean or when both names are
	 * empty.
	 */
	public String getModuleName(EBookBean ebookobj) {
		if (ebookobj == null) {
			return "";
		}
		String modulename = "";
		modulename = ebookobj.ebookmodulename;
		if (modulename != null && modulename.length() > 0) {
			return modulename;
		}
		modulename = ebookobj.ebookname;
		if (modulename != null && modulename.length() > 0) {
			return modulename;
		}
		return "";
	}
	
	public String getCurrentReferEbookcode() {
		return mCurrentReferEbookcode;
	}
	
	//用来存缓冲视图的view,显示的引用书翻页页码
	public HashMap<String, Integer> getReferPageCacheMap() {
		// Lazily created. Because clearing sets it to null, the next call builds a fresh map.
		if (mReferPageCacheMap == null) {
			mReferPageCacheMap = new HashMap<>();
		}
		return mReferPageCacheMap;
	}
	
	//清空(置null)缓冲视图的view,显示的引用书页面缓存
	private void clearReferPageCacheMap() {
		if (mReferPageCacheMap != null) {
			mReferPageCacheMap.clear();
			mReferPageCacheMap = null;
		}
	}
	
	// 引用书ebookcode
	private String mCurrentReferEbookcode;
	
	/**
	 * First the raw "ebookcode" array from double.json, then replaced by the filtered array of
	 * downloaded codes. Set to null in closeDoubleWin.
	 */
	private JSONArray mReferEbookList;
	
	// 完整引用书列表
	private JSONObject mDoubleWinObj;
	
	/**
	 * The two double-window buttons are handled here. Every other button is forwarded to each
	 * PDFView child, so both windows react to it.
	 */
	public void onReaderBottomClick(View v) {
		switch (v.getId()) {
		case R.id.group_double_window://开启双屏
			onDoubleWinViewClick(v);
			break;
		case R.id.group_doublewin_tag: //关闭双屏
			closeDoubleWin();
			break;
		default:
			for (int i=0; i<mMainLayout.getChildCount(); i++) {
				View childView = mMainLayout.getChildAt(i);
				if (childView instanceof PDFView) {
					((PDFView)childView).onReaderBottomClick(v);
				}
			} 
			break;
		}
	}
	
	@Override
	public void onDoubleTapUp() {
		// Forwards the double tap to every book view, main and reference alike.
		for (int i=0; i<mMainLayout.getChildCount(); i++) {
			View childView = mMainLayout.getChildAt(i);
			if (childView instanceof PDFView) {
				((PDFView)childView).onDoubleTapUp();
			}
		} 
		
	}
	
	public void cleanLastReadEBook()
	{
		// Saving null as the last-read book clears it.
		SharedPreferencesHandler.saveLastReadEBook(this, null);
	}

	@Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

		// A Chinese UI gets Locale.TAIWAN and any other gets Locale.ENGLISH.
		String language = Defines.isLanguageZh(this) ? "TW" : "";
		if (language == "") {
			Defines.setLanguage(this, Locale.ENGLISH);
		} else {
			Defines.setLanguage(this, Locale.TAIWAN);
		}
		if (mMainLayout != null) {
			mMainLayout.setBackgroundColor(Color.parseColor("#9db58e"));
		}
		setVoiceViewLp();
		// While the second window is open, only the voice view layout is updated. The main view is
		// not restarted and no message is sent.
		if (getIsDoubleWin()) {
			return;
		}
		View view = this.mMainLayout.getChildAt(0);
		if ((view instanceof PDFView)) {
			((PDFView)view).initializeRestart(config);
		}
		// Sends message 1 with the new configuration through MessageManager.
		MessageManager.getInstance().sendMessage(1, config);
    }
	
	/**
	 * resolveActivity only tells whether an intent for that class name resolves to a declared
	 * component. The result is only logged.
	 */
	private void checkHomePage() {
		boolean isAlive = true;
		
		Intent intent = new Intent();
		intent.setClassName("com.lorrazo.hkep", "com.lorrazo.hkep.HomePageActivity");
		if (intent.resolveActivity(getPackageManager()) == null) {
			isAlive = false;
		}
		
		if (isAlive) {
			Log.e(getClass().getSimpleName(), "##### HomePageActivity is Working !");
		} else {
			Log.e(getClass().getSimpleName(), "##### HomePageActivity was killed !");
		}
	}
	
	public void goBackHomePage() {
		// A student is blocked while order status 2 is active and not timed out; teachers skip
		// this check.
		if (!DataLoader.getInstance().isMemberTeacher()) {
			if (InteractionControler.getInstance().checkOrderStatus(2) && !InteractionControler.getInstance().checkOutTime()) {
				// 直接提示: 请完成全局控制
				Defines.showMsgDialog(this, R.string.full_control_back);
				return;
			}
		}
		
		showCustomDialog();
		// After 500 ms the last-read book is cleared and the activity finishes. Any exception in
		// that step is swallowed.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					cleanLastReadEBook();
					checkHomePage();
					finish();
				} catch (Exception e) {
				}
			}
			
		}, 500);
		
	}

	private void stopVoice(){
		if(mVoiceView != null)
			mVoiceView.stopVoice();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.e(getClass().getSimpleName(), "Resume->" + this);
		Log.e(getClass().getSimpleName(), "Resume->" + getApplication());
		
		try {
			// Returns early if the layout is null. Otherwise each book view is resumed.
			if (mMainLayout == null) {
				return;
			}
			for (int i=0; i<mMainLayout.getChildCount(); i++) {
				View childView = mMainLayout.getChildAt(i);
				if (childView instanceof PDFView) {
					((PDFView)childView).onResume();
				}
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		try {
			// Errors as well as Exceptions are swallowed, so one failing view stops the loop
			// silently.
			for (int i=0; i<mMainLayout.getChildCount(); i++) {
				View childView = mMainLayout.getChildAt(i);
				if (childView instanceof PDFView) {
					((PDFView)childView).onPause();
				}
			}
			
		} catch (Exception | Error e) {
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		try {
			// Voice stops on every stop. Event 20 and a second pause of each PDFView happen only
			// when the app has left the foreground.
			stopVoice();
			final HKEPEbookApp app = (HKEPEbookApp) getApplication();
			if (!HKEPEbookApp.isAppOnForeground()) {
				// app 进入后台 
				EventManager.getInstance().sendMessage(20, true);

				// 暂停所有PDFView
				for (int i=0; i<mMainLayout.getChildCount(); i++) {
					View childView = mMainLayout.getChildAt(i);
					if (childView instanceof PDFView) {
						((PDFView)childView).onPause();
					}
				}
			}
		} catch (Exception e) {
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		LogUtil.e(TAG, "onDestroy --", ISLOG);
		
		// Each teardown step has its own try, so a failure in one does not skip the later ones.
		try{
			removeCustomDialog();
			Defines.dissmissCustomAlertDialog(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Releases the shared handlers and removes all child views before DataLoader is reset
		// below.
		destroy();
		
		try {
			// The close log reads the current ebook code before resetCurrBook and the preference
			// removals run.
			new OperationLog(this).uploadOperationLog("ebookclose", DataLoader.getInstance().getCurrentEbookcode());
			DataLoader.getInstance().setFlipPath(null);
			DataLoader.getInstance().resetCurrBook(this);
			SharedPreferencesHandler.removeEBook(this);
			SharedPreferencesHandler.removeEBookRefer(this);
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases event, interaction, karaoke, voice and database resources, and removes every window
	 * from mMainLayout.
	 */
	public void destroy() {
		LogUtil.e(TAG, "destroy");
		try {
			EventManager.getInstance().releasePluginViewHandler();
			InteractionControler.getInstance().removeHandlerListenner(mHandler);
			
			if(mKaraokePageWordHandler != null) {
				mKaraokePageWordHandler.release();
				mKaraokePageWordHandler = null;
			}
			VoiceManager.getInstant().release();
			if(toolboxDBUtil != null) {
				toolboxDBUtil.release();
				toolboxDBUtil = null;
			}
			if (mMainLayout != null) {
				mMainLayout.removeAllViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    // Back is handled on key release only; the press goes to super. A release closes the
	    // second window if one is open, otherwise it starts going home, and either way the event
	    // is consumed.
	    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	        if (event.getAction() == KeyEvent.ACTION_UP) {
            	if(getIsDoubleWin()) {
            		closeDoubleWin();
            		return true;
				} else {
					goBackHomePage();
					return true;
				}
	        }
	    }
	    return super.dispatchKeyEvent(event);
	}
	
	/**
	 * 是否有引用书
	 * @return true 有
	 *         false 没有
	 */
	public boolean isHasReferBook() {
		LogUtil.e(TAG, "isHasReferBook", ISLOG);
		if (mDoubleWinObj == null || !mDoubleWinObj.has("ebookcode")) {
			return false;
		}
		mReferEbookList = mDoubleWinObj.optJSONArray("ebookcode");
		if (mReferEbookList == null || mReferEbookList.length() == 0) {
			return false;
		}
		
		ArrayList<EBookBean> bookList = DataLoader.getInstance().getEBookList();
		if (bookList == null || bookList.size() == 0) {
			return false;
		}
		JSONArray referEbookList = new JSONArray(); //留存在下载列表中的引用书
		for(int i=0; i<mReferEbookList.length(); i++) {
			for(int j=0; j<bookList.size(); j++) {
				EBookBean entity = bookList.get(j);
				String code = mReferEbookList.optString(i); //引用书列表中的code
				if (entity != null && code.equalsIgnoreCase(entity.ebookcode)) {
					referEbookList.put(code);
				}
			}
		}
		
		mReferEbookList = referEbookList;
		if(mReferEbookList == null || mReferEbookList.length() == 0) {
			return false;
		}

		// Clearing before reassigning also empties any list a caller got earlier from
		// getReferEbookcodeList.
		mReferEbookCodeList.clear();
		mReferEbookCodeList = new ArrayList<String>();
		// 得到所有引用书code
		for(int i=0; i<mReferEbookList.length(); i++) {
			String code = mReferEbookList.optString(i); //引用书列表中的code
			if (!code.equalsIgnoreCase(DataLoader.getInstance().getCurrentEbookcode())) {
				// 如果不是自身code,才加进去
				mReferEbookCodeList.add(code);
			}
		}
		
		String referBookCode = null;
		if (mReferEbookCodeList != null && mReferEbookCodeList.size() != 0) {
			for(int i=0; i<mReferEbookCodeList.size(); i++) {
				if (DataLoader.getInstance().isXmppEBookExist(mReferEbookCodeList.get(i))) {
					referBookCode = mReferEbookCodeList.get(i);
					break;
				}
			}
		}
		
		if (referBookCode == null || referBookCode.length() == 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 添加双屏前调用,判断来源并作处理
	 */
	private void beforeAddNewWin() {
		LogUtil.e(TAG, "beforeAddNewWin", ISLOG);
		// 先确保不会出现超过三个窗口
		if (mMainLayout.getChildCount() > 2) {
			mMainLayout.removeViewAt(2);
		}
		
		if (mMainLayout.getChildCount() > 1) {
			mMainLayout.removeViewAt(1);
		}
		
		if (bookconfig.getOrientation() == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
	}
	
	/**
	 * Uses the main view's current page number as a key into double.json. Example: key "12"
	 * holding [{"ebookcode":"X","page":"5"}] with X present returns that object. Returns null when
	 * there is no page, no key, an empty array or an empty book list.
	 */
	public JSONObject getWillOpenReferEbook() {
		LogUtil.e(TAG, "getWillOpenReferEbook", ISLOG);
		String pageNum = null;
		View firstPdfView = mMainLayout.getChildAt(0);
		if (firstPdfView instanceof PDFView) {
			pageNum = ((PDFView)firstPdfView).getCurrentPageNum(this);
		}
		
		if(Utils.isTextEmpty(pageNum) || mDoubleWinObj == null || !mDoubleWinObj.has(pageNum)) {
			return null;
		}
		
		JSONArray pageArray = mDoubleWinObj.optJSONArray(pageNum);
		if (pageArray == null || pageArray.length() == 0) {
			return null;
		}
		
		ArrayList<EBookBean> bookList = DataLoader.getInstance().getEBookList();
		if (bookList == null || bookList.size() == 0) {
			return null;
		}
		
		for(int i=0; i< pageArray.length(); i++) {
			JSONObject obj = pageArray.optJSONObject(i);
			if (obj == null || !obj.has("ebookcode")
					|| obj.optString("ebookcode").length() <= 0) {
				continue;
			}
			// The first entry whose book is downloaded wins; entries without an ebookcode are
			// skipped.
			if(DataLoader.getInstance().isXmppEBookExist(obj.optString("ebookcode"))) {
				// The returned object's "page" is read later by turnNewWindowParams.
				return obj;
			}
		}
		return null;
	}
	
	public boolean addMoreMUPDFView() {
		LogUtil.e(TAG, "addMoreMUPDFView", ISLOG);
		beforeAddNewWin();

		String referBookCode = null;
		boolean isHasRefer = false;
		if (mReferEbookCodeList != null && mReferEbookCodeList.size() > 0) {
			for(int i=0; i<mReferEbookCodeList.size(); i++) {
				referBookCode = mReferEbookCodeList.get(i);
				if (DataLoader.getInstance().isXmppEBookExist(referBookCode)) {
					isHasRefer = true;
					break;
				}
			}
		}
		// When no book exists, referBookCode still holds the last code tried, which is why
		// isHasRefer is checked as well.
		if (!isHasRefer || Utils.isTextEmpty(referBookCode)) {
			Defines.showMsgDialog(this, R.string.referbook_notexist_all);
			return false;
		}
		
		// The PDF path is "<book dirs>/<ebook dirs>/Book.pdf", and the same folder supplies the
		// .dat file.
		String bookPath =  CacheHandler.getInstance().getBookDirs(this, referBookCode) + "/" + Defines.getEbookDirs(referBookCode) + "/";
		PDFView pdfview = new PDFView(this, bookPath + "Book.pdf", 
				"HKEPEbook/user/"+((mUserItem != null) ? mUserItem.memberCode + "/" : "")+Defines.getEbookDirs(referBookCode),
				CacheHandler.getInstance().getDatFile(this, bookPath), getConfig(referBookCode));
		pdfview.setIsReferBook(true);
		// 启动双屏 第一次进入都从页首开始
		pdfview.startDoubleWin(false);
		// Index 1 makes this the second window, which getIsDoubleWin counts.
		addNewMUPDFView(pdfview, 1);
		// 初始化下部窗口参数
		turnNewWindowParams(referBookCode);
		
		return true;
	}
	
	/**
	 * 弹出第二视图PDFView
	 */
	public boolean addWinPDFViewbyPageNum(final JSONObject obj) {
		
		LogUtil.e(TAG, "addWinPDFViewbyPageNum", ISLOG);
		beforeAddNewWin();
		
		// Called only for its side effect of rebuilding the reference code lists; the result is
		// ignored.
		isHasReferBook();

		// obj must carry "ebookcode". The method returns true whether or not that book exists.
		String bookPath =  CacheHandler.getInstance().getBookDirs(this, obj.optString("ebookcode")) + "/" + Defines.getEbookDirs(obj.optString("ebookcode")) + "/";
		PDFView pdfview = new PDFView(this, bookPath + "Book.pdf", 
				"HKEPEbook/user/"+((mUserItem != null) ? mUserItem.memberCode + "/" : "")+Defines.getEbookDirs(obj.optString("ebookcode")),
				CacheHandler.getInstance().getDatFile(this, bookPath), getConfig(obj.optString("ebookcode")));
		pdfview.setIsReferBook(true);
		// 第一次进入都从页首开始
		pdfview.startDoubleWin(false);
		addNewMUPDFView(pdfview, 1);
		
		// 跳转到指定ebookcode
		turnNewWindowParams(obj.optString("ebookcode"));
		
		return true;
	}
	
	/**
	 * 在双屏的第二视图打开指定的引用书
	 * @param ebookcode 引用书的code
	 */
	public void turnReferBook(String ebookcode) {
		LogUtil.e(TAG, "turnReferBook", ISLOG);
		
		beforeAddNewWin();
		
		String bookPath =  CacheHandler.getInstance().getBookDirs(this, ebookcode) + "/" + Defines.getEbookDirs(ebookcode) + "/";
		PDFView pdfview = new PDFView(this, bookPath + "Book.pdf", 
				"HKEPEbook/user/"+((mUserItem != null) ? mUserItem.memberCode + "/" : "") + Defines.getEbookDirs(ebookcode),
				CacheHandler.getInstance().getDatFile(this, bookPath), getConfig(ebookcode));
		pdfview.setIsReferBook(true);
		// 启动双屏 第一次进入都从页首开始
		pdfview.startDoubleWin(false);
		// This differs from the other add paths only by enabling the view's bottom-right control,
		// and it returns nothing.
		pdfview.setBottomRightViewEnable();
		addNewMUPDFView(pdfview, 1);
		// 初始化下部窗口参数
		turnNewWindowParams(ebookcode);
	}
	
	/**
	 * 初始化第二视图的顶部工具栏(引用书模块名等信息), 并跳转到引用书对应页
	 * @param ebookcode 要添加到第二个屏幕的书的code
	 */
	public void turnNewWindowParams(String ebookcode) {
		LogUtil.e(TAG, "turnNewWindowParams", ISLOG);
		// If no bean matches the code, mReferEbookObj keeps its earlier value.
		mCurrentReferEbookcode = ebookcode;
		
		ArrayList<EBookBean> bookList = DataLoader.getInstance().getEBookList();
		for(int i=0; i< bookList.size(); i++) {
			EBookBean obj = bookList.get(i);
			if (obj == null) {
				continue;
			}
			if(obj.ebookcode.equalsIgnoreCase(mCurrentReferEbookcode)) {
				mReferEbookObj = obj; //拿到将要跳转的引用书EBookBean对象
				break;
			}
		}
		
		View firstPdfView = mMainLayout.getChildAt(0); //第一个视图
		String pageNum = null;
		if (firstPdfView instanceof PDFView) {
			((PDFView)firstPdfView).painterGroupStatus(View.GONE);
			pageNum = ((PDFView)firstPdfView).getCurrentPageNum(this); //取出该页视图的当前页码
		}
		
		View two_pdfview = mMainLayout.getChildAt(1);
		if (two_pdfview instanceof PDFView) {
			// 将此mPdfView封装好引用书EBookBean对象
			((PDFView) two_pdfview).setEBookObj(mReferEbookObj);
			((PDFView) two_pdfview).setNewWindowModuleName(mReferEbookObj);
			((PDFView) two_pdfview).painterGroupStatus(View.GONE);
			((PDFView) two_pdfview).removeControl();
			Object obj = Defines.getParserObject(this, mReferEbookObj, "config.json");
			JSONObject relObj = null;
			if (obj != null && obj instanceof JSONObject) {
				relObj = (JSONObject) obj;
			}
			Object o = Defines.getParserObject(this, DataLoader.getInstance().getEBookObj(), "config.json");
			JSONObject relObj1 = null;
			if (o != null && o instanceof JSONObject) {
				relObj1 = (JSONObject) o;
			}
			// The top bar receives both books' config.json as JSON objects: the main book's first,
			// then the reference book's. Either may be null.
			mDoubleWinTopbarView.setViewStatu(relObj1, relObj);
			// 改变引用书窗口背景
			setBackgroundRes(R.drawable.voiceview_bg);

			// The same path format is used as the key of the reference page cache.
			String key = "HKEPEbook/user/"+((mUserItem != null) ? mUserItem.memberCode + "/" : "")+Defines.getEbookDirs(mCurrentReferEbookcode);
			LogUtil.e(TAG, "key--"+key, ISLOG);
			// Page choice: an entry on the main page naming this code gives its "page". An empty
			// page array falls back to the cached page and returns. No key or no matching entry
			// falls through to the cached page below.
			if (pageNum != null && mDoubleWinObj != null) {
				if (mDoubleWinObj.has(pageNum)) {
					JSONArray pageArray = mDoubleWinObj.optJSONArray(pageNum); //完整引用书列表mDoubleWinObj中拿到页码对应的引用书数组
					if (pageArray == null || pageArray.length() == 0) {
						LogUtil.e(TAG, "pageArray--"+(pageArray == null ? 0 : pageArray.length()), ISLOG);
						if (getReferPageCacheMap().containsKey(key)) {
							((PDFView) two_pdfview).gotoPageForReferBook(getReferPageCacheMap().get(key));
						}
						return;
					}

					for(int i=0; i<pageArray.length(); i++) {
						JSONObject pageObj = pageArray.optJSONObject(i);
						if (pageObj != null && pageObj.has("ebookcode") && pageObj.optString("ebookcode").equalsIgnoreCase(mCurrentReferEbookcode)) {
							try {
								// 跳转到指定页
								LogUtil.e(TAG, "page--"+pageObj.optString("page"), ISLOG);
								((PDFView) two_pdfview).gotoPageForReferBook(pageObj.optString("page"));
							} catch (Exception e) {
							}
							// Only the first matching entry is used, and a failed jump is
							// swallowed.
							return; //只跳一本书的一个页面
						}
					}


				}
			}
			if (getReferPageCacheMap().containsKey(key)) {
				((PDFView) two_pdfview).gotoPageForReferBook(getReferPageCacheMap().get(key));
			}
			

		}
		
	}
	
	/**
	 * 开双屏
	 */
	private void openDoubleWin(final boolean isOpenByPageNum, final JSONObject obj) {
		LogUtil.e(TAG, "openDoubleWin", ISLOG);

		// The 250 ms delay runs behind the progress dialog. The button disabled by the caller is
		// re-enabled whether or not adding succeeds.
		mKaraokePageWordHandler.stopKaraok();
		showCustomDialog();
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				removeCustomDialog();
				findViewById(R.id.group_double_window).setEnabled(true);
				boolean result;
				if (isOpenByPageNum) {
					result = addWinPDFViewbyPageNum(obj);
				} else {
					result = addMoreMUPDFView();
				}
				if (result) {
					try {
						((PDFView) mMainLayout.getChildAt(0)).setOpenFirstPdfviewDoubleWin();
					} catch (Exception e) {
					}
					for (int i=0; i<mMainLayout.getChildCount(); i++) {
						View childView = mMainLayout.getChildAt(i);
						if (childView instanceof PDFView) {
							((PDFView)childView).startDoubleWin(i == 0 ? true : false); //设置双窗开启状态
							((PDFView)childView).refreshPage(); //刷新页面
						}
					}
					mDoubleWinTopbarView.setVisibility(View.VISIBLE);
				}
			}
		}, 250);
	}
	
	public void closeDoubleWin() {
		LogUtil.e(TAG, "closeDoubleWin", ISLOG);
		if (!getIsDoubleWin()) {
			return;
		}
		// Resets all reference state before tearing down the second view, then restores the main
		// view's painter group and re-checks the teacher control state.
		mKaraokePageWordHandler.stopKaraok();
		mReferEbookCodeList.clear();
		mReferEbookCodeList = new ArrayList<String>();
		mReferEbookList = null;
		mReferEbookObj = null;
		mDoubleWinTopbarView.setVisibility(View.GONE);
		// 恢复隐藏的窗口背景
		setBackgroundRes(0);
		View doubleWinPDFView = mMainLayout.getChildAt(1);
		if (doubleWinPDFView != null && doubleWinPDFView instanceof PDFView) {
			((PDFView) doubleWinPDFView).destoryDoubleWin();
		}
		if (mMainLayout.getChildCount() > 1) {
			mMainLayout.removeViewAt(1); //刪掉第二个视图
		}
		View firstPdfView = mMainLayout.getChildAt(0); //第一个视图
		if ((firstPdfView instanceof PDFView)) {
			((PDFView)firstPdfView).painterGroupStatus(View.VISIBLE);
			((PDFView)firstPdfView).checkOrderStatus(); //手动检查一下老师控制状态
			((PDFView)firstPdfView).closeDoubleWin();
		}
		
		adjustLayout();
		
		// Releases the orientation lock set in beforeAddNewWin.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	private void onDoubleWinViewClick(final View v) {
		LogUtil.e(TAG, "onDoubleWinViewClick", ISLOG);
		if (getIsDoubleWin()) { //已经是双屏情况下
			return;
		}

		// Any nonzero order status, such as a teacher running a class, blocks opening.
		if (InteractionControler.getInstance().getOrderStatusCode() != 0) {
			Defines.showMsgDialog(this, R.string.doublewin_classing); //老师在上课
			return;
		}
		
		
		View firstPdfView = mMainLayout.getChildAt(0); //第一个视图
		if ((firstPdfView instanceof PDFView) && v != null) {
			((PDFView)firstPdfView).onReaderBottomClick(v);
		}
		
		// With no page-specific entry, the first downloaded reference book is opened instead. This
		// path does not check FileMsgHandler.
		final JSONObject willOpenReferEbook = getWillOpenReferEbook();
		if (willOpenReferEbook == null) {
			if (isHasReferBook()) {
				// While tape recording, event 7 is sent and the window opens only after the user
				// confirms the page-change dialog.
				if (SharedPreferencesHandler.getIsTapeRecording(this)) {
					EventManager.getInstance().sendMessage(7);
					Defines.showMsgDialogListener(this, R.string.tape_changepage, false, new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							Defines.dissmissCustomAlertDialog(MainActivity.this);
							// Disabling the button stops repeat taps until openDoubleWin's delayed
							// step re-enables it.
							findViewById(R.id.group_double_window).setEnabled(false);
							openDoubleWin(false, null);
						}
					});
				} else {
					findViewById(R.id.group_double_window).setEnabled(false);
					openDoubleWin(false, null);
				}
			} else {
				Defines.showMsgDialog(this, R.string.referbook_notexist_all);
			}
			return;
		}

		if (SharedPreferencesHandler.getIsTapeRecording(MainActivity.this)) {
			EventManager.getInstance().sendMessage(7);
			Defines.showMsgDialogListener(MainActivity.this, R.string.tape_changepage, false, new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
				Defines.dissmissCustomAlertDialog(MainActivity.this);
				findViewById(R.id.group_double_window).setEnabled(false);
				openDoubleWin(true, willOpenReferEbook);
			}
		});
		} else {
			// Without recording, the page-specific book must also be a key in FileMsgHandler's
			// map, compared ignoring case; the recording path skips this check.
			HashMap<String, String> fileMsg = FileMsgHandler.getInstance().getFileMsgMap(MainActivity.this);
			if (fileMsg == null || fileMsg.size() == 0) {
				Defines.showMsgDialog(MainActivity.this, R.string.referbook_notexist_all);
				return;
			}
			boolean isHasRefer = false;
			Iterator<String> it = fileMsg.keySet().iterator();
			while (it.hasNext()) {
				String code = (String) it.next();
				if(code.equalsIgnoreCase(willOpenReferEbook.optString("ebookcode"))) {
					isHasRefer = true;
					break;
				}
			}
		
			if(!isHasRefer) {
				Defines.showMsgDialog(MainActivity.this, R.string.referbook_notexist_all);
			} else {
				findViewById(R.id.group_double_window).setEnabled(false);
				openDoubleWin(true, willOpenReferEbook);
			}
		}
	}

}
