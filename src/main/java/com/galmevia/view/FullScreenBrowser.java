/*
 * Shows a URL or local file full screen in a UrlLayout below an inflated top bar that has close,
 * back and forward buttons. onCreate reads the url, needTitle and isOpenCps extras, adjusts
 * missing local paths, and applies query flags in the URL that hide the bar or lock the screen to
 * landscape. finish is intercepted: while the CPS flag is set, it asks DataLoader for the activity
 * status, and taskFinished either shows an exit message or clears the flag and calls finish again,
 * which then really closes. The lifecycle methods pause, resume and destroy the shared WebView and
 * keep the video position across a pause.
 */
package com.galmevia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.model.DataLoader;
import com.model.Defines;
import com.model.TaskType;
import com.util.AppUtil;
import com.util.Utils;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.base.BaseActivity;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.response.EbookGetActiviyStatus;
import com.lorrazo.hkep.home.LoadingUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * 打开网页
 */
public class FullScreenBrowser extends BaseActivity {

	private UrlLayout layout = null;
	private boolean mIsNewWeb = false;

	private LinearLayout mainLayout = null;

	private RelativeLayout mTopBarLayout;
	private boolean mIsNeedTitle = true;


	String url = null;
	String teacherCpsUrl = null;
	boolean mIsFirstLoad = true;
	boolean mIsOpenCps = false;
	public String TAG="FullScreenBrowser";

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		Intent intent = getIntent();
		if (null != intent) {
			url = intent.getStringExtra("url");
			// A non-empty url that neither starts with http nor contains html is treated as a
			// local file path.
			if (!TextUtils.isEmpty(url) && !url.endsWith("html")
					&& !url.startsWith("http") && !url.contains("html")) {
				Log.e(TAG, "url::" + url);
				// Local file missing: fall back to the language-specific variant (name_<language>.ext)
				if (!new File(url).exists() && url.contains(".")) {
					String language = intent.getStringExtra("language");
					// The split is at the last dot, so the suffix goes right before the extension;
					// for example, /sdcard/book/intro.mp4 with language en becomes
					// /sdcard/book/intro_en.mp4.
					int index = url.lastIndexOf(".");
					String orignUrl = url;
					url = orignUrl.substring(0, index) + "_"
							+ language + "."
							+ orignUrl.substring(index + 1, orignUrl.length());
				}

			}
			mIsNeedTitle = intent.getBooleanExtra("needTitle", true);
			mIsOpenCps = intent.getBooleanExtra("isOpenCps", false);
		}

