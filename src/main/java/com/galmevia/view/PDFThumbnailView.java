/*
 * Shows a horizontal strip of page thumbnails over a translucent black background, one item per
 * page counted by the MuPDFCore. The adapter binds a reused Thumbnail to each position. Binding
 * sets the page label and, when the page differs, starts a LoadTask that reads a JPEG named by the
 * page's resource name off the main thread. setSelection records the first page of the current
 * group and the group size, then refreshes the list and scrolls to that page on the main thread.
 * The adapter reads those two fields to highlight labels, and item clicks go to the listener given
 * to setOnItemClick.
 */
package com.galmevia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.model.DataLoader;
import com.util.BitmapUtil;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.xmpp.InteractionControler;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class PDFThumbnailView extends FrameLayout {
    public String TAG = "PDFThumbnailView";
    public boolean ISLOG = true;
    private final MuPDFCore mCore;
    private int mHeight;
    private int mTextHeight;
    /**
     * Index of the first page in the selected group; after setSelection it is a multiple of
     * mSinglePageCount.
     */
    private int mPosition;
    private String mPath;
    /**
     * Margin in dp on each side of a thumbnail image; setSelection counts it twice per item when
     * computing the scroll offset.
     */
    private int mSpace = 15;
    private Handler mHandler;
    private HorizontalListView mListView;
    private BaseAdapter mBaseAdapter;
    private Context mContext;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    /**
     * Soft references let the system reclaim cached bitmaps under memory pressure, so a lookup can
     * find an entry whose bitmap is gone.
     */
    private Map<String, SoftReference<Bitmap>> mImageCache = new HashMap<String, SoftReference<Bitmap>>();
    /**
     * Page width over height from the core, used to size each image at mHeight tall; for example a
     * 600 by 800 page gives 0.75.
     */
    private float mScale;
    /**
     * Pages per group, such as 2 for a spread; it stays zero until setSelection runs, so the range
     * check in getView highlights nothing before then.
     */
    private int mSinglePageCount ;

    public PDFThumbnailView(Context context, MuPDFCore core, String path) {
        super(context);
        this.mContext = context;
        this.mCore = core;
        this.mPath = path;
        mHeight = Utils.dipToPixels(context, 120);
        mTextHeight = Utils.dipToPixels(context, 22);
        mListView = new HorizontalListView(context, null);
        this.setBackgroundColor(Color.argb(130, 0, 0, 0));
        mScale = (float) core.getWidth() / (float) core.getHeight();
        // The list is as tall as the image plus its label.
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, mHeight + mTextHeight, Gravity.CENTER));
        mBaseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // With no core the strip is empty.
                if (mCore == null)
                    return 0;
                return mCore.countBookPages();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Thumbnail thumb;
                // A recycled view from the list is reused; this adapter only creates Thumbnail
                // views, so the cast holds.
                if (convertView == null)

                    thumb = new Thumbnail(mContext);
                else
                    thumb = (Thumbnail) convertView;

                thumb.setIndex(position);
                // setIndex highlights only the first page of the group, and this check then
                // overrides it for every page in the group; for example mPosition 4 and
                // mSinglePageCount 2 highlight positions 4 and 5.
                if (position - mPosition < mSinglePageCount && position - mPosition >= 0)
                    thumb.setSelected(true);
                else
                    thumb.setSelected(false);
                return thumb;
            }
        };
        mListView.setAdapter(mBaseAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click is forwarded when isMemberTeacher is true. Otherwise it is forwarded
                // only when checkOrderStatus(2) is false; when it is true, the strip hides itself
                // and the click is dropped.
                if (DataLoader.getInstance().isMemberTeacher()) {
                    mOnItemClickListener.onItemClick(parent, view, position, id);
                } else {
                    if (InteractionControler.getInstance().checkOrderStatus(2)) {
                        PDFThumbnailView.this.setVisibility(GONE);
                    } else {
                        mOnItemClickListener.onItemClick(parent, view, position, id);
                    }
                }

            }
        });
        mListView.setOnItemScroll(new HorizontalListView.OnItemScroll() {
            @Override
            public void onEndScroll() {

            }

            @Override
            public void onStartScroll() {

            }
        });
    }

    /**
     * page is rounded down to the start of its group: page 5 with pageG 2 gives mPosition 4. pageG
     * must not be zero, or the modulo throws ArithmeticException.
     */
    public void setSelection(int page,int pageG) {
        LogUtil.e(TAG, "setSelection---" + page+"----------"+pageG, ISLOG);
        mPosition = page-page%pageG;
        mSinglePageCount = pageG;
        // The Handler is bound to the looper of the thread that first calls this method.
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mBaseAdapter.notifyDataSetChanged();
                // The scroll is posted as a separate message, so it runs only after the refresh
                // posted above has been handled.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each item is the image width plus two margins. With mHeight 240 px,
                        // mScale 0.75, and 30 dp equal to 60 px, page 4 scrolls to 4 × (180 + 60)
                        // = 960 px.
                        mListView.scrollTo(
                                mPosition * ((int) (mHeight * mScale) + Utils.dipToPixels(mContext, mSpace * 2)));
                    }
                });
            }
        });
    }

    public void setOnItemClick(AdapterView.OnItemClickListener itemClickListener) {
        this.mOnItemClickListener = itemClickListener;
    }

    @Override
    public void setVisibility(int visibility) {
        // While the strip is not shown, the adapter is refreshed so labels and highlights are
        // rebound before it appears.
        if (!isShown()) {
            if (mBaseAdapter != null)
                mBaseAdapter.notifyDataSetChanged();
        }
        super.setVisibility(visibility);
    }

    /**
     * Recycles the bitmaps of the thumbnails attached to the list at the time of the call; the
     * views themselves stay in the list.
     */
    public void recycle() {
        if (mListView == null) return;
        for (int i = 0; i < mListView.getChildCount(); i++) {
            Thumbnail thumbnail = (Thumbnail) mListView.getChildAt(i);
            thumbnail.recycle();
        }
    }

    /**
     * An image of the page above its label. page starts at Integer.MAX_VALUE, so the first
     * setIndex with a real page index starts a load.
     */
    class Thumbnail extends LinearLayout {
        ImageView imageView;
        TextView textView;
        int page = Integer.MAX_VALUE;
        Bitmap bitmap;
        Handler handler;

        public Thumbnail(Context context) {
            super(context);
            this.setOrientation(VERTICAL);
            handler = new Handler();
            imageView = new ImageView(context);
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            imageView.setBackgroundColor(Color.WHITE);
            // The image is mHeight tall and mHeight × mScale wide, with a margin on each side.
            LayoutParams layout1 = new LayoutParams((int) (mHeight * mScale), mHeight);
            layout1.setMargins(Utils.dipToPixels(mContext, mSpace), 0, Utils.dipToPixels(mContext, mSpace), 0);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            addView(imageView, layout1);
            addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, mTextHeight));
        }

        @Override
        public void setSelected(boolean active) {
            if (active) {
                textView.setTextColor(Color.argb(255, 244, 212, 17));
            } else {
                textView.setTextColor(Color.WHITE);
            }
        }

        public void recycle() {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        public void setIndex(int index) {
            if (index == mPosition) {
                textView.setTextColor(Color.argb(255, 244, 212, 17));
            } else {
                textView.setTextColor(Color.WHITE);
            }
            MuPDFCore.PageInfoHandler phandler = mCore.getPageInfoHandler(index);
            textView.setText(phandler.pageNumName);
            // Only a change of page starts a load, so rebinding the same page keeps its image. A
            // reused view keeps showing the previous page's image until the new one arrives.
            if (page != index) {
                page = index;
                try {
                    // From API 11 tasks run on the thread pool, so several thumbnails load in
                    // parallel; plain execute is used on older versions.
                    if (Utils.getAndroidSDKVersion() >= 11) {
                        LoadTask loadTask = new LoadTask();
                        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        LoadTask loadTask = new LoadTask();
                        loadTask.execute();
                    }
                } catch (Exception e) {
                }
            }

        }

        class LoadTask extends AsyncTask {
            private final int taskPage = page;

            public void run() {

            }

            @Override
            protected Object doInBackground(Object... params) {
                // page is captured when the task is created, so the task loads the page the view
                // held when it was bound.
                MuPDFCore.PageInfoHandler phandler = mCore.getPageInfoHandler(taskPage);
                String name = phandler.getReasoursName;
                // The image file is mPath, a slash, the page's resource name, then .jpg.
                String path = mPath + "/" + name + ".jpg";

                // A cached entry is returned only while its bitmap is still held by the soft
                // reference; otherwise the file is decoded again.
                if (mImageCache.containsKey(path)) {
                    SoftReference reference = mImageCache.get(path);
                    if (reference.get() != null) {
                        return reference.get();
                    }
                }
                Bitmap result = null;
                try {
                    // Any exception or out-of-memory error leaves result null, and onPostExecute
                    // then leaves the image unchanged.
                    result = BitmapUtil.getBitmap(path, 2);
                    PDFThumbnailView.this.mImageCache.put(mPath, new SoftReference<Bitmap>(result));
                } catch (Exception | OutOfMemoryError e) {
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                try {
                    // Runs on the main thread, and sets the image only when a bitmap exists and the
                    // view still holds the page this task loaded.
                    if (imageView != null && o != null && taskPage == page) {
                        // The bitmap is kept in the field so that recycle can free it later.
                        bitmap = (Bitmap) o;
                        imageView.setImageBitmap(bitmap);
                    }
                } catch (Exception | OutOfMemoryError e) {}
            }
        }
    }

}
