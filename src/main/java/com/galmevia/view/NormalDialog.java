/*
 * Builds a tinted overlay panel with a close button in its top-right corner and content created on
 * demand: a video, a web page, scrollable text or a map. After its first layout it finds the
 * enclosing PDFZoomView and installs a drag listener bound to its parent. The map uses that
 * PDFZoomView to suspend the page's own touch handling while the map is being touched. Closing
 * stops any video and detaches the panel from its parent.
 */
package com.galmevia.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.priledor.GDMapView;
import com.util.SSLUtil;
import com.util.Utils;
import com.lorrazo.hkep.MainActivity;
import com.lorrazo.hkep.R;

public class NormalDialog extends FrameLayout{

    String TAG = "NormalDialog";
    Context mContext;
    View mBtnCancel;

    PDFZoomView mPDFZoomView;

    CustomVideoView mVideoView;

    WebView mWebView;

    ScrollView mScrollView;

    TextView mTextView;

    GDMapView mGDMapView;

    public NormalDialog(Context context) {
        super(context);
        mContext = context;
        setBackgroundColor(Color.argb(122, 155,159,183));

        mBtnCancel = new View(context);
        mBtnCancel.setBackgroundResource(R.drawable.btn_popupclose);
        // The 30dp button with 5dp top and bottom margins occupies 40dp, which is why every
        // content view uses a 40dp top margin.
        LayoutParams layoutp = new LayoutParams(Utils.dipToPixels(context, 30),Utils.dipToPixels(context, 30),Gravity.RIGHT);
        layoutp.setMargins(0, Utils.dipToPixels(context, 5), Utils.dipToPixels(context, 10), Utils.dipToPixels(context, 5));
        addView(mBtnCancel, layoutp);
        mBtnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                removeNormalDialog();
            }
        });

        // Deferred to the first layout pass because getParent and the PDFZoomView ancestor exist
        // only once the panel is attached. The listener removes itself at the end, so this runs
        // once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(mPDFZoomView == null){
                    View v = Utils.getParentView(PDFZoomView.class,NormalDialog.this);
                    if(v instanceof PDFZoomView){
                        mPDFZoomView = (PDFZoomView)v;
                    }
                }

                // The parent is cast to ViewGroup; upCallBack passes the consume flag through
                // unchanged.
                setOnTouchListener(new OnTouchMoveListener((ViewGroup) getParent()){
                    @Override
                    public boolean upCallBack(MotionEvent event,float xDiff, float yDiff,boolean consume){
                        Log.e("NormalDialog","upCallBack" + xDiff);
                        return consume;
                    }
                });

                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    public void setVideoView(String path){
        // The video view is created on the first call and reused afterwards, so later calls only
        // load a new path.
        if(mVideoView == null){
            mVideoView = new CustomVideoView(mContext);
            LayoutParams layoutp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
            layoutp.setMargins(Utils.dipToPixels(mContext,10), Utils.dipToPixels(mContext,40), Utils.dipToPixels(mContext,10), Utils.dipToPixels(mContext,10));
            mVideoView.setLayoutParams(layoutp);
            addView(mVideoView);
        }
        mVideoView.setVideoPath(path, 0,false);
    }

    public void setUrl(String url){

        Log.e(TAG,"setUrl ::" + url);

        if(mWebView == null) {
            mWebView = new WebView(mContext);
            mWebView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("intent://arvr")) {
                        url = url.replace("intent","https");
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent (Intent.ACTION_VIEW , uri);
                        mContext.startActivity(intent);
                        return true;
                    }
                    // All other URLs keep the WebViewClient default, which loads them inside this
                    // WebView.
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Whether to proceed past a certificate error is left to SSLUtil, which
                    // receives the handler.
                    SSLUtil.onReceivedSslErrorUserChoose(mContext, view, handler, error);
                }
            });
            mWebView.getSettings().setJavaScriptEnabled(true);
            LayoutParams layoutp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
            layoutp.setMargins(Utils.dipToPixels(mContext,10), Utils.dipToPixels(mContext,40), Utils.dipToPixels(mContext,10), Utils.dipToPixels(mContext,10));
            mWebView.setLayoutParams(layoutp);
            addView(mWebView);
        }
        mWebView.loadUrl(url);
    }

    public void setText(String text,float textSize){
        // mTextView also stands in for mScrollView in this check, since both are built together on
        // first use.
        if(mTextView == null){
            mScrollView = new ScrollView(mContext);
            mTextView = new TextView(mContext);
            LayoutParams layoutp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
            layoutp.setMargins(Utils.dipToPixels(mContext,10), Utils.dipToPixels(mContext,40), Utils.dipToPixels(mContext,10), Utils.dipToPixels(mContext,10));
            mScrollView.setLayoutParams(layoutp);

            LayoutParams layoutp1 = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
            mTextView.setLayoutParams(layoutp1);
            mScrollView.addView(mTextView);
            addView(mScrollView);
        }
        mTextView.setTextColor(Color.BLACK);
        mTextView.setBackgroundColor(Color.WHITE);
        // textSize is taken as raw pixels, so callers must convert from dp or sp themselves.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mTextView.setText(text);
    }

    public void removeNormalDialog(){
        if(mVideoView != null){
            mVideoView.stop();
        }

        // When the panel has no parent, the removal throws and the exception is ignored, so
        // repeated calls are tolerated.
        try {
            ((ViewGroup) getParent()).removeView(this);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the other setters, each call constructs and adds a new map view. The context must be
     * a MainActivity, because its saved instance state initialises the map.
     */
    public void setMap(final double latitude,final double longitude){
        mGDMapView = new GDMapView(mContext){
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event){

                int action = event.getAction();
                // A press tells the enclosing PDFZoomView to ignore events, so dragging the map
                // does not move the page. ACTION_UP falls through to ACTION_CANCEL, and both
                // restore normal handling. If no PDFZoomView was found, nothing is toggled.
                switch(action){
                    case MotionEvent.ACTION_DOWN:{
                        if(mPDFZoomView != null){
                            mPDFZoomView.setIsIgnoreEvent(true);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:{
                    }
                    case MotionEvent.ACTION_CANCEL:{
                        if(mPDFZoomView instanceof PDFZoomView){
                            mPDFZoomView.setIsIgnoreEvent(false);
                        }
                        break;
                    }
                }

                // The interception decision itself is left to GDMapView; this override only
                // toggles the flag.
                return super.onInterceptTouchEvent(event);
            }
        };
        mGDMapView.initMapView(mContext, ((MainActivity)mContext).getSavedInstanceState());
        mGDMapView.setPosition(latitude, longitude);
        LayoutParams layoutp1 = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        layoutp1.setMargins(Utils.dipToPixels(mContext,10), Utils.dipToPixels(mContext,40), Utils.dipToPixels(mContext,10), Utils.dipToPixels(mContext,10));
        mGDMapView.setLayoutParams(layoutp1);
        addView(mGDMapView);
    }
}
