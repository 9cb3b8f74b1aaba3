/*
 * Renders one PDF page into a fixed-size ViewGroup and layers overlay views on top of it. setPage
 * maps a page number or page name to a PDF index through the core. On a change, initPage resets
 * the scale, loads the page image and tells each overlay in AppendViewGoup which page is shown.
 * The image comes from a cached file in the book folder when one exists; otherwise an AsyncTask
 * draws it with the core, shows it and writes it to that cache. width and height are set once in
 * the constructor, and onLayout recomputes currwidth and currheight from the document view's
 * width.
 */
package com.galmevia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.util.BitmapUtil;
import com.util.LogUtil;
import com.util.PDFUtil;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.MainActivity;
import com.lorrazo.hkep.PDFView;
import com.lorrazo.hkep.db.ToolboxDBUtil;

import java.io.File;

public class PageView extends ViewGroup implements PDFViewNotify.OnNotifyListener {
    /**
     * Starting value for mPage, so the first setPage call loads a page unless the core maps it to
     * this same value.
     */
    protected static final int INVALID = 9999999;
    /**
     * Base page size in pixels, set once by initwh; every child is measured and laid out at this
     * size.
     */
    public int width = 0;
    public int height = 0;
    /**
     * Size that fits the document view's current width; onLayout scales the children by its ratio
     * to the base size.
     */
    public int currwidth = 0;
    public int currheight = 0;
    private float mScale = 1F;
    protected final Context mContext;
    protected MuPDFCore mCore;

    public boolean ISLOG = false;
    public String TAG = "PageView";
    protected AppendViewGoup mAppendViewGoup;
    protected static final int BACKGROUND_COLOR = 0xFFFFFFFF;
    protected static final int PROGRESS_DIALOG_DELAY = 200;
    protected static final int LINK_COLOR = 0x80FFCC88;
    protected int mPage = INVALID;
    private ImageView mEntireImg;
    private Bitmap mEntireBm;
    private AsyncTask mDrawEntireTask;
    public PDFZoomView mPDFZoomView;
    public ToolboxDBUtil toolboxDBUtil;
    public PDFView mPdfView;
    public String bookPath;


    public PageView(Context context, MuPDFCore core, PDFView pdfVi,PDFZoomView pDFZoomView) {
        super(context);
        mContext = context;
        mCore = core;
        mPdfView = pdfVi;
        bookPath = pdfVi.getEbookDirs();
        mPDFZoomView = pDFZoomView;
        initwh();
        currwidth = width;
        currheight = height;
        setLayoutParams(new ViewGroup.LayoutParams(currwidth, currheight));
        setBackgroundColor(0x00000000);
        mEntireImg = new ImageView(context);
        mEntireImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mEntireImg.setBackgroundColor(BACKGROUND_COLOR);
        addView(mEntireImg);
        // The context must be a MainActivity, or this cast throws ClassCastException.
        toolboxDBUtil = ((MainActivity) mContext).getToolboxDBUtil();

        mAppendViewGoup = new AppendViewGoup(mContext, core);
        addView(mAppendViewGoup);
        mAppendViewGoup.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        mAppendViewGoup.sv=new SearchView(mContext,this);
        mAppendViewGoup.nv=new NotesView(mContext, this, pdfVi.getToolboxItem());
        mAppendViewGoup.nv.setEBookObj(pdfVi.eBookBean);
        mAppendViewGoup.pv=new NewPainterView(mContext, this, pdfVi.getToolboxItem());
        mAppendViewGoup.pluginView=new PluginView(mContext, this);

        // All four overlays exist before they are registered, so the loop in initPage reaches each
        // of them.
        mAppendViewGoup.setAppendViews(mAppendViewGoup.nv,mAppendViewGoup.pv ,mAppendViewGoup.pluginView,mAppendViewGoup.sv);
    }


    public AppendViewGoup getAppendViewGoup() {
        return mAppendViewGoup;
    }


    /**
     * Fit-inside scale from page units to the base size, taking the smaller ratio: width 1200 and
     * height 1600 on a 600 by 900 page give min(2.0, 1.78) = 1.78.
     */
    public float getScale() {
        return Math.min((float) width / (float) mCore.getWidth(),
                (float) height / (float) mCore.getHeight());
    }

