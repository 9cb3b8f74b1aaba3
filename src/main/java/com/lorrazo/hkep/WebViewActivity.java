/*
 * Loads one URL, given as the "url" extra, into a CustomPluginWebView, with a top bar that shows
 * an optional "title" extra. onCreate reads the extras, applies flags found in the URL text, ties
 * a progress bar to load progress, and routes link clicks to an external app, to the plugin view
 * or to default handling. Image and mp3 paths are wrapped in generated HTML, and anything else is
 * loaded directly. Pause, resume and destroy are forwarded to the same WebView, through reflection
 * below SDK 11.
 */
package com.lorrazo.hkep;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Method;

import com.model.Defines;
import com.galmevia.view.CustomPluginWebView;
import com.util.SSLUtil;
import com.util.Utils;

public class WebViewActivity extends Activity {

    public String TAG = "WebViewActivity";
    private LinearLayout mLayout;
    private CustomPluginWebView mCustomPluginWebView;
    ProgressBar progressbar;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.activity_webview, null);
        setContentView(mLayout);

        mLayout.findViewById(R.id.textview_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        progressbar = (ProgressBar) findViewById(R.id.pb_web_progress);
        Drawable drawable = getResources().getDrawable(R.drawable.progress_webview);
        progressbar.setProgressDrawable(drawable);
        progressbar.setProgress(10);

        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");

        // A title containing a dot loses everything from its last dot onward, so "notes.v2.pdf" is
        // shown as "notes.v2". A title without a dot is shown as is, and an empty or missing title
        // leaves the layout's text untouched.
        if (!Utils.isTextEmpty(title)) {
            if (title.contains(".")) {
                ((TextView) mLayout.findViewById(R.id.textview_title)).setText(title
                        .substring(0, title.lastIndexOf(".")));
            } else {
                ((TextView) mLayout.findViewById(R.id.textview_title)).setText(title);
            }
        }

        // Flags are plain substring matches anywhere in the URL text. With "autoHideBar=1" the top
        // bar is hidden, otherwise it is made visible.
        if (!Utils.isTextEmpty(url) && url.contains("autoHideBar=1")) {
            mLayout.findViewById(R.id.group_topbar).setVisibility(View.GONE);
        } else {
            mLayout.findViewById(R.id.group_topbar).setVisibility(View.VISIBLE);
        }

        // Sensor orientation is set first and then replaced by sensor landscape when "lock=1"
        // appears, because the later call wins.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        if (!Utils.isTextEmpty(url) && url.contains("lock=1")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        mCustomPluginWebView = new CustomPluginWebView(this, url, false);
        mCustomPluginWebView.closeZoom();
        mLayout.addView(mCustomPluginWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        mCustomPluginWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden. A later load reporting lower progress makes it visible
                // again before the value is updated.
                if (newProgress == 100) {
                    //加载完毕
                    progressbar.setVisibility(View.GONE);
                } else {
                    //加载中
                    if (progressbar.getVisibility() == View.GONE) {
                        progressbar.setVisibility(View.VISIBLE);
                    }
                    progressbar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        mCustomPluginWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith("intent://arvr")){
                    Uri uri = Uri.parse(url.replace("intent","https"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent); // 启动浏览器
                   return true;
                }
                // Order matters here. A URL containing both "cps" and "user_info" gets default
                // handling even if Defines.isOffice would accept it. Other "cps" URLs and office
                // URLs go to the plugin view's overrideUrlLoading, whose result is returned
                // unchanged.
                if (url.contains("cps")) {
                    if(url.contains("user_info")){
                        return super.shouldOverrideUrlLoading(view, url);
                    }else{
                        return mCustomPluginWebView.overrideUrlLoading(view, url);
                    }
                } else if (Defines.isOffice(url)) {
                    return mCustomPluginWebView.overrideUrlLoading(view, url);
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The certificate error decision is left wholly to SSLUtil, with this activity as
                // context. The handler is passed through without being called here.
                SSLUtil.onReceivedSslErrorUserChoose(WebViewActivity.this, view, handler, error);
            }

        });

        // A missing extra becomes "", which matches none of the extensions below and so ends in
        // loadUrl("").
        if (url == null) {
            url = "";
        }
        // The test is case-insensitive and only looks at the end of the string, so "IMG.PNG"
        // matches but "a.png?x=1" does not.
        if (url.toLowerCase().endsWith(".gif") || url.toLowerCase().endsWith(".jpg")
                || url.toLowerCase().endsWith(".jpeg") || url.toLowerCase().endsWith(".png")) {
            // WebView自适应手机界面大小
            WebSettings webSettings = mCustomPluginWebView.getSettings();
            webSettings.setBuiltInZoomControls(true);
            webSettings.setUseWideViewPort(true);
            String data = "<HTML><Div align=\"center\" margin=\"0px\"><img src=\"file:///" + TextUtils.htmlEncode(url)
                    + "\" margin=\"0px\"/></Div>";
            Log.e(TAG, data);
            mCustomPluginWebView.loadDataWithBaseURL(url, data, "text/html", "utf-8", null);
        } else if (url.toLowerCase().endsWith(".mp3")) {
            String data = "<HTML><Div align=\"center\" margin=\"0px\">" +
                    "<audio autoplay controls id='video1' width='100%' poster='images/top_icon.png' webkitEnterFullscreen poster preload='true' >" +
                    "  <source src=\"file:///" + TextUtils.htmlEncode(url) + "\"> " +
                    "Your browser does not support the audio element." +
                    "</audio></Div>";
            Log.e(TAG, data);
            mCustomPluginWebView.loadDataWithBaseURL(url, data, "text/html", "utf-8", null);
        } else {
            mCustomPluginWebView.loadUrl(url);
        }

    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it on the view. Any
     * failure, including a missing method, is swallowed, which makes the call a no-op.
     */
    private void callHiddenWebViewMethod(String name) {
        if (mCustomPluginWebView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(mCustomPluginWebView);
            } catch (Exception e) {
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        super.onPause();

        if (mCustomPluginWebView != null) {
            // WebView.onPause only exists from API 11, so older versions pause timers for every
            // WebView in the process and then call it through reflection. A finishing activity
            // first loads about:blank and swaps its content for an empty FrameLayout.
            if (Utils.getAndroidSDKVersion() < 11) {
                mCustomPluginWebView.pauseTimers();
                if (isFinishing()) {
                    mCustomPluginWebView.loadUrl("about:blank");
                    setContentView(new FrameLayout(this));
                }
                callHiddenWebViewMethod("onPause");
            } else {
                mCustomPluginWebView.onPause();
            }
        }

    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();

        if (mCustomPluginWebView != null) {
            if (Utils.getAndroidSDKVersion() < 11) {
                mCustomPluginWebView.resumeTimers();
                callHiddenWebViewMethod("onResume");
            } else {
                mCustomPluginWebView.onResume();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCustomPluginWebView != null) {
            // The view is detached from mLayout before destroy(), since a WebView is expected to
            // be out of the view tree when destroyed.
            if (mLayout != null) {
                mLayout.removeView(mCustomPluginWebView);
            }
            mCustomPluginWebView.removeAllViews();
            mCustomPluginWebView.destroy();
        }
    }
}