		mTopBarLayout = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.web_topbar_layout, null);

		View vClose = mTopBarLayout
				.findViewById(R.id.back_textview);
		vClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// These fields are declared further down; for local paths both buttons are hidden but
		// still keep their listeners.
		vGoB = (ImageView) mTopBarLayout.findViewById(R.id.iv_backup);
		vGoF = (ImageView) mTopBarLayout.findViewById(R.id.iv_go_forward);
		if(!TextUtils.isEmpty(url) && !url.startsWith("http")){
			vGoB.setVisibility(android.view.View.INVISIBLE);
			vGoF.setVisibility(android.view.View.INVISIBLE);
		}
			vGoB.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// mWebView is only assigned later in onCreate, so each click checks it before
					// moving through the history.
					if (null != mWebView)
						mWebView.goBack();
				}
			});
			vGoF.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (null != mWebView)
						mWebView.goForward();//返回下一页 
				}
			});
		mainLayout = new LinearLayout(this);
		this.setContentView(mainLayout);
		mainLayout.setBackgroundColor(Color.WHITE);

		mainLayout.setOrientation(LinearLayout.VERTICAL);

		// The top bar is given a fixed height of 55dp, converted to pixels for this screen.
		mainLayout.addView(mTopBarLayout,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dipToPixels(FullScreenBrowser.this, 55)));

		{
			layout = new UrlLayout(this);
			layout.setIntent(getIntent());
			layout.setIsFull(true);	
			layout.setUrl(url);
			layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT));
			// Both callbacks refresh the back and forward icons; returning false lets the WebView
			// load the clicked URL itself.
			layout.setWebViewListener(new UrlLayout.WebViewListener() {
				
				@Override
				public void onPageFinished(WebView view, String url) {
					
				}
				
				@Override
				public void onProgressFinished(WebView view) {
					updateWebBtn(view);
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.e(TAG, view.canGoBack()+"--shouldOverrideUrlLoading--"+url);
					updateWebBtn(view);
					return false;
				}
			});
			// The same WebView instance is used by the navigation buttons, the lifecycle methods
			// and onDestroy.
			mWebView = layout.getWebView();
			mainLayout.addView(layout,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT));
		}
		if (null != url && mIsNeedTitle && url.contains("/")) {
			String title = url.substring(url.lastIndexOf("/") + 1);
			if (title.contains(".")) {
			}
		}
		// 判断是否需要隐藏TopBar
		if (!Utils.isTextEmpty(url)
				&& (url.contains("autoHideBar=1") || url
						.contains("autohidebar=1"))) {
			// Either spelling of autoHideBar=1 anywhere in the URL hides the bar; GONE also frees
			// its 55dp for the page.
			mTopBarLayout.setVisibility(View.GONE);

		} else {
			mTopBarLayout.setVisibility(View.VISIBLE);
		}

		if (null != mWebView && !Utils.isTextEmpty(url)
				&& url.contains("lock=1")) {
			// lock=1 replaces the free sensor orientation set at the start with sensor landscape
			// only.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		}

	}

	private ImageView vGoB, vGoF;

	public void updateWebBtn(WebView view) {
		// Each icon switches to its highlighted drawable only while the WebView history allows
		// that direction.
		vGoB.setImageResource(view.canGoBack() ? R.drawable.page_back_on : R.drawable.page_back);
		vGoF.setImageResource(view.canGoForward() ?  R.drawable.page_next_on : R.drawable.page_next);
	}
	/**
	 * Calls a public no-argument WebView method by name through reflection; any failure, such as
	 * the method not existing, is ignored.
	 */
	private void callHiddenWebViewMethod(String name) {
		if (mWebView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(mWebView);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 显示错误消息对话框
	 * 
	 * @param errorMsg
	 *            错误信息
	 */
	private void showMsgDialog(String errorMsg) {
		// The shared loading dialog is removed first; an empty or null message returns without a
		// dialog, leaving the activity open.
		LoadingUtil.getInstance().removeCustomDialog();
		if (errorMsg == null || errorMsg.length() == 0) {
			return;
		}
		Defines.showMsgDialogListener(FullScreenBrowser.this, errorMsg, true, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Defines.dissmissCustomAlertDialog(FullScreenBrowser.this);
				// The flag is cleared before finish so the next call takes the normal close path
				// instead of querying the status again.
				mIsOpenCps = false;
				finish();
				LoadingUtil.getInstance().removeCustomDialog();

			}
		});

	}
	/**
	 * Created lazily on first use and reused after that.
	 */
	ProgressDialog mProgressDialog;

	protected void showCustomDialog() {

		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}

		try {
			// The layout is set only after show; any failure while showing or setting it is
			// ignored.
			mProgressDialog.show();
			mProgressDialog.setContentView(R.layout.loading_custom);
		} catch (Exception e) {
		}
	}

	protected void removeCustomDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}

	}
	
	@Override
	public void finish() {
		Log.e(TAG, "finish");
		// The static link is used once: it turns on the CPS flag and is cleared, so later finish
		// calls are not triggered by it again.
		if (!Utils.isTextEmpty(CustomPluginWebView.webAppLink)) {
			mIsOpenCps = true;
			teacherCpsUrl = CustomPluginWebView.webAppLink;
			CustomPluginWebView.webAppLink = null;

		}
		// On this path the activity stays open until taskFinished handles the status response.
		if (mIsOpenCps) {
			Log.e(TAG, "mIsOpenCps");
			showCustomDialog();
			HashMap<String, Object> params = new HashMap<String, Object>();
			// Teacher members report the link taken from CustomPluginWebView, and everyone else
			// reports the page URL.
			if (DataLoader.getInstance().isMemberTeacher()) {
				params.put("activityurl", teacherCpsUrl);
			} else {
				params.put("activityurl", url);
			}
			params.put("access_token", HKEPEbookApp.token);
			DataLoader
					.getInstance()
					.startTaskForResult(
							TaskType.TaskOrMethod_EbookGetactivitystatus,
							EbookGetActiviyStatus.url, EbookGetActiviyStatus.class,
							params, FullScreenBrowser.this);
		} else {
			// When a video is present, the caller gets back the url and the current playback
			// position in milliseconds, with RESULT_CANCELED.
			if (layout != null && layout.getVideoView() != null) {
				Intent i = new Intent();
				i.putExtra("url", url);
				i.putExtra("seek", ((VideoView) layout.getVideoView()).getCurrentPosition());
				setResult(Activity.RESULT_CANCELED, i);
			}
			
			super.finish();
			// No enter animation; this activity slides out to the bottom.
			overridePendingTransition(0, R.anim.silde_bottom_out);
		}
	}

	/**
	 * Video position saved in onPause and restored in onResume; 0 means there is nothing to
	 * restore.
	 */
	int mSeek;
	
	@SuppressLint("NewApi") @Override
	protected void onPause() {
			super.onPause();
		if (mWebView != null) {
			// Below API 11, pauseTimers is used together with the reflective onPause. When
			// finishing, a blank page is loaded and the content view is replaced.
			if (Utils.getAndroidSDKVersion() < 11) {
				mWebView.pauseTimers();
				if (isFinishing()) {
					mWebView.loadUrl("about:blank");
					setContentView(new FrameLayout(this));
				}
				callHiddenWebViewMethod("onPause");
			} else {
				mWebView.onPause();
			}
		}
		if (layout != null && layout.getVideoView() != null) {
			mSeek = ((VideoView) layout.getVideoView()).getCurrentPosition();
		}
	}
	
	@SuppressLint("NewApi") @Override
	protected void onResume() {
		super.onResume();
		if (mWebView != null) {
			if (Utils.getAndroidSDKVersion() < 11) {
				mWebView.resumeTimers();
				callHiddenWebViewMethod("onResume");
			} else {
				mWebView.onResume();
			}
		}
		
		// The video is started, then moved to the saved position.
		if (mSeek != 0 && layout != null && layout.getVideoView() != null) {
			((VideoView) layout.getVideoView()).start();
			((VideoView) layout.getVideoView()).seekTo(mSeek);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			if (layout != null) {
				// The WebView is detached from each possible parent before destroy.
				layout.removeView(mWebView);
			}
			if (mainLayout != null) {
				mainLayout.removeView(mWebView);
			}
			mWebView.removeAllViews();
			mWebView.destroy();
		}
	}

	@Override
	public boolean taskFinished(TaskType task, BaseResponse result) {

		// The loading dialog is removed for every task result, before the switch.
		removeCustomDialog();
		switch (task) {
		
		case TaskOrMethod_EbookGetactivitystatus: {
			Log.e(TAG, "TaskOrMethod_EbookGetactivitystatus"+AppUtil.encodeToJson(result));
			EbookGetActiviyStatus resp = (EbookGetActiviyStatus) AppUtil
					.jsonObjtoBean(result.data, EbookGetActiviyStatus.class);
			try {

				String status = resp.status;
				// Status 0 shows the exit message, and that dialog's button finishes the activity;
				// break skips the finish below. Any other status, or an exception while reading
				// it, clears the flag and closes at once.
				if ("0".equals(status)) {
					showMsgDialog(getString(R.string.message_exit_cps));
					break;
				}

			} catch (Exception e) {
			}
			mIsOpenCps=false;
			finish();
		}
			break;
		default:
			break;
		}
		return true;

	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Requests 10003 and 10004 return file chooser results; unless mIsNewWeb is set, UrlLayout
		// handles them itself.
		if (10004 == requestCode || 10003 == requestCode) {
			if (!mIsNewWeb && layout != null) {
				layout.onActivityResult(requestCode, resultCode, data);
				return;
			}
			// The array callback takes precedence over the single-Uri one, and each is nulled
			// after answering so the page is answered only once.
			if (mUploadMessage == null && mUploadMessageList == null) {
				return;
			}
			try {
				// A cancelled chooser still answers with null so the page's pending file request
				// completes.
				if (resultCode != RESULT_OK) {
					if (mUploadMessageList != null) {
						mUploadMessageList.onReceiveValue(null);
						mUploadMessageList = null;

					} else {
						mUploadMessage.onReceiveValue(null);
						mUploadMessage = null;
					}
					return;
				}

				Uri result = (data == null || resultCode != RESULT_OK) ? null : data
						.getData();
				if (mUploadMessageList != null) {
					if (result == null) {
						mUploadMessageList.onReceiveValue(null);
						mUploadMessageList = null;

					} else {
						// The array form wraps the single picked Uri in an array of one.
						Uri[] resultArr = new Uri[1];
						resultArr[0] = result;
						mUploadMessageList.onReceiveValue(resultArr);
						mUploadMessageList = null;
					}
				} else {
					mUploadMessage.onReceiveValue(result);
					mUploadMessage = null;
				}
			} catch (Exception e) {
				// Any exception still answers the pending callback with null.
				if (mUploadMessageList != null) {
					mUploadMessageList.onReceiveValue(null);
					mUploadMessageList = null;

				} else {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}
			}

		}

	}
	
	LinearLayout.LayoutParams mLP;
	View mProgress;
	/**
	 * mUploadMessage receives a single Uri, and mUploadMessageList receives an array of Uris.
	 */
	ValueCallback mUploadMessage;
	ValueCallback<Uri[]> mUploadMessageList;
	private WebView mWebView;

}
