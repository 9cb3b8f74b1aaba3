/*
 * Wraps a MUPDFReaderView in a FrameLayout, building it from the path, cache directory and key
 * passed to the constructor. createUI attaches the reader only when its core opened. Before
 * attaching, it points the core's PDF cache handler at the cache path, and it derives a slider
 * step from the page count. The remaining methods delegate to the reader.
 */
package com.galmevia.view;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.FrameLayout;

public class MUPDFView extends FrameLayout {

    public String TAG = "MUPDFView";

    protected String mPath;
    protected String mPdfCache;

    protected Context mContext;
    /**
     * 文档浏览类
     * **/
    protected MUPDFReaderView mDocView;

    protected String mKey;

    protected int mPageSliderRes;

    public MUPDFView(Context context,String path,final String pdfCache,String key) {

        super(context);
        mPath           = path;
        mContext        = context;
        mPdfCache       = pdfCache;
        mKey            = key;
        // createUI reads the fields assigned just above, so it must run after them.
        createUI();

        Log.d(getClass().getSimpleName(), "####Create Activity !");
    }

    public void createUI() {

        mDocView = new MUPDFReaderView(mContext,mPath,mKey);
        if(mDocView.getCore() == null) return;

        mDocView.getMuPDFCore().getPDFCacheHandler().setPath(mPdfCache);
        addView(mDocView);

        // Example: 6 pages give nPages 5 and (10+4)/5*2 = 4; a single page is clamped to 1 and
        // gives 20.
        int nPages = Math.max(mDocView.getCore().countBookPages() - 1, 1);

        mPageSliderRes = ((10 + nPages - 1) / nPages) * 2;
        Log.e(TAG,"mPageSliderRes::"+mPageSliderRes);

        int nCurrentPosition = mDocView.getCurrentPosition();
        updatePageNumView(nCurrentPosition);
    }

    public void onDoubleTapUp() {
    }

    /**
     * Activity results forwarded by the host activity; subclasses handle their own request codes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void updatePageNumView(int index) {

        if(mDocView.getCore() == null)
            return;
    }

    public MUPDFReaderView getMUPDFReaderView(){
        return mDocView;
    }

    public void setDisplayedViewIndex(int index){
        mDocView.setDisplayedViewIndex(index);
    }

    public void     destroy(){
        mDocView.destroy();
    }
}
