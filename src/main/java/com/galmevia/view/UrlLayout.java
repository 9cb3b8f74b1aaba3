/*
 * Shows one piece of embedded media inside a FrameLayout, and setUrl chooses the child view from
 * the lower-cased resource path. Still images become a background or a zoomable WebView, GIFs are
 * drawn frame by frame by an inner ImageView, MP4 files play in a video view, and any other path
 * opens in a configured web view with a thin progress bar on top. Other setters add a map, an
 * image slideshow, a rotating image or a scrolling text block instead. Flags such as full-screen
 * mode must be set before setUrl, because setUrl and the GIF view read them while building
 * children. Web file uploads start in showOptions and finish in onActivityResult, which the
 * hosting Activity must forward here.
 */
package com.galmevia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.artifex.mupdfdemo.LinkInfo;
import com.lorrarix.CacheHandler;
import com.lorrarix.VoiceManager;
import com.priledor.GDMapView;
import com.model.DataLoader;
import com.model.Defines;
import com.util.AppUtil;
import com.util.ImageRotateUtil;
import com.util.SSLUtil;
import com.util.Utils;
import com.util.widget.GuidePager;
import com.lorrazo.hkep.MainActivity;
import com.lorrazo.hkep.PDFView;
import com.lorrazo.hkep.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class UrlLayout extends FrameLayout {

    /**
     * Intent that showOptions launches when the user picks the second or a later dialog item. The
     * file chooser callbacks set it just before showing the dialog.
     */
    Intent mSourceIntent;
    /**
     * Pending single-file upload callback from the older WebView chooser entry point. It is
     * answered with a Uri or null, then set back to null so the page is never answered twice.
     */
    ValueCallback<Uri> mUploadMessage;
    /**
     * Pending multi-file upload callback from onShowFileChooser. It follows the same
     * answer-then-clear rule as mUploadMessage.
     */
    ValueCallback<Uri[]> mUploadMessageList;
    String TAG = "UrlLayout";
    private WebView newWebView;
    /**
     * Absolute path of the JPEG the camera is asked to write. showOptions sets it, and
     * onActivityResult reads it for request code 10003.
     */
    String mCameraPath;
    private ProgressBar progressBar;
    /**
     * Path or URL most recently given to setUrl. The web and video branches rewrite it in place,
     * so getUrl returns the final loaded form.
     */
    private String mResource;
    /**
     * Decoded GIF that CustomGifView draws. It lives on the outer class, so each new GIF view
     * replaces the previous one.
     */
    private Movie mMovie;
    /**
     * Uptime in milliseconds of the first GIF frame drawn. A value of 0 means no frame has been
     * drawn yet. It is never reset, so a later GIF continues on the same timeline.
     */
    private long mMovieStart;
    /**
     * Video child that is kept across setUrl calls for MP4 paths. Those calls skip removeAllViews,
     * so the same instance is reused and only re-added when it has no parent.
     */
    private View mVideoView;
    private GuidePager mGuidePager;
    RotateImageView mRotateImageView;
    ScrollView mScrollView;
    TextView mTextView;
    private WebView mWebView;
    private Intent mIntent;
    PDFZoomView mPDFZoomView;
    LinkInfo mLink;
    private Context mContext;
    WebViewListener webViewListener;
    /**
     * The map is added only when neither coordinate is -1, so -1 acts as "not set".
     */
    private double mMapLatitude = -1;
    private double mMapLongitude = -1;
    /**
     * Full-screen mode. It selects a WebView over a background for images, a screen-sized GIF
     * view, and VideoView with media controls over CustomVideoView.
     */
    private boolean mIsFull = false;
    private boolean mIsScaleWebView = true;
    private boolean mWebViewZoomable = true;
    float mSourceScale = 0;
    boolean mIsNeedDoubleLp = false;

    /**
     * Builds an empty layout; content appears only once setUrl, setMapLL, setSlides,
     * setRotateImageView or setTextView is called.
     */
    public UrlLayout(Context context) {
        super(context);
        mContext = context;
    }


    public void setWebViewListener(WebViewListener webViewListener) {
        this.webViewListener = webViewListener;
    }

    /**
     * Full screen also turns web view scaling off. Call setIsScaleWebView after this method to
     * override that.
     */
    public void setIsFull(boolean full) {
        this.mIsFull = full;
        mIsScaleWebView = !full;
    }

    public void setIsScaleWebView(boolean isScaleWebView) {
        this.mIsScaleWebView = isScaleWebView;
    }

    public void setWebViewZoomable(boolean zoomable) {
        this.mWebViewZoomable = zoomable;
    }

    public void setIsNeedDoubleLp(boolean is) {
        this.mIsNeedDoubleLp = is;
    }

    public boolean getIsNeedDoubleLp() {
        return mIsNeedDoubleLp;
    }

    public void setIntent(Intent intent) {
        mIntent = intent;
    }

    public String getUrl() {
        return mResource;
    }

    public void setSourceScale(float scale) {
        mSourceScale = scale;
    }

    public void setLinkInfo(LinkInfo link) {
        this.mLink = link;
    }

    public LinkInfo getLinkInfo() {
        return this.mLink;
    }

    public void setPDFZoomView(PDFZoomView pdfZoomView) {
        mPDFZoomView = pdfZoomView;
    }

    /**
     * Stores the coordinates and, when both are set, adds a full-size map centred on them. The
     * context must be a MainActivity, whose saved instance state is handed to the map.
     * mPDFZoomView must be set through setPDFZoomView before the first touch, because ACTION_DOWN
     * uses it without a check.
     */
    public void setMapLL(double latitude, double longitude) {
        mMapLatitude = latitude;
        mMapLongitude = longitude;

        if (mMapLatitude != -1 && mMapLongitude != -1) {
            GDMapView mapView = new GDMapView(mContext) {
                @Override
                public boolean onInterceptTouchEvent(MotionEvent ev) {
                    // A finger down on the map tells the PDF zoom view to ignore events so a drag
                    // pans the map. Up or cancel hands events back to it.
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mPDFZoomView.setIsIgnoreEvent(true);
                            return super.onInterceptTouchEvent(ev);
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            if (mPDFZoomView instanceof PDFZoomView) {
                                mPDFZoomView.setIsIgnoreEvent(false);
                            }
                            break;
                    }
                    return super.onInterceptTouchEvent(ev);
                }
            };
            mapView.initMapView(mContext, ((MainActivity) mContext).getSavedInstanceState());
            mapView.setPosition(mMapLatitude, mMapLongitude);
            this.addView(mapView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Replaces this layout's content with a view suited to the path's extension, then adds a
     * hidden progress bar on top. The extension test uses the raw path with any "|..." markers
     * still attached, so "a.png|u=1" ends in "|u=1" and falls through to the web branch.
     */
    public void setUrl(String url) {
        mResource = url;

        final String dd = mResource.toLowerCase();
        // MP4 paths keep the existing children so the reused video view can stay attached. Every
        // other kind starts from an empty layout.
        if (!dd.toLowerCase().endsWith(".mp4")) {
            removeAllViews();
        }
        if (dd.endsWith(".png") ||
                dd.endsWith(".jpg") ||
                dd.endsWith(".jpeg") ||
                dd.endsWith(".bmp")) {
            if (mIsFull == true) {
                mWebView = new WebView(mContext);
                //获得设置对象
                WebSettings settings = mWebView.getSettings();
                settings.setJavaScriptEnabled(true);//开启JavaScript支持
                // 设置支持缩放
                settings.setSupportZoom(true);
                mWebView.loadUrl("file:///" + mResource);
                mWebView.setBackgroundColor(0);

                settings.setUseWideViewPort(true);

                // 设置出现缩放工具
                mWebView.getSettings().setBuiltInZoomControls(true);
                settings.setLoadWithOverviewMode(true);//缩放至屏幕的大小

                mWebView.setVerticalScrollBarEnabled(false);//垂直不显示
                mWebView.setHorizontalScrollBarEnabled(false);//水平不显示

                settings.setDomStorageEnabled(true);
                // Software layer rendering is set for this image WebView, as it is for the GIF
                // view.
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                addView(mWebView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                // When not full screen, the decoded image is drawn as this layout's background and
                // no child is added.
                setBackgroundDrawable(Drawable.createFromPath(mResource));
            }
        } else if (dd.endsWith(".gif")) {
            setBackgroundColor(0x00000000);
            View gifView = new CustomGifView(mContext);
            // Outside full screen the GIF view fills the layout and is centred. In full screen it
            // keeps the screen-sized layout params its constructor set.
            if (mIsFull == false) {
                addView(gifView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            } else {
                addView(gifView);
            }
        } else if (dd.toLowerCase().endsWith(".mp4")) {
            // The video view is created only once, and its type depends on mIsFull at that moment.
            // Changing mIsFull later does not swap the type, even though the playback code below
            // casts by the current flag.
            if (mVideoView == null) {
                if (mIsFull == true) {
                    mVideoView = new VideoView(mContext);
                    mVideoView.setBackgroundColor(0x00000000);
                    MediaController mc = new MediaController(mContext);
                    ((VideoView) mVideoView).setMediaController(mc);
                } else {
                    mVideoView = new CustomVideoView(mContext);
                    ((CustomVideoView) mVideoView).setListener(new CustomVideoView.Listener() {
                        @Override
                        public void onCompletion() {
                            // When a non-full-screen video finishes, the whole layout is hidden.
                            setVisibility(View.GONE);
                        }
                    });
                }
            }
            if (mVideoView.getParent() == null) {
                addView(mVideoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            }
            //视频语言设置
            Object obj = Defines.getParserObject(mContext, DataLoader.getInstance().getEBookObj(), "config.json");
            if (obj instanceof JSONObject) {
                try {
                    PDFView pdfView = getPDFView();
                    String openBookLanguage = pdfView.getCurrentLanguage();//已经打开的书籍的语言
                    JSONObject conf = ((JSONObject) obj).optJSONObject("config");
                    String language = conf.optString("language");
                    if (language.contains(openBookLanguage)) {
                        mResource = Utils.getPlayPathLanguage(url, openBookLanguage);
                    }
                }catch (Exception e){System.out.println("===456==== " + e);}
            }
            //视频语言设置End;
            if (mIsFull == true) {
                ((VideoView) mVideoView).setVideoPath(mResource);
                ((VideoView) mVideoView).start();
                // The starting position comes from the intent's "seek" extra in milliseconds, and
                // defaults to 0.
                if (mIntent != null) {
                    ((VideoView) mVideoView).seekTo(mIntent.getIntExtra("seek", 0));
                }
                // Any voice playback from VoiceManager is stopped so it does not overlap the video
                // soundtrack.
                VoiceManager.getInstant().playStop();
            } else {
                ((CustomVideoView) mVideoView).setVideoPath(mResource, 0, true);
                VoiceManager.getInstant().playStop();
            }
            if (dd.toLowerCase().endsWith(".mp4")) {
                setBackgroundColor(0x00000000);
            }
        } else {
            Log.e(TAG, "mResource ::" + mResource);

            // 试用账号无权查看该内容
            final boolean demoAccountsNoRights = DataLoader.getInstance().checkDemoAccountOutRights(mContext, mResource);
            if (demoAccountsNoRights) {
                return;
            }

            // The "|isDictionary=1" and "|off_hide=1" markers are only flags inside the resource
            // string, so they are removed before loading.
            if (mResource.contains("|isDictionary=1")) {
                mResource = mResource.replaceAll("\\|isDictionary=1", "");
            }

            if (mResource.contains("|off_hide=1")) {
                mResource = mResource.replaceAll("\\|off_hide=1", "");
            }

            // A "|u=1" marker asks for a repeat-login check. When the check returns true, nothing
            // is loaded. Otherwise the marker is removed.
            if (mResource.contains("|u=1")) {
                final boolean repeatLoginResult = DataLoader.getInstance().urlRestrictByRepeatLogin(mContext, mResource, true);
                if (repeatLoginResult) {
                    return;
                }
                mResource = mResource.replaceAll("\\|u=1", "");
            }
            boolean isHTTP = dd.startsWith("http");
            if (isHTTP) {
                mResource = AppUtil.urlAddToken(mResource);
            } else {
                mResource = "file:///" + mResource;
                if (!mResource.startsWith("file:///android_asset/pdfjs/index.html?")) {
                    mResource = AppUtil.urlAddMemberInfo(mContext, mResource);
                }
            }
            {
                Log.e(TAG, "CustomPluginWebView");
                // The plugin web view is built with the final URL and the scale flag. The URL is
                // loaded again below, after the clients are attached.
                mWebView = new CustomPluginWebView(mContext, mResource, mIsScaleWebView);
                mWebView.reload();
                // An initial scale of 100 means 100 percent.
                mWebView.setInitialScale(100);
                ((CustomPluginWebView) mWebView).setZoomable(mWebViewZoomable);
                // The failure panel's button hides the panel and reloads the main web view. The
                // panel is added after the web view so it stacks above it, and starts hidden.
                final View vFail = ViewGroup.inflate(mContext, R.layout.webview_fail, null);
                vFail.findViewById(R.id.btn_logo).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vFail.setVisibility(View.GONE);
                        mWebView.reload();
                    }
                });
                // A second plugin web view with no URL, the app name as its user agent, and
                // permission for scripts to open windows. It is given its own client but is not
                // added to this layout here.
                newWebView = new CustomPluginWebView(mContext, "", false);
                newWebView.getSettings().setUserAgentString(mContext.getString(R.string.app_name));
                //允许js打开新窗口
                newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        Log.e(TAG, "newWebView--onPageFinished ::" + url);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Log.e(TAG, "onReceivedError ::" + errorCode);
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // SSL errors are passed to SSLUtil together with the handler, and that
                        // helper decides whether to proceed or cancel.
                        SSLUtil.onReceivedSslErrorUserChoose(mContext,view,handler,error);
                    }
                });
                mWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        Log.e(TAG, "onReceivedError ::");
                        SSLUtil.onReceivedSslErrorUserChoose(mContext,view,handler,error);
                    }

                    // A finished load hides the progress bar and forwards the event to the
                    // listener. The null check covers the case where the bar does not exist yet.
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        Log.e(TAG, "onPageFinished ::" + url);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (webViewListener != null)
                            webViewListener.onPageFinished(view, url);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Log.e(TAG, "onReceivedError ::" + errorCode);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.e(TAG, "shouldOverrideUrlLoading ::" + url);
                        if (webViewListener != null) {
                            webViewListener.shouldOverrideUrlLoading(view, url);
                        }
                        if (progressBar != null) {
                            progressBar.setVisibility(GONE);
                        }
                        if (url.startsWith("intent://arvr")) {

                            Uri uri = Uri.parse(url.replace("intent", "https"));
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            mContext.startActivity(it);

                            return true;
                        }

                        return ((CustomPluginWebView) mWebView).overrideUrlLoading(view, url);
                    }

                    @Override
                    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                        Log.e(TAG, "shouldOverrideKeyEvent ::" + url);
                        return super.shouldOverrideKeyEvent(view, event);
                    }
                });


                mWebView.setWebChromeClient(new WebChromeClient() {

                    @Override
                    public void onShowCustomView(View view, CustomViewCallback callback) {
                        super.onShowCustomView(view, callback);
                    }

                    @SuppressLint("NewApi")
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);
                        if (progressBar != null) {
                            if (newProgress == 100) {
                                progressBar.setVisibility(GONE);
                                if (webViewListener != null) {
                                    webViewListener.onProgressFinished(view);
                                }
                            } else {
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setProgress(newProgress);
                            }
                        }
                    }

                    @Override
                    public boolean onJsConfirm(WebView view, String url,
                                               String message, final JsResult result) {

                        return super.onJsConfirm(view, url, message, result);
                    }

                    //The undocumented magic method override
                    //Eclipse will swear at you if you try to put @Override here
                    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                        if (mUploadMessage != null) {
                            mUploadMessage.onReceiveValue(null);
                            mUploadMessage = null;
                        }
                        mUploadMessage = uploadMsg;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("*/*");
                        mSourceIntent = i;
                        showOptions();

                    }

                    @SuppressLint("NewApi")
                    @Override
                    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                        if (mUploadMessageList != null) {
                            mUploadMessageList.onReceiveValue(null);
                            mUploadMessageList = null;
                        }
                        mUploadMessageList = filePathCallback;
                        mSourceIntent = fileChooserParams.createIntent();
                        showOptions();
                        return true;
                    }

                });
                mWebView.loadUrl(mResource);
                addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                addView(vFail);
                vFail.setVisibility(GONE);
            }
        }
        // The bar is added last so it draws above the content, and it is 7 pixels tall across the
        // full width. It is created on every setUrl that reaches this point, including the image,
        // GIF and video branches. mContext.getDrawable needs API 21 or higher.
        progressBar = new ProgressBar(mContext, null,
                android.R.attr.progressBarStyleHorizontal);
        Drawable drawable = mContext.getDrawable(R.drawable.progress_webview);
        progressBar.setProgressDrawable(drawable);
        progressBar.setMinimumHeight(7);
        FrameLayout.LayoutParams progressLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,7);
        addView(progressBar,progressLp);
        progressBar.setVisibility(GONE);
    }

    /**
     * Adds a swipeable slideshow of image URIs with page indicators in the bottom-right corner,
     * 25dp from the right and 20dp from the bottom. The number of pages equals urls.length, and
     * isAutoScroll turns automatic paging on or off.
     */
    public void setSlides(final String[] urls, boolean isAutoScroll) {
        mGuidePager = new GuidePager(mContext);
        mGuidePager.setPageMargin(Utils.dipToPixels(mContext, 10));
        mGuidePager.setGuideInfo(R.drawable.bg_point_p, R.drawable.bg_point_n, Utils.dipToPixels(mContext, 8), Utils.dipToPixels(mContext, 8), Utils.dipToPixels(mContext, 10));
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
        layoutParams.rightMargin = Utils.dipToPixels(mContext, 25);
        layoutParams.bottomMargin = Utils.dipToPixels(mContext, 20);
        mGuidePager.setGuideLayoutParams(layoutParams);
        mGuidePager.setAutoScroll(isAutoScroll);
        mGuidePager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return urls.length;
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView((View) object);
            }

            // Each page is an ImageView that center-crops the image at urls[position]. It is
            // inserted into the pager and returned as the page key, which lets isViewFromObject
            // compare by identity and destroyItem remove that same view.
            @Override
            public Object instantiateItem(View container, int position) {
                ImageView imageView = new ImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageURI(Uri.parse(urls[position]));
                ((ViewPager) container).addView(imageView, 0);
                return imageView;
            }

        });
        addView(mGuidePager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Adds the rotating image view only once. Later calls with a different directory are ignored.
     */
    public void setRotateImageView(String dirPath) {
        if (mRotateImageView == null) {
            mRotateImageView = new RotateImageView(mContext);
            mRotateImageView.setDirPath(dirPath);
            addView(mRotateImageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Builds the bordered scrolling text block on the first call only. The content and pixel size
     * come from the parent PluginView's entry for textId. The map must hold "size" as a Float,
     * because unboxing a missing value throws.
     */
    public void setTextView(String textId) {
        if (mScrollView == null) {
            mScrollView = new ScrollView(mContext);
            mScrollView.setBackgroundResource(R.drawable.bg_border_2);
            int padding = Utils.dipToPixels(mContext, 5);
            mScrollView.setPadding(padding, padding, padding, padding);
            mTextView = new TextView(mContext);
            HashMap<String, Object> map = ((PluginView) getPluginView()).getInfoFromTextId(textId);
            if (map.containsKey("content")) {
                mTextView.setText((String) map.get("content"));
            }
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) map.get("size"));
            mTextView.setTextColor(0xFF000000);
            mScrollView.addView(mTextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(mScrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Both lookups walk up the view tree for the nearest ancestor of the given class, through
     * Utils.getParentView.
     */
    private PluginView getPluginView() {
        return (PluginView) Utils.getParentView(PluginView.class, this);
    }

    private PDFView getPDFView() {
        return (PDFView) Utils.getParentView(PDFView.class, this);
    }

    /**
     * Draws a GIF by advancing a Movie with the system clock. It reads the outer mResource and
     * mIsFull at construction time, so setUrl must set the path before creating it.
     */
    class CustomGifView extends ImageView {

        Paint paint;
        Matrix mDrawMatrix = null;
        BitmapFactory.Options options;

        @SuppressLint("NewApi")
        public CustomGifView(Context context) {
            super(context);
            setScaleType(ScaleType.CENTER_INSIDE);
            options = new BitmapFactory.Options();
            // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight. onDraw later
            // uses them as the GIF's native size.
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mResource, options);
            // In full screen the view is a square-fitting width, the smaller screen side, with a
            // height that keeps the image's ratio. Example: on a 1080x1920 screen with a 400x300
            // GIF, the width is 1080 and the height is 810.
            if (mIsFull == true) {
                int parentWidth = mContext.getResources().getDisplayMetrics().widthPixels;
                int parentHeight = mContext.getResources().getDisplayMetrics().heightPixels;
                if (parentWidth > parentHeight) {
                    parentWidth = parentHeight;
                }
                setLayoutParams(new LayoutParams(parentWidth, realHeight(mContext, parentWidth, options.outWidth, options.outHeight), Gravity.CENTER));
            }
            File file = new File(mResource);
            try {
                // The mark spans the whole file length, so a reset anywhere within the file stays
                // valid while Movie decodes the stream.
                InputStream in = new BufferedInputStream(new FileInputStream(file));
                in.mark((int) file.length());
                mMovie = Movie.decodeStream(in);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        }

        @Override
        public void onDraw(Canvas canvas) {
            long el = SystemClock.uptimeMillis();
            if (mMovieStart == 0) { // first time
                mMovieStart = el;
            }
            if (mMovie != null) {
                int duration = mMovie.duration();
                if (duration == 0) {
                    duration = 1000;
                }
                int relTime = (int) ((el - mMovieStart) % duration);
                mMovie.setTime(relTime);
                canvas.scale((float)getWidth()/options.outWidth,(float)getHeight()/options.outHeight);
                mMovie.draw(canvas, 0, 0);
                invalidate();
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * A fully transparent layout takes every touch for itself, so its hidden children never
     * receive them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getAlpha() == 0) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    interface WebViewListener {
        void onPageFinished(WebView webView, String url);

        boolean shouldOverrideUrlLoading(WebView webView, String url);

        void onProgressFinished(WebView webView);
    }

    public View getVideoView() {
        return mVideoView;
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * Despite the name, this reloads the current page instead of pausing it. The web view must be
     * a CustomPluginWebView for the cast to succeed.
     */
    public void onPauseWeb() {
        if (null != mWebView) {
            ((CustomPluginWebView) mWebView).reload();
        }
    }

    /**
     * Destroys the web view and stops slideshow auto-scrolling. The references are cleared so
     * later calls skip them.
     */
    public void recycle() {
        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        if (mGuidePager != null) {
            mGuidePager.setAutoScroll(false);
            mGuidePager = null;
        }
    }

    /**
     * Scales the height by the image's aspect ratio. Example: a width of 1080 with a 400x300 image
     * gives ratio 1.333 and height 810. An image height of 0 gives an infinite ratio and a result
     * of 0. An image width of 0 divides by zero and casts to Integer.MAX_VALUE.
     */
    public static int realHeight(Context context, int measureWidth, int imageWidth, int imageHeight) {
        double ratio = (double) imageWidth / imageHeight;
        return (int) (measureWidth / ratio);
    }

    /**
     * The hosting Activity must forward results here. Only the two request codes from showOptions
     * are handled: 10003 for the camera and 10004 for the chooser. A cancelled or failed result
     * answers every pending callback with null. Each callback is cleared after it is answered, so
     * the WebView can start another chooser.
     */
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (reqCode == 10004 || reqCode == 10003) {
            if (mUploadMessage == null && mUploadMessageList == null)
                return;

            try {

                if (resultCode != Activity.RESULT_OK) {

                    if (mUploadMessageList != null) {

                        mUploadMessageList.onReceiveValue(null);
                        mUploadMessageList = null;

                    }
                    if (mUploadMessage != null) {

                        mUploadMessage.onReceiveValue(null);
                        mUploadMessage = null;

                    }
                } else {

                    // For the camera, the saved JPEG's orientation is corrected first, then its
                    // file Uri is delivered. The Uri comes from mCameraPath, not from data,
                    // because the image was written to that path.
                    if (reqCode == 10003) {
                        ImageRotateUtil.of().correctImage(mContext, mCameraPath);
                        Uri mUri = Uri.fromFile(new File(mCameraPath));
                        if (mUploadMessageList != null) {
                            if (mUri == null) {
                                mUploadMessageList.onReceiveValue(null);
                                mUploadMessageList = null;
                            } else {
                                Uri[] uris = {mUri};
                                mUploadMessageList.onReceiveValue(uris);
                                mUploadMessageList = null;
                            }
                        }
                        if (mUploadMessage != null) {
                            mUploadMessage.onReceiveValue(mUri);
                            mUploadMessage = null;
                        }
                    } else {
                        // For the chooser, the picked document's Uri is delivered. A missing Uri
                        // is reported as null to both callback kinds.
                        Uri result = null;
                        if (data != null && resultCode == Activity.RESULT_OK) {
                            result = data.getData();
                        }

                        if (mUploadMessageList != null) {
                            if (result == null) {
                                mUploadMessageList.onReceiveValue(null);
                                mUploadMessageList = null;
                            } else {
                                Uri[] uris = {result};
                                mUploadMessageList.onReceiveValue(uris);
                                mUploadMessageList = null;
                            }
                        }
                        if (mUploadMessage != null) {
                            mUploadMessage.onReceiveValue(result);
                            mUploadMessage = null;
                        }
                    }
                }
            } catch (Exception e) {
                {
                    // Any exception still answers the pending callbacks with null, so the page's
                    // chooser is not left open.
                    if (mUploadMessageList != null) {
                        mUploadMessageList.onReceiveValue(null);
                        mUploadMessageList = null;
                    }
                    if (mUploadMessage != null) {
                        mUploadMessage.onReceiveValue(null);
                        mUploadMessage = null;
                    }
                }
            }
        }
    }

    /**
     * Shows the options list from R.array.options. Item 0 takes a photo into the image cache, in a
     * file named by the current milliseconds plus ".jpg", shared through the app's
     * "<package>.fileprovider" authority. Any other item launches mSourceIntent. The context must
     * be an Activity for startActivityForResult.
     */
    public void showOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setOnCancelListener(new onCanelListener());
        builder.setItems(R.array.options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    mCameraPath = CacheHandler.getInstance().getImageCacheDir(mContext) + "/" + (new Date()).getTime() + ".jpg";
                    File file = new File(mCameraPath);

                    Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri photoUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file);
                    it.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    ((Activity) mContext).startActivityForResult(it, 10003);
                } else {
                    ((Activity) mContext).startActivityForResult(mSourceIntent, 10004);
                }
            }
        });
        builder.show();
    }

    /**
     * Backing out of the dialog answers both pending callbacks with null. Without that, the
     * WebView would still wait for a result and its chooser would stay blocked.
     */
    private class onCanelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (mUploadMessageList != null) {
                mUploadMessageList.onReceiveValue(null);
                mUploadMessageList = null;
            }
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }
        }
    }

}
