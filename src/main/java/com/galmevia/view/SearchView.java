/*
 * Draws translucent rectangles over a page for the hits of the reader's current search key.
 * showAllSearchText reads the key through the page view's PDF view and runs mCore.searchPage on
 * the thread pool in a SearchTask. The task's onPostExecute stores the boxes and invalidates, and
 * onDraw scales them by getScale(). mSearchTask marks the one current search: a new search
 * replaces it, cancelSearch clears it, and results from any other task are ignored.
 */
package com.galmevia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.priledor.sidebar.SearchHandler;
import com.util.Utils;

/**
 * Overlay that highlights the hits of the reader's current search key on its page. The boxes come
 * from MuPDFCore.searchPage in page units and are drawn at the page view's scale. Notice 17
 * (showsearchview) with true shows them, with false hides them.
 */
public class SearchView extends AppendView {

    /**
     * Alpha 0x66 of 0xFF makes the fill about 40% opaque, so the page shows through the highlight.
     */
    private static final int HIGHLIGHT_COLOR = Color.argb(0x66, 0xFF, 0xC8, 0x00);

    /**
     * Null means nothing is drawn. It is written only from onPostExecute and cancelSearch.
     */
    private RectF[] mSearchBoxes;
    private SearchTask mSearchTask;
    private Paint mPaint;
    private RectF mDrawRect = new RectF();

    public SearchView(Context context, PageView pageView) {
        super(context, pageView);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(HIGHLIGHT_COLOR);
        // Clears the will-not-draw flag so onDraw is called.
        setWillNotDraw(false);
    }

    /**
     * Searches this page for the key last searched in the reader's search panel and highlights
     * every hit. Without a key nothing is shown.
     */
    public void showAllSearchText() {
        String key = null;
        if (mPageView != null && mPageView.mPdfView != null) {
            SearchHandler searchHandler = mPageView.mPdfView.getSearchHandler();
            if (searchHandler != null)
                key = searchHandler.mSearchKey;
        }
        // An empty key or a missing core clears any old highlights instead of searching.
        if (Utils.isTextEmpty(key) || mCore == null) {
            cancelSearch();
            return;
        }
        // The earlier task is cancelled. If it still completes, the mSearchTask != this check in
        // onPostExecute drops its result.
        if (mSearchTask != null)
            mSearchTask.cancel(true);
        mSearchTask = new SearchTask(mPage, key);
        mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Removes the highlights and stops a search still running. */
    public void cancelSearch() {
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
        mSearchBoxes = null;
        invalidate();
    }

    @Override
    public boolean showPage(Object tag) {
        // Boxes belong to one page; a new page starts without highlights.
        if (tag instanceof Integer && (Integer) tag != mPage)
            cancelSearch();
        return super.showPage(tag);
    }

    @Override
    public void recycle() {
        cancelSearch();
    }

    @Override
    public boolean onNotify(int what, Object... args) {
        switch (what) {
            case PDFViewNotify.recycle:
                recycle();
                break;
            case PDFViewNotify.showsearchview:
                if (args == null || args.length <= 0)
                    break;
                // The optional second argument is a page number. A notice for another page is
                // ignored.
                if (args.length >= 2 && mPage != (Integer) args[1])
                    break;
                if ((Boolean) args[0])
                    showAllSearchText();
                else
                    cancelSearch();
                break;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read into a local so one draw pass uses a single array.
        RectF[] boxes = mSearchBoxes;
        if (boxes == null)
            return;
        // Boxes are in page units. For example, a left edge of 100 at scale 1.5 is drawn at 150.
        float scale = getScale();
        for (RectF box : boxes) {
            mDrawRect.set(box.left * scale, box.top * scale, box.right * scale, box.bottom * scale);
            canvas.drawRect(mDrawRect, mPaint);
        }
    }

    /**
     * Keeps the page and key from when the search started, so the result can be matched to the
     * page on return.
     */
    class SearchTask extends AsyncTask<Void, Void, RectF[]> {
        private final int mSearchPage;
        private final String mKey;

        SearchTask(int page, String key) {
            mSearchPage = page;
            mKey = key;
        }

        @Override
        protected RectF[] doInBackground(Void... params) {
            // Runs on a pool thread. mCore is read when the task runs, not when it was created.
            return mCore.searchPage(mSearchPage, mKey);
        }

        @Override
        protected void onPostExecute(RectF[] result) {
            // A result for a page this view no longer shows is dropped.
            if (mSearchPage != mPage || mSearchTask != this)
                return;
            mSearchBoxes = result;
            invalidate();
        }
    }
}
