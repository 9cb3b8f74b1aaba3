/*
 * Shows groups of e-books in a staggered waterfall grid, where each cell has a cover, titles, a
 * publisher logo and a stack of chapter rows, one per book in the group. onCreate inflates the
 * layout and calls initListView, which builds the adapter; setEBookList only stores the list, and
 * the grid shows it on the next notifyDataSetChanged, for example when onHiddenChanged reports the
 * fragment visible again. Each chapter row is tagged with VIEW_TAG_PREFIX_BCV plus its file URL,
 * so the loader callbacks at the bottom find the matching row with findViewWithTag and update its
 * state. mExpandMap is shared by OnExpandGroupClick and getView, so a recycled cell restores its
 * group's expanded state.
 */
package com.lorrazo.hkep;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priledor.BookChapterView;
import com.priledor.SelectableRoundedImageView;
import com.priledor.waterfall.StaggeredGridView;
import com.model.ImageLoaderConfigs;
import com.model.Loader;
import com.model.StatusType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.ContentAdapter;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;
import com.lorrazo.hkep.home.HomeBaseFragment;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class HomePageGridFragment extends HomeBaseFragment {

    private String TAG = "HomePageGridFragment";
    private boolean ISLOG = false;
    private StaggeredGridView mListView;

    /**
     * Expanded groups, keyed by the ebookmodulename of a group's first book; only the presence of
     * a key is checked.
     */
    private HashMap<String, Integer> mExpandMap = new HashMap<String, Integer>();
    /**
     * 圖像大小
     */
    private int mImgSizeWH;
    /**
     * Prefix of the tag set on each chapter row; the loader callbacks rebuild the same string from
     * a file URL to find that row.
     */
    public static final String VIEW_TAG_PREFIX_BCV = "BCV_";
    public static final Integer[] homeCellId = new Integer[]{
            R.id.chapter_1, R.id.chapter_2, R.id.chapter_3, R.id.chapter_4, R.id.chapter_5,
            R.id.chapter_6, R.id.chapter_7, R.id.chapter_8, R.id.chapter_9, R.id.chapter_10,

    };

    /**
     * Each element is a group; its getBooks() list holds the books shown as chapter rows. A null
     * list makes getCount return 0.
     */
    private ArrayList<EBookBean> mEBookList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated here, before initListView, because initListView looks up the grid
        // inside mMainLayout.
        mMainLayout = (ViewGroup) View.inflate(mActivity, R.layout.fragment_homepage_grid, null);
        initListView();
    }

    public void setEBookList(ArrayList<EBookBean> bookList) {
        this.mEBookList = bookList;

    }

    /**
     * 語言變化
     */
    public void changeLanguage() {


    }

    /**
     * Toggles one group's expanded state. The key is the module name of the group's first book,
     * the same key getView checks, so the state survives cell recycling.
     */
    class OnExpandGroupClick implements View.OnClickListener {
        View groupView;
        ArrayList<EBookBean> ebooks;

        public OnExpandGroupClick(View groupView, ArrayList<EBookBean> ebooks) {
            super();
            this.groupView = groupView;
            this.ebooks = ebooks;
        }

        @Override
        public void onClick(View v) {
            // An empty group has no key to toggle, so the click does nothing.
            if (ebooks.isEmpty()) return;
            EBookBean eBookBean = ebooks.get(0);
            if (mExpandMap.containsKey(eBookBean.getEbookmodulename())) {
                mExpandMap.remove(eBookBean.getEbookmodulename());
                groupView.findViewById(R.id.view_expand).setBackgroundResource(R.drawable.bs_thumb_down);
            } else {
                mExpandMap.put(eBookBean.getEbookmodulename(), 0);
                groupView.findViewById(R.id.view_expand).setBackgroundResource(R.drawable.bs_thumb_up);
            }
            // Visibility is read back from the map after the toggle, so the detail block always
            // agrees with the arrow drawable just set.
            groupView.findViewById(R.id.group_auth_editor_publisher).setVisibility(mExpandMap.containsKey(eBookBean.getEbookmodulename()) ? View.VISIBLE : View.GONE);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Caches the cell's child views; it is stored as the cell's tag and read back when getView
     * reuses a cell.
     */
    public class BookitemHodler {
        SelectableRoundedImageView group_img_up;
        ImageView imageview_publisher;

        View group_download;
        LinearLayout group_chapter;
        View group_name;
        View view_expand;
        View line_authoreditor;
        View group_auth_editor_publisher;
        View group_author;
        View group_editor;

        TextView textview_seriesname;
        TextView textview_ebookname;

        public BookitemHodler(View view) {
            group_img_up = (SelectableRoundedImageView) view.findViewById(R.id.group_img_up);
            imageview_publisher = (ImageView) view.findViewById(R.id.imageview_publisher);
            group_download = view.findViewById(R.id.group_download);
            group_chapter = (LinearLayout) view.findViewById(R.id.group_chapter);
            group_name = view.findViewById(R.id.group_name);
            view_expand = view.findViewById(R.id.view_expand);
            line_authoreditor = view.findViewById(R.id.line_authoreditor);
            group_auth_editor_publisher = view.findViewById(R.id.group_auth_editor_publisher);
            group_author = view.findViewById(R.id.group_author);
            group_editor = view.findViewById(R.id.group_editor);
            textview_seriesname = (TextView) view.findViewById(R.id.textview_seriesname);
            textview_ebookname = (TextView) view.findViewById(R.id.textview_ebookname);
        }
    }

    private void initListView() {
        mListView = (StaggeredGridView) mMainLayout.findViewById(R.id.gridview);
        mListView.setSelector(new ColorDrawable(0));
        mListView.setItemMargin(Utils.dipToPixels(mActivity, 12));
        mListView.setGridPadding(Utils.dipToPixels(mActivity, 7), 0, Utils.dipToPixels(mActivity, 7), 0);
        // Cover size is a quarter of the display width in landscape and a third in portrait, minus
        // Utils.dipToPixels(mActivity, 50). For a width of 1080 where that call returns 150,
        // portrait gives 360 − 150 = 210.
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mImgSizeWH = (mActivity.getWindowManager().getDefaultDisplay().getWidth() / 4)
                    - Utils.dipToPixels(mActivity, 50);
        } else {
            mImgSizeWH = (mActivity.getWindowManager().getDefaultDisplay().getWidth() / 3)
                    - Utils.dipToPixels(mActivity, 50);
        }
        mListViewAdapter = new ContentAdapter() {
            // Field of the adapter, so one flag is shared by the download buttons of every cell.
            boolean isloadgroup = true;

            @SuppressLint("InflateParams")
            @Override
            public View getView(int groupPosition, View convertView, ViewGroup parent) {
                // groupPosition indexes mEBookList directly; getCount keeps it within the list's
                // size.
                EBookBean eBookBean = mEBookList.get(groupPosition);
                final ArrayList<EBookBean> ebooks = eBookBean.getBooks();
                // A group with no books returns the incoming view unchanged, or a new row if there is none.
                if (ebooks == null) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(mActivity).inflate(R.layout.listcell_waterfall, null);
                        // A holder is stored even here, so a later reuse of this view in the
                        // branch below can cast its tag.
                        convertView.setTag(new BookitemHodler(convertView));
                    }
                    return convertView;
                }
                BookitemHodler holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(mActivity).inflate(R.layout.listcell_waterfall, null);
                    holder = new BookitemHodler(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (BookitemHodler) convertView.getTag();
                }

                //下載
                holder.group_download.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isloadgroup) {
                            isloadgroup = false;
                            loadBooks(ebooks);
                            isloadgroup = true;
                        }
                    }

                    // Starts a download for each book whose status is StatusType_DownLoad. If no
                    // book in the group needs one, closeLoaders is called for the whole group
                    // instead.
                    private void loadBooks(ArrayList<EBookBean> ebooks) {
                        boolean isloading = false;
                        for (int i = 0; i < ebooks.size(); i++) {
                            EBookBean eBookBean = ebooks.get(i);
                            StatusType statusType = getBookStatus(eBookBean);
                            if (statusType == StatusType.StatusType_DownLoad) {
                                isloading = true;
                                // The hosting activity must implement Loader.LoaderTaskListener,
                                // or this cast throws ClassCastException.
                                Loader.getInstance().startDownLoad((Loader.LoaderTaskListener) mActivity, mActivity, eBookBean.getEbookfileurl(), eBookBean.getEbookcode(), eBookBean.getEbookupdatetime());
                            }
                        }
                        if (!isloading) {
                            Loader.getInstance().closeLoaders(ebooks);
                        }
                    }
                });

                //展開
                holder.group_name.setOnClickListener(new OnExpandGroupClick(convertView, ebooks));

                LinearLayout group_chapter = (LinearLayout) convertView.findViewById(R.id.group_chapter);
                BookChapterView bookChapterView;

                // A recycled cell may hold more chapter rows than this group needs; rows are
                // hidden first and the loop below shows only the first ebooks.size(). With 5 rows
                // and 3 books, rows 0 to 2 are reused and shown, rows 3 and 4 stay gone.
                if (group_chapter.getChildCount() > ebooks.size()) {
                    for (int i = 0; i < group_chapter.getChildCount(); i++) {
                        if (group_chapter.getChildCount() >= i) {
                            ((BookChapterView) group_chapter.getChildAt(i)).setVisibility(View.GONE);
                        }
                    }
                }
                // Existing rows are reused by index and new ones are appended when short; rows are
                // never removed, so a cell keeps the largest number of rows it has held.
                for (int ebookPosition = 0; ebookPosition < ebooks.size(); ebookPosition++) {
                    int ebooksize = ebookPosition;
                    if (ebookPosition < group_chapter.getChildCount()) {
                        bookChapterView = (BookChapterView) group_chapter.getChildAt(ebookPosition);
                    } else {
                        bookChapterView = new BookChapterView(mActivity);
                        group_chapter.addView(bookChapterView);
                    }
                    bookChapterView.setVisibility(View.VISIBLE);
                    final EBookBean ebookBean = ebooks.get(ebookPosition);
                    // This tag links the row to its file URL for the loader callbacks; if two rows
                    // share a URL, findViewWithTag returns only the first it finds.
                    bookChapterView.setTag(VIEW_TAG_PREFIX_BCV + ebookBean.getEbookfileurl());
                    try {
                        // The group's series name, title, subject and publisher are copied onto
                        // each child bean, changing the beans in the group's list, so initView and
                        // the header code below see complete data.
                        ebookBean.ebookseriesname = eBookBean.ebookseriesname;
                        ebookBean.ebookname = eBookBean.ebookname;
                        ebookBean.subjectcode = eBookBean.subjectcode;
                        ebookBean.publisher = eBookBean.publisher;
                        ebookBean.subjectname = eBookBean.subjectname;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    bookChapterView.initView(ebookBean, getBookStatus(ebookBean));
                    // Only the last row gets the bottom background; with 3 books that is index 2.
                    if (ebooksize == ebooks.size() - 1) {
                        bookChapterView.setLoadMsgBg(R.drawable.bg_bookchapter_loadmsg_bottom);
                        bookChapterView.setBottomLines(0);
                    } else {
                        bookChapterView.setLoadMsgBg(R.drawable.bg_bookchapter_loadmsg_normal);
                        bookChapterView.setBottomLines(0);
                    }

                    bookChapterView.tvBookName.setTag(ebookBean.ebookmodulename);
                }
                if (!ebooks.isEmpty()) {
                    // From here on eBookBean is the first child, which just received the group's
                    // fields; an empty group keeps the group bean.
                    eBookBean = ebooks.get(0);
                }
                // Restores the expanded state for a reused cell, using the same key as
                // OnExpandGroupClick.
                holder.group_auth_editor_publisher.setVisibility(mExpandMap.containsKey(eBookBean.ebookmodulename) ? View.VISIBLE : View.GONE);
                if (mExpandMap.containsKey(eBookBean.ebookmodulename)) {
                    holder.view_expand.setBackgroundResource(R.drawable.bs_thumb_up);
                } else {
                    holder.view_expand.setBackgroundResource(R.drawable.bs_thumb_down);
                }
                // only bind text and images while the grid is idle
                if (mListView.scrollstate == 0) {
                    String strebookseriesname = eBookBean.ebookseriesname;
                    String strebookname = eBookBean.ebookname;
                    // When both names are empty the series line is hidden and the module name is
                    // shown as the title.
                    if (Utils.isTextEmpty(strebookseriesname) && Utils.isTextEmpty(strebookname)) {
                        holder.textview_seriesname.setVisibility(View.GONE);
                        holder.textview_seriesname.setText("");
                        holder.textview_ebookname.setText(eBookBean.ebookmodulename);
                    } else {
                        holder.textview_seriesname.setVisibility(View.VISIBLE);
                        holder.textview_seriesname.setText(strebookseriesname);
                        holder.textview_ebookname.setText(strebookname);
                    }


                    EBookBean.Publisher publisher = eBookBean.publisher;
                    // With a publisher the logo is loaded and the title set bold; without one, any
                    // pending logo load is cancelled and the image cleared so a reused cell does
                    // not show another group's logo.
                    if (publisher != null) {
                        ImageLoader.getInstance().displayImage(publisher.publishernamesmalllogo, holder.imageview_publisher, ImageLoaderConfigs.displayImageOptions);
                        ((HKEPEbookApp) mActivity.getApplication()).setNewTypeface(mActivity, holder.textview_seriesname,
                                holder.textview_ebookname);
                        holder.textview_ebookname.getPaint().setFakeBoldText(true);
                    } else {
                        ImageLoader.getInstance().cancelDisplayTask(holder.imageview_publisher);
                        holder.imageview_publisher.setImageDrawable(null);
                        holder.textview_ebookname.getPaint().setFakeBoldText(false);
                    }

                    // The cover is requested on every idle bind.
                    ImageLoader.getInstance().displayImage(eBookBean.ebookcoverurl, holder.group_img_up,
                            ImageLoaderConfigs.displayImageOptionsGridBg);
                }
                return convertView;
            }

            @Override
            public int getCount() {
                // A null or empty list gives an empty grid.
                if (mEBookList == null || mEBookList.size() <= 0) {
                    return 0;
                }
                return mEBookList.size();
            }
        };

        mListView.setAdapter(mListViewAdapter);
        // Pull-to-refresh asks the host to reload the list, so the host must be a
        // HomePageActivity; complete() ends the refresh.
        mListView.setOnRefreshListener(new StaggeredGridView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((HomePageActivity) mActivity).getEBookList();
            }
        });
        mListViewAdapter.notifyDataSetChanged();

    }

    /**
     * mListView is set in onCreate, so a call before that does nothing.
     */
    public void complete() {
        if (mListView != null) {
            mListView.complete();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.e(TAG, "onResume", ISLOG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void taskLoadStarted(String fileURL) {
        // Each loader callback finds its row by tag; a null result means no row for that URL is
        // currently attached to the grid, and the event is dropped. Such a row gets its status
        // from getBookStatus the next time it is bound.
        BookChapterView bookChapterView = (BookChapterView) mListView.findViewWithTag(VIEW_TAG_PREFIX_BCV + fileURL);
        if (bookChapterView == null)
            return;

        bookChapterView.initLoaderLoadingView();
        // The status field is set directly, beside the view change, so the row reports Loading
        // from now on.
        bookChapterView.mStatusType = StatusType.StatusType_Loading;
    }

    @Override
    public void taskLoadFinished(String fileURL, String moduleId, String updatetime) {
        BookChapterView bookChapterView = (BookChapterView) mListView.findViewWithTag(VIEW_TAG_PREFIX_BCV + fileURL);
        if (bookChapterView == null)
            return;

        // After the download ends, the row switches to its unzip view.
        bookChapterView.initUnzipView();
    }

    @Override
    public void zipTaskFinished(String fileURL, String moduleId, String updatetime) {
    }

    @Override
    public void cachePageFinished(String fileURL, String moduleId, String updatetime) {
        Log.e(TAG, "cachePageFinished ::" + fileURL);
        // Caching pages is the last step here, so the row moves to its finished view.
        BookChapterView bookChapterView = (BookChapterView) mListView.findViewWithTag(VIEW_TAG_PREFIX_BCV + fileURL);
        if (bookChapterView == null)
            return;

        bookChapterView.initFinishView();
    }

    @Override
    public void startUnZip(String fileURL, String moduleId, String updatetime) {
        Log.e(TAG, "startUnZip ::" + fileURL);
        BookChapterView bookChapterView = (BookChapterView) mListView.findViewWithTag(VIEW_TAG_PREFIX_BCV + fileURL);
        if (bookChapterView == null)
            return;

        bookChapterView.initUnzipView();
    }

    @Override
    public void updateLoadProgress(Object[] params) {
        // params[0] is the file URL; the casts below need params[1] and params[2] to be Integer,
        // params[3] Long and params[4] String.
        BookChapterView bookChapterView = (BookChapterView) mListView.findViewWithTag(VIEW_TAG_PREFIX_BCV + params[0]);
        if (bookChapterView == null)
            return;

        bookChapterView.setUpdateProgress((String) params[0], (Integer) params[1], (Integer) params[2], (Long) params[3], (String) params[4]);

    }

    @Override
    public void updateUnZipProgerss(Object[] params) {
        BookChapterView bookChapterView = (BookChapterView) mListView.findViewWithTag(VIEW_TAG_PREFIX_BCV + params[0]);
        if (bookChapterView == null)
            return;

        // Unzip progress is passed on as the string form of params[1].
        bookChapterView.setUnzipPregress(((Integer) params[1]).intValue() + "");
    }

    @Override
    public void updateCachePageProgress(Object[] params) {
        BookChapterView bookChapterView = (BookChapterView) mListView.findViewWithTag(VIEW_TAG_PREFIX_BCV + params[0]);
        if (bookChapterView == null)
            return;
        // params[1] and params[2] must be Integer for these casts.
        bookChapterView.setCachePagePregress((Integer) params[1], (Integer) params[2]);
    }

    @Override
    public void loadError(String fileURL, String moduleId, String updatetime) {
        Log.e(TAG, "loadError ::" + fileURL);
        BookChapterView bookChapterView = (BookChapterView) mListView.findViewWithTag(VIEW_TAG_PREFIX_BCV + fileURL);
        if (bookChapterView == null)
            return;
        // On error the row is returned to its initial view.
        bookChapterView.resetView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // When the fragment is shown again the grid rebinds, so rows pick up status changes and
        // any list set while hidden.
        if (!hidden) {
            if (mListViewAdapter != null) {
                mListViewAdapter.notifyDataSetChanged();
            }
        }
    }
}
