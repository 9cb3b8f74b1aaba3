/*
 * Opens the URL from the intent extra "url" in a WebView that has back, forward and reload
 * controls and a progress bar. When a page opens a new window, for example a sign-in popup,
 * onCreateWindow builds a second WebView (newView) stacked over the first in rl_wv and hands it to
 * WebView through the message's transport. onCloseWindow flushes cookies and removes that view.
 * The lifecycle callbacks forward resume, pause and destroy to both views whenever they exist.
 */
package com.galmevia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.util.AndroidBug5497Workaround;
import com.lorrazo.hkep.R;

public class WebViewGoogleLoginActivity extends Activity {
	/**
	 * newView holds the latest popup window and is replaced each time onCreateWindow runs.
	 */
	WebView webview1, newView;
	ProgressBar progressbar;
	CookieManager mCookieManager;
	WebChromeClient webChromeClient;
	private String TAG = "WebViewGoogleLoginActivity";
	public String url = "";
	public RelativeLayout rl;
	/**
	 * This counter only increases, and it appears only in the log line of onCreateWindow.
	 */
	int countcreatewindow = 0;

	@Override
	protected void onResume() {
		super.onResume();
		if (webview1 != null) {
			webview1.onResume();
		}
		if (newView != null) {
			newView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (webview1 != null) {
			webview1.onPause();
		}
		if (newView != null) {
			newView.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webview1 != null) {
			webview1.destroy();
		}
		if (newView != null) {
			newView.destroy();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview_google_login);
		
		AndroidBug5497Workaround.assistActivity(this);
		
		findViewById(R.id.textview_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.v_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				goBack();
			}
		});
		
		findViewById(R.id.v_front).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				goForward();
			}
		});
		
		findViewById(R.id.v_reload).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				reload();
			}
		});
		
		if(getIntent()!=null){
			url = getIntent().getStringExtra("url");
		}
		
		progressbar = (ProgressBar) findViewById(R.id.pb_web_progress);
		Drawable drawable = getResources().getDrawable(R.drawable.progress_webview);
		progressbar.setProgressDrawable(drawable);
		// The bar starts at 10 so that it shows some progress before the first onProgressChanged
		// callback.
		progressbar.setProgress(10);
		
		webview1 = (WebView) findViewById(R.id.wv1);
		// Only the main view passes true here. Popups are built with false, so a popup cannot open
		// windows of its own.
		initWebView(webview1, true);
		Log.e(TAG, "url----" + url);
		webview1.loadUrl(url);
	}
	
	/**
	 * Reload hides the popup rather than removing it, and reloads only the main view.
	 */
	public void reload(){
		if (newView != null) {
			newView.setVisibility(View.GONE);
		}
		if(webview1!=null){
			webview1.reload();
		}
	}
	
	public void goForward(){
		if(webview1!=null){
			webview1.goForward();
		}
	}
	
	public void goBack(){
		if(webview1!=null){
			webview1.goBack();
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void initWebView(final WebView webview, boolean isSupportMulti) {
		// Remote debugging is enabled only in debuggable builds on API 19 and above.
		if ((Build.VERSION.SDK_INT >= 19) && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			webview.setWebContentsDebuggingEnabled(true);
		}
		webview.getSettings().setJavaScriptEnabled(true);
		// A desktop Chrome user-agent string is sent in place of the WebView default.
		webview.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.129 Safari/537.36");
		webview.getSettings().setSupportMultipleWindows(isSupportMulti);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setDatabaseEnabled(true);// 数据库
		webview.getSettings().setGeolocationEnabled(true);// 定位
		webview.getSettings().setAllowFileAccess(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setLoadWithOverviewMode(true);// 是否自适应缩放

		webview.getSettings().setAppCacheEnabled(true);
		webview.getSettings().setDefaultTextEncodingName("UTF-8");// 字符编码
		// Cookie setup sits in a try block so that a failure only logs and the page still loads.
		// Third-party cookies are accepted for this view in particular.
		try {
			mCookieManager = CookieManager.getInstance();
			mCookieManager.setAcceptCookie(true);
			mCookieManager.setAcceptThirdPartyCookies(webview, true);
		} catch (Exception e) {
			Log.e("Google Login", "Clear cookie failed");
		}
		webview.setWebChromeClient(webChromeClient = new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar hides at 100, and any later progress below 100 makes it visible again.
				if (newProgress == 100) {
					progressbar.setVisibility(View.GONE);
				} else {
					if (progressbar.getVisibility() == View.GONE) {
						progressbar.setVisibility(View.VISIBLE);
					}
					progressbar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				Log.e(TAG, "onCreateWindow ::resultMsg--  countcreatewindow---" + ++countcreatewindow + "----" + resultMsg.toString());
				newView = new WebView(WebViewGoogleLoginActivity.this);

				rl = (RelativeLayout) findViewById(R.id.rl_wv);
				rl.addView(newView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

				initWebView(newView, false);
				newView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.129 Safari/537.36");
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newView);
				resultMsg.sendToTarget();

				return true;
			}

			@Override
			public void onCloseWindow(WebView window) {
				// The cookie flush before the view is removed keeps the cookies set in the popup
				// available to the main view.
				newView.setVisibility(View.GONE);
				Log.e(TAG, "webview--onCloseWindow ::");
				CookieManager.getInstance().flush();
				rl.removeView(newView);
			}
		});

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.e(TAG, "onPageFinished, url = " + url);

				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				Log.e(TAG, "onReceivedError, url = " + error.toString());

				super.onReceivedError(view, request, error);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e(TAG, "shouldOverrideUrlLoading--url--" + url);

				view.loadUrl(url);
				return true;
			}

		});
	}

	class Handler {
		@JavascriptInterface
		public void show(String data) {
			Log.d("Google Login", "handler, show, data = " + data);
			System.out.println("data = " + data);
		}
	}
}