    public float getScaleC() {
        LogUtil.e(TAG, "currwidth ::" + currwidth + "----mCore.getWidth() ::" + mCore.getWidth(), ISLOG);
        float s = Math.min((float) currwidth / (float) mCore.getWidth(),
                (float) currheight / (float) mCore.getHeight());
        // When currwidth or currheight is still zero, the base scale is used instead.
        if(s<=0)return getScale();
        else return s;
    }



    /**
     * 开始解析当前页
     */
    public void initPage() {
        // Resets any zoom left over from the previous page before the new image and overlays are
        // shown.
        setManify(1.0f);
        startParse();
        AppendView[] apviews=mAppendViewGoup.getAppendViews();
        for(int i=0;i<apviews.length;i++){
            apviews[i].showPage(mPage);
        }
        refreshGoupVisibility();
    }

    /**
     * 刷新组件容器的可视状态
     */
    public void refreshGoupVisibility(){
        // In double-window mode the notes, painter and search overlays are hidden; the plugin
        // overlay keeps its visibility.
        if(((MainActivity)mContext).getIsDoubleWin()){
            mAppendViewGoup.nv.setVisibility(GONE);
            mAppendViewGoup.pv.setVisibility(GONE);
            mAppendViewGoup.sv.setVisibility(GONE);
        }else {
            mAppendViewGoup.nv.setVisibility(VISIBLE);
            mAppendViewGoup.pv.setVisibility(VISIBLE);
            mAppendViewGoup.sv.setVisibility(VISIBLE);
        }
    }

    /**
     * 设定当前页序号
     */
    public void setPage(int npage) {
        LogUtil.e(TAG, "gotoPage:: int ::" + npage, ISLOG);
        int pageNum = mCore.getPDFNum(npage);
        // A call that maps to the page already shown does nothing, so repeated calls for one page
        // do not redraw it.
        if (mPage == pageNum) return;
        mPage = pageNum;
        initPage();
    }

    /**
     * 按页名设定当前页序号
     */
    public void setPage(String npage) {
        // Same as setPage(int), but the PDF index is looked up from the page name.
        int pageNum = mCore.getPDFIndex(npage);
        LogUtil.e(TAG, "gotoPage::String ::" + npage + "npage ::" + pageNum, ISLOG);
        if (mPage == pageNum) return;
        mPage = pageNum;
        initPage();
    }

    private void startParse() {
        // The cache file is named after the PDF index, with a .abt suffix, inside code_cache_img.
        // No separator is added between bookPath and that folder name.
        final String cachedImgPath = bookPath + "code_cache_img/" + mPage+".abt";
        final File fileimg = new File(cachedImgPath);

        try {
            // The earlier page's task is cancelled first. A cached image is decoded as RGB_565
            // and no draw task is started.
            if (mDrawEntireTask != null) mDrawEntireTask.cancel(true);
            if (fileimg.exists()) {
                mEntireBm = BitmapUtil.getBitmap(cachedImgPath, 1, Bitmap.Config.RGB_565);
                mEntireImg.setImageBitmap(mEntireBm);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mDrawEntireTask = new AsyncTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    // The bitmap is written to the shared field from the background thread;
                    // onProgressUpdate and onPostExecute then show whatever it holds on the main
                    // thread.
                    mEntireBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    mCore.drawPage(mPage, mEntireBm, width, height, 0, 0, width, height);
                } catch (OutOfMemoryError e) {
                    //  Quit drawing the entire page
                    if (mEntireBm != null)
                        mEntireBm.recycle();
                    // After out-of-memory the field is null, and the task still goes on to publish
                    // and to reach the cache step.
                    mEntireBm = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other failure returns here, before the image is shown or cached.
                    return null;
                }
                // The drawn page is shown before the slower cache write.
                publishProgress(1);
                boolean dirok = true;
                File noneffdir = new File((bookPath + "code_cache_img/"));
                if (!noneffdir.exists()) {
                    dirok = noneffdir.mkdirs();
                }
                // cacheImage is called only if the folder exists or was just created, and not for a
                // task cancelled by a page change, which may have drawn the new page. mEntireBm
                // may be null here after out-of-memory.
                if (dirok && !isCancelled()) {

                    PDFUtil.cacheImage(mContext, mEntireBm, mCore, fileimg);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                super.onProgressUpdate(values);
                mEntireImg.setImageBitmap(mEntireBm);
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                mEntireImg.setImageBitmap(mEntireBm);
            }
        };
        // Page drawing runs on the app's shared loadpagePool executor.
        mDrawEntireTask.executeOnExecutor(HKEPEbookApp.loadpagePool);
    }


    public int getPage() {
        return mPage;
    }

    @Override
    protected void onMeasure(int wms, int hms) {

        // Ensure the child views exactly fill the entire space
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            // Each child, the overlay group included, is measured at exactly the base size. This
            // view reports that size whatever the parent asks for.
            v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        //居中
        for (int i = 0; i < getChildCount(); i++) {
            final View v = getChildAt(i);
            // Children are centred: in a view 1000 wide with width 800, each child spans 100 to
            // 900.
            v.layout((w - this.width) / 2, (h - this.height) / 2,
                    this.width + (w - this.width) / 2, this.height
                            + (h - this.height) / 2);

        }
        // initwhc returns true when currwidth changed, and the view's own scale is then reset to
        // 1.
        boolean d = initwhc();

        // s is the fit ratio of current to base size, so current 600 by 800 against base 1200 by
        // 1600 gives 0.5. Each child is then scaled by s about its centre.
        float s = Math.min((float) currwidth / (float) width,
                (float) currheight / (float) height);
        if (s == 0) mScale = 1F;
        else mScale = s;
        if (d) setManify(1f);
        for (int i = 0; i < getChildCount(); i++) {
            final View v = getChildAt(i);
            setManify(v, s);

        }

    }

    public void setManify(float nscale) {
        this.setScaleX(nscale);
        this.setScaleY(nscale);


    }

    public void setManify(View v, float nscale) {
        v.setScaleX(nscale);
        v.setScaleY(nscale);


    }

    private void initwh() {

        float wh = mPdfView.getWHScale();
        // The width is the document view's old width, or currscreenWidth while that is still zero.
        int w = mPdfView.mDocView.mOldWidth == 0 ? HKEPEbookApp.currscreenWidth : mPdfView.mDocView.mOldWidth;
        // When the width equals the screen height, the height becomes screenWidth and the width
        // follows the aspect ratio. Otherwise the width is kept and the height is derived, so 1200
        // with ratio 0.75 gives 1600.
        if (w == HKEPEbookApp.screenHeight) {
            width = (int) (HKEPEbookApp.screenWidth * wh);
            height = HKEPEbookApp.screenWidth;
        } else {
            width = w;
            height = (int) (w / wh);
        }
    }

    private boolean initwhc() {
        int oldw = currwidth;
        // When the document view is not screen-wide, the limiting side decides the size. With
        // screenWidth 1080, old width 2000 and ratio 0.75, 1.85 > 0.75 gives 810 by 1080;
        // otherwise the old width is kept and the height is derived from it.
        if (mPdfView.mDocView.mOldWidth != HKEPEbookApp.screenWidth) {
            if ((double) mPdfView.mDocView.mOldWidth / (double) HKEPEbookApp.screenWidth > mPdfView.getWHScale()) {
                currwidth = (int) (HKEPEbookApp.screenWidth * mPdfView.getWHScale());
                currheight = HKEPEbookApp.screenWidth;
            } else {
                currwidth = mPdfView.mDocView.mOldWidth;
                currheight = (int) (mPdfView.mDocView.mOldWidth / mPdfView.getWHScale());
            }

        } else {
            currwidth = mPdfView.mDocView.mOldWidth;
            currheight = (int) (mPdfView.mDocView.mOldWidth / mPdfView.getWHScale());
        }
        return oldw != currwidth;
    }

    @Override
    public boolean onNotify(int type, Object... params) {
        // Always returns false. refresh reloads the current page. showsearchview takes a boolean
        // that shows or cancels the search text, and an optional page index that must match this
        // page.
        switch (type) {
            case PDFViewNotify.refresh:
                initPage();
                break;
            case PDFViewNotify.showsearchview:
                if(null==params||params.length<=0)break;

                // The second value is unboxed as an int, and a different page returns before the
                // search view is touched.
                if (params.length>=2&&mPage != (int)params[1]) return false;
                if ((boolean) params[0])
                    mAppendViewGoup.sv.showAllSearchText();
                else mAppendViewGoup.sv.cancelSearch();
                break;

        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A running draw task is cancelled when the view leaves the window, and the field is
        // cleared.
        if (mDrawEntireTask != null) {
            mDrawEntireTask.cancel(true);
            mDrawEntireTask = null;
        }
    }
}
