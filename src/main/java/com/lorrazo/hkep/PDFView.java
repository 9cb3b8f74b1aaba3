/*
 * Hosts a MuPDF page reader inside a FrameLayout and surrounds it with a top bar, a bottom bar, a
 * sidebar, a search panel, a page seek bar, a full-screen baffle view and a navigation-arrow
 * overlay. The constructor takes the MuPDFCore from mDocView and builds these pieces in a fixed
 * order, then registers a Handler with InteractionControler so class-session messages can lock,
 * unlock or move pages. Each page change flows from the ReaderListen callback into loadPage, which
 * stores the reading position, refreshes the sidebar and search highlights, and reports the page
 * when a teacher's session is running. startDoubleWin and closeDoubleWin switch which toolbar
 * groups are visible. Teardown goes through destory or destoryDoubleWin, which save the page,
 * unregister handlers and shut down the core.
 */
package com.lorrazo.hkep;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;
import com.selrorel.PersonalFileTransfers;
import com.lorrarix.CacheHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.priledor.CustomSeekBar;
import com.priledor.bookmark.PopupViewBookMark;
import com.priledor.sidebar.SearchHandler;
import com.priledor.sidebar.SidebarHandler3;
import com.model.Configs;
import com.model.DataLoader;
import com.model.Defines;
import com.model.EventManager;
import com.model.MessageManager;
import com.model.data.toolbox.ToolboxItem;
import com.galmevia.PagingSeekbar;
import com.galmevia.view.AppendViewGoup;
import com.galmevia.view.BaffleView;
import com.galmevia.view.MUPDFReaderView;
import com.galmevia.view.MUPDFView;
import com.galmevia.view.PDFZoomView;
import com.galmevia.view.ReaderView;
import com.util.ContentAdapter;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.db.bean.EbookConfig;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;
import com.lorrazo.hkep.xmpp.InteractionControler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Every context access is cast to MainActivity, so this view only works when the Activity passed
 * to the constructor is a MainActivity.
 */
@SuppressLint({ "ClickableViewAccessibility", "InflateParams", "HandlerLeak" })
public class PDFView extends MUPDFView
{

    // Log tag used by the Log and LogUtil calls below.
    public static String TAG = "com.lorrazo.hkep.PDFView";
    // Reader configuration: language is checked for a comma by isDoubleLanguge, and
    // getOrientation() picks the toolbar layout in startDoubleWin and closeDoubleWin.
    public EbookConfig.Config bookConfig;
    private BaffleView mBaffleView;
    // Set by setEBookObj; it drives the thumbnail path and the module-name label.
    public EBookBean eBookBean;
    public SidebarHandler3 mSidebarHandler;
    private SearchHandler mSearchHandler;
    private ReaderPageGroupTop mReaderPageGroupTop;
    public ReaderPageGroupBottom mReaderPageGroupBottom;
    private PopupViewBookMark mPopupViewBookMark;
    private PagingSeekbar pagingSeekbar;
    public PersonalFileTransfers mPersonalFileTransfers;
    public MuPDFCore mMuPDFCore;
    private Context mContext;
    private String mCurrentEBookPath;
    public float mSourceScale = 1.0f;
    private Handler mResHandler = null;
    // Handler registered with InteractionControler in initInteractionControler; kept in a field so
    // destory, destoryDoubleWin and onDetachedFromWindow can unregister it.
    private Handler mHandler = null;
    // When true, loadPage stores the position in MainActivity's refer page cache map rather than
    // the last-read-page preference, and the destroy paths skip saving the page.
    private boolean mIsReferBook = false;
    private PopupWindow mReferBookWin;
    private View mReferBookView;
    private ListView mReferListview;
    // Duration in milliseconds of each toolbar slide animation in onDoubleTapUp.
    final int mDuration = 300;
    private RelativeLayout mViewNavi;
    private long mClickDuration = 650L;
    private long mLastTime;
    // Stays true until startDoubleWin is given false; while true, a tap on the module-name label
    // in onReaderBottomClick is ignored.
    private boolean mIsFirstPdfview = true;
    boolean mIsDoublePageClick = false;
    // Flag passed to every LogUtil.e call in this class.
    private boolean ISLOG = true;

    public MuPDFCore getMuPDFCore()
    {
        return mMuPDFCore;
    }

    // Builds the reader around an already opened document. Child views are added in a set order,
    // and later FrameLayout children draw above earlier ones: top bar, bottom bar, baffle view,
    // then the navigation overlay last.
    public PDFView(final Activity ctx, final String mCurrentEBookPath, final String key,
                   final String password, EbookConfig.Config bookConfig)
    {
        super(ctx, mCurrentEBookPath, key, password);
        this.mContext = ctx;
        this.bookConfig = bookConfig;
        // When the document view holds no core, the constructor stops here. In that case the
        // toolbars, handlers, seek bar and navigation view are never created and their fields stay
        // null.
        if (mDocView.getMuPDFCore() == null) return;
        mMuPDFCore = mDocView.getMuPDFCore();
        DataLoader.getInstance().setFlipPath(mCurrentEBookPath);
        mPersonalFileTransfers = new PersonalFileTransfers(mMuPDFCore);
        this.mCurrentEBookPath = mCurrentEBookPath;

        mReaderPageGroupTop = new ReaderPageGroupTop(ctx);
        mReaderPageGroupTop.initConvertView(ctx, this);
        // The top bar is a fixed 55dp high and pinned to the top edge. The bottom bar wraps its
        // content and is pinned to the bottom edge.
        FrameLayout.LayoutParams topParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Utils.dipToPixels(ctx, 55), Gravity.TOP);
        addView(mReaderPageGroupTop, topParam);

        mReaderPageGroupBottom = new ReaderPageGroupBottom(ctx);
        mReaderPageGroupBottom.setMUPDFReaderView(mDocView);
        FrameLayout.LayoutParams bottomParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        addView(mReaderPageGroupBottom, bottomParam);
        mSidebarHandler = new SidebarHandler3(ctx, this);
        mSidebarHandler.setReaderView(mDocView);
        // Passes the highest zero-based page index rather than the page count. For example, a
        // 100-page book gives 99.
        mSidebarHandler.setPageSum(mMuPDFCore.countBookPages() - 1);

        mSearchHandler = new SearchHandler(ctx, this);
        mSearchHandler.setReaderView(mDocView);
        // searchListen turns on the search-result overlays on the page views. closedListen hides
        // the panel's background and clears the overlays only when a search has produced results.
        mSearchHandler.setOnSearchHandlerListener(new SearchHandler.OnSearchHandlerListener()
        {
            @Override
            public void searchListen()
            {
                mDocView.notifyShowViews(1, 17, true);
            }

            @Override
            public void closedListen()
            {
                mReaderPageGroupBottom.findViewById(R.id.view_search_downbg).setVisibility(View.GONE);
                if (mSearchHandler.mResultArray != null)
                {
                    mDocView.notifyShowViews(1, 17, false);
                }

            }
        });

        // The order of these calls matters. createPageSlideer reads buttons from
        // mReaderPageGroupBottom. createNaviView installs a ReaderListen that uses pagingSeekbar.
        // checkOrderStatus also writes pagingSeekbar.mPageTurnable. initInteractionControler comes
        // last, so messages arrive only once everything is built.
        createPageSlideer();
        createBaffleView();
        createNaviView();
        checkOrderStatus();
        initInteractionControler();
    }

    // Returns the directory part of the book path, including its trailing slash. For example,
    // "/a/b/book.pdf" gives "/a/b/". A path with no slash gives an empty string, because
    // lastIndexOf returns -1 and -1 + 1 = 0.
    public String getEbookDirs()
    {
        if (Utils.isTextEmpty(mCurrentEBookPath)) return "";
        return mCurrentEBookPath.substring(0, mCurrentEBookPath.lastIndexOf("/") + 1);
    }


    public String getCurrentEBookPath()
    {
        return mCurrentEBookPath;
    }

    @Override
    public MUPDFReaderView getMUPDFReaderView()
    {
        return mDocView;
    }

    public SearchHandler getSearchHandler()
    {
        return mSearchHandler;
    }

    // Reads MainActivity's hanzi-display flag.
    public boolean getHintIsHanzi()
    {
        return ((MainActivity) mContext).mIsHanziShow;
    }

    public boolean getHintIsPinyin()
    {
        return ((MainActivity) mContext).mIsPinyinShow;
    }

    // Writes the flag on MainActivity and returns the value just assigned.
    public boolean setIsShowTopToolsBar(boolean isShowTopToolsBar)
    {
        return ((MainActivity) mContext).isShowTopToolsBar = isShowTopToolsBar;
    }

    // Treats a comma-separated language list, such as "a,b", as a two-language book.
    public boolean isDoubleLanguge()
    {
        if (bookConfig.language.contains(","))
        {
            LogUtil.e(TAG, "isDoubleLanguge= 双语--" + bookConfig.language, ISLOG);
            return true;
        } else
        {
            return false;
        }
    }

    public String getCurrentLanguage()
    {
        // Returns "" until the top bar exists. Otherwise the top bar chooses the language using
        // MainActivity.isLanguageDefault.
        return mReaderPageGroupTop != null ? mReaderPageGroupTop.getCurrentLanguage((((MainActivity) mContext).isLanguageDefault)) : "";
    }

    // Fills the whole view. Because it is added after both toolbars, it draws above them.
    // onDoubleTapUp shows it when the toolbars slide in and hides it when they slide out.
    private void createBaffleView()
    {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        mBaffleView = new BaffleView(mContext);
        addView(mBaffleView, layoutParams);
    }

    // Handles bottom-bar clicks that need the reader, search or refer-book popup. Any other id is
    // passed on to the bottom bar itself.
    public void onReaderBottomClick(View view)
    {
        switch (view.getId())
        {
            case R.id.group_double_window:
                int row = mDocView.getRow();
                // This case only undoes a multi-row layout. With row 2, it switches the icon, sets
                // row 1 and saves false as the double-page preference. With row 1 already set, the
                // click does nothing.
                boolean isReset = row > 1;
                Log.e("aa", "->double_window click");
                if (isReset)
                {
                    mReaderPageGroupBottom.findViewById(R.id.view_double_page).setBackgroundResource(R.drawable.bb_1page);
                    mDocView.setRow(1);
                    SharedPreferencesHandler.saveIsDoublePage(mContext, !isReset);
                }
                break;
            case R.id.textview_doublewin_modulename:
                // The first view of a double window has no refer-book list to open.
                if (mIsFirstPdfview) return;
                showReferPopupView();
                break;
            case R.id.group_search:
                if (mSearchHandler == null) return;
                // The overlays are set to the opposite of the panel's visibility before moveView
                // runs. The panel background then follows the visibility read after moveView.
                if (mSearchHandler.mResultArray != null)
                {
                    mDocView.notifyShowViews(1, 17, !mSearchHandler.getIsShowView());
                }
                mSearchHandler.moveView();
                mReaderPageGroupBottom.findViewById(R.id.view_search_downbg).setVisibility(mSearchHandler.getIsShowView() ? View.VISIBLE : View.GONE);
                break;
            default:
                mReaderPageGroupBottom.onReaderBottomClick(view);
                break;
        }
    }

    public void pinyinClick(boolean isPinyinSelect)
    {
        // Broadcasts a show or hide for the "pinyin" layer to cached page views. hanziClick sends
        // the same call for "zh-hans".
        mDocView.notifyCacheViews(3, 6, "pinyin", isPinyinSelect);
    }

    public void hanziClick(boolean isHanziSelect)
    {
        mDocView.notifyCacheViews(3, 6, "zh-hans", isHanziSelect);
    }

    // Builds the refer-book popup on first use and reuses it after that. The list of book codes is
    // fetched only at that first build. Later calls just show the popup again and flip the arrow
    // icon to "up".
    public void showReferPopupView()
    {
        if (mReferBookView == null)
        {
            mReferBookView = ViewGroup.inflate(mContext, R.layout.referbook_poplayout, null);
            // The popup is 2dp narrower than the module-name label. Its row cells use the label's
            // full width and a height of 45dp.
            mReferBookWin = new PopupWindow(mReferBookView, mReaderPageGroupBottom.findViewById(
                    R.id.textview_doublewin_modulename).getWidth() - Utils.dipToPixels(mContext, 2), ViewGroup.LayoutParams.WRAP_CONTENT);

            mReferBookWin.setFocusable(true);
            // A fully transparent background drawable lets the focusable popup close on an outside
            // touch.
            mReferBookWin.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0x00, 0x00, 0x00)));
            mReferListview = (ListView) mReferBookView.findViewById(R.id.referbook_poplistview);
            final ArrayList array = ((MainActivity) mContext).getReferEbookcodeList();
            ContentAdapter adapter = new ContentAdapter()
            {

                @Override
                public int getCount()
                {
                    return array.size();
                }

                @Override
                public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
                {
                    LinearLayout view = null;
                    if (paramView == null)
                    {
                        view = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.referbook_poplistcell, null);
                        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                                mReaderPageGroupBottom.findViewById(R.id.textview_doublewin_modulename).getWidth(),
                                Utils.dipToPixels(mContext, 45));
                        view.setLayoutParams(params);
                    } else
                    {
                        view = (LinearLayout) paramView;
                    }
                    String showName = ((MainActivity) mContext).getModuleName(((MainActivity) mContext).getReferObjByEbookcode((String) array.get(paramInt)));
                    try
                    {
                        // Long names are measured in GBK bytes, where each CJK character takes 2
                        // bytes. For example, nine Chinese characters are 18 bytes, which is over
                        // 16, so the name is cut by Utils.substring and "..." is added.
                        if (showName.getBytes("GBK").length > 16)
                        {
                            showName = Utils.substring(showName, 16);
                            showName += "...";
                        }
                    } catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                    ((TextView) view.findViewById(R.id.referbook_popcell_text)).setText(showName);
                    // The last row hides its divider line, and every other row shows it. Rows are
                    // recycled, so both branches are needed.
                    if (paramInt == array.size() - 1)
                    {
                        view.findViewById(R.id.line).setVisibility(View.GONE);
                    } else
                    {
                        view.findViewById(R.id.line).setVisibility(View.VISIBLE);
                    }
                    return view;
                }

            };

            mReferListview.setAdapter(adapter);
            mReferListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {

                @Override
                public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
                {
                    // Choosing the book already open returns without dismissing the popup.
                    if (((MainActivity) mContext).getCurrentReferEbookcode().equalsIgnoreCase((String) array.get(paramInt)))
                    {
                        return;
                    }
                    mReferBookWin.dismiss();
                    // Switches to the chosen refer book only if DataLoader reports it exists.
                    // Otherwise the popup closes and the referbook_notexist message is shown.
                    if (DataLoader.getInstance().isXmppEBookExist((String) array.get(paramInt)))
                    {
                        ((MainActivity) mContext).turnReferBook((String) array.get(paramInt));
                    } else
                    {
                        Defines.showMsgDialog(mContext, R.string.referbook_notexist);
                    }

                }
            });
            // Whatever closes the popup, the arrow goes back to the "down" icon.
            mReferBookWin.setOnDismissListener(new PopupWindow.OnDismissListener()
            {

                @Override
                public void onDismiss()
                {
                    mReaderPageGroupBottom.findViewById(R.id.view_arrow).setBackgroundResource(R.drawable.down_btn_doublescreen);
                }
            });
        }
        // Placed at the bottom-right of the window, 11dp from the right edge and 45dp from the
        // bottom.
        mReferBookWin.showAtLocation((View) mReaderPageGroupBottom.findViewById(R.id.textview_doublewin_modulename), Gravity.BOTTOM
                | Gravity.RIGHT, Utils.dipToPixels(mContext, 11), Utils.dipToPixels(mContext, 45));
        mReaderPageGroupBottom.findViewById(R.id.view_arrow).setBackgroundResource(R.drawable.up_btn_doublescreen);
    }

    // Toggles the bookmark panel. On first use it is created, given a dismiss listener and added.
    // On later calls, the visibility of the top bar's bookmark background decides whether to
    // remove the panel or add it back and refresh its data.
    public void showPopupViewBookMark()
    {
        if (mPopupViewBookMark == null)
        {
            mPopupViewBookMark = new PopupViewBookMark(mContext);
            mPopupViewBookMark.setMUPDFReaderView(mDocView);
            mPopupViewBookMark.setPageSum(mMuPDFCore.countBookPages() - 1);
            mPopupViewBookMark.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    mPopupViewBookMark.setVisibility(View.GONE);
                    mReaderPageGroupTop.findViewById(R.id.view_bookmark_downbg).setVisibility(View.GONE);
                    // A dismiss from inside the panel also detaches it, so the next call's isShown
                    // check finds the background gone and re-adds the panel.
                    removeView(mPopupViewBookMark);
                }
            });
            addView(mPopupViewBookMark);
            mReaderPageGroupTop.findViewById(R.id.view_bookmark_downbg).setVisibility(View.VISIBLE);
            mPopupViewBookMark.setVisibility(View.VISIBLE);
            mPopupViewBookMark.refreshData();
        } else
        {
            if (mReaderPageGroupTop.findViewById(R.id.view_bookmark_downbg).isShown())
            {
                mPopupViewBookMark.setVisibility(View.GONE);
                mReaderPageGroupTop.findViewById(R.id.view_bookmark_downbg).setVisibility(View.GONE);
                removeView(mPopupViewBookMark);
            } else
            {
                addView(mPopupViewBookMark);
                mReaderPageGroupTop.findViewById(R.id.view_bookmark_downbg).setVisibility(View.VISIBLE);
                mPopupViewBookMark.setVisibility(View.VISIBLE);
                mPopupViewBookMark.refreshData();
            }
        }

    }

    // Connects the page seek bar to the core and reader. The thumbnail arrows step by the current
    // row count. For example, at position 6 with two rows, left selects 4 and right selects 8. No
    // bound is checked here.
    private void createPageSlideer()
    {
        CustomSeekBar seekBar = (CustomSeekBar) findViewById(R.id.page_slider);
        pagingSeekbar = new PagingSeekbar();
        pagingSeekbar
                .init(mContext,this, seekBar, mMuPDFCore, mDocView, mPageSliderRes);

        mReaderPageGroupBottom.findViewById(R.id.group_thumbnail_left).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View paramView)
            {
                mDocView.selectPosition(mDocView.getCurrentPosition() - (mDocView.mRow));
            }
        });
        mReaderPageGroupBottom.findViewById(R.id.group_thumbnail_right).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View paramView)
            {
                mDocView.selectPosition(mDocView.getCurrentPosition() + (mDocView.mRow));
            }

        });
    }

    // A null book is ignored. Otherwise the book is passed to the top bar and sidebar, the
    // thumbnail folder is derived from the book's cache directory and code, and the module-name
    // label is set with the 16-GBK-byte truncation.
    public void setEBookObj(EBookBean ebook)
    {
        if (ebook == null) return;
        eBookBean = ebook;
        if (mReaderPageGroupTop != null)
        {
            mReaderPageGroupTop.setEbookObj(eBookBean);
        }
        mThunbnailPath = CacheHandler.getInstance().getBookDirs(mContext, eBookBean.ebookcode).getAbsolutePath()
                + "/" + Defines.getEbookDirs(eBookBean.ebookcode) + "/thumbnails";
        if (mSidebarHandler != null)
        {
            mSidebarHandler.setEBookObj(ebook);
        }
        // This catch handles any Exception, so a null module name leaves the label unchanged
        // instead of failing.
        try
        {
            String showName = eBookBean.ebookmodulename;
            if (showName.getBytes("GBK").length > 16)
            {
                showName = Utils.substring(showName, 16);
                showName += "...";
            }
            ((TextView) mReaderPageGroupBottom.findViewById(R.id.textview_doublewin_modulename)).setText(showName);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    // Thumbnail folder for the current book, set by setEBookObj as "<book cache dir>/<ebook
    // dirs>/thumbnails".
    public String mThunbnailPath;

    // Chooses the start page in this order. If the intent has isForceEnter, its "page" extra is
    // used. Otherwise a normal book resumes at its saved last-read page. A refer book starts at
    // page 0.
    public void setIsReferBook(boolean isReferBook)
    {
        this.mIsReferBook = isReferBook;
        int selectPage = 0;
        if (((MainActivity) mContext).getIntent().getBooleanExtra("isForceEnter", false))
        {
            selectPage = ((MainActivity) mContext).getIntent().getIntExtra("page", 0);
        } else if (!mIsReferBook)
        {
            selectPage = SharedPreferencesHandler.getLastReadPage(mContext, DataLoader.getInstance().getCurrentEbookcode());
        }
        if (mDocView != null)
        {
            mDocView.selectPosition(selectPage);
        }
    }

    // Jumps to a zero-based page index. Any exception from the reader is logged and ignored.
    public void gotoPageForReferBook(int pageNo)
    {
        try
        {
            if (mDocView != null)
            {
                mDocView.setDisplayedViewIndex(pageNo);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    // Jumps to a page given as a page label.
    public void gotoPageForReferBook(String pageNum)
    {
        if (mDocView == null) return;
        try
        {
            // Normalises numeric labels. For example, "12.0" becomes "12" and "3.7" becomes "3",
            // since the float cast truncates toward zero. A label that does not parse is passed on
            // to getPDFIndex unchanged.
            pageNum = Integer.parseInt((int) (Float.parseFloat(pageNum)) + "") + "";
        } catch (Exception e)
        {
            try
            {
                e.printStackTrace();
            } catch (Exception e3)
            {
                e3.printStackTrace();
            }
        }
        try
        {
            if (mDocView != null)
            {
                mDocView.setDisplayedViewIndex(mMuPDFCore.getPDFIndex(pageNum));
            }
        } catch (Exception e2)
        {
            e2.printStackTrace();
        }
    }

    public int getCurrentPage()
    {
        if (mDocView != null)
        {

            // This is the reader's zero-based position. -1 is returned only when there is no doc
            // view.
            return mDocView.getCurrentPosition();
        }
        return -1;
    }

    public String getCurrentPageNum(Context mContext)
    {
        // Returns the page label stored in the core's page info for the current position.
        return mMuPDFCore.getPageInfoHandler(getCurrentPage()).pageNumName;
    }

    // Visibility and the enabled state change together, so a hidden button cannot be triggered.
    // The bottom bar is also told, so its own layout code keeps the button consistent.
    public void setDoubleWinIsShowView(boolean isShowView)
    {
        if (mReaderPageGroupBottom != null)
        {
            mReaderPageGroupBottom.findViewById(R.id.group_double_window).setVisibility(
                    isShowView ? View.VISIBLE : View.GONE);
            mReaderPageGroupBottom.findViewById(R.id.group_double_window).setEnabled(isShowView);
            mReaderPageGroupBottom.setIsNeedShowDoubleWinView(isShowView);
        }
    }

    // Prepares the first view of a double window. It closes both side panels, turns scrolling back
    // on and syncs the sidebar to the current page.
    public void setOpenFirstPdfviewDoubleWin()
    {

        closeSidebar();
        closeSearchBar();
        removeControl();
        mSidebarHandler.changePageShow(mDocView.getCurrentPosition());
    }

    // Switches the bars into double-window form. The baffle and top bar are hidden, the bottom bar
    // is disabled, and its tool groups are hidden in favour of the module-name label and arrow.
    // The first view gets a disabled white label with no background. The other view gets an
    // enabled black label with the down arrow. Orientation 1 shows the tag group on the first
    // view, and any other orientation shows it on the other view.
    public void startDoubleWin(boolean isFirstPdfview)
    {
        mIsFirstPdfview = isFirstPdfview;
        if (mBaffleView != null) mBaffleView.setVisibility(View.GONE);
        if (mReaderPageGroupTop != null) mReaderPageGroupTop.setVisibility(View.GONE);
        if (mReaderPageGroupBottom != null)
        {
            mReaderPageGroupBottom.setForbidden(true);
            mReaderPageGroupBottom.findViewById(R.id.group_type).setVisibility(View.GONE);
            mReaderPageGroupBottom.findViewById(R.id.group_box).setVisibility(View.GONE);
            mReaderPageGroupBottom.findViewById(R.id.group_search).setVisibility(View.GONE);
            mReaderPageGroupBottom.findViewById(R.id.group_double_page).setVisibility(View.GONE);
            mReaderPageGroupBottom.findViewById(R.id.group_double_window).setVisibility(View.GONE);
            mReaderPageGroupBottom.findViewById(R.id.textview_doublewin_modulename).setVisibility(View.VISIBLE);
            mReaderPageGroupBottom.findViewById(R.id.view_arrow).setVisibility(View.VISIBLE);
            if (bookConfig.getOrientation() == 1)
            {
                if (!mIsFirstPdfview)
                {
                    mReaderPageGroupBottom.findViewById(R.id.group_doublewin_tag).setVisibility(View.GONE);
                    mReaderPageGroupBottom.findViewById(R.id.view_arrow).setBackgroundResource(R.drawable.down_btn_doublescreen);
                    mReaderPageGroupBottom.findViewById(R.id.textview_doublewin_modulename).setEnabled(true);
                    ((TextView) mReaderPageGroupBottom.findViewById(R.id.textview_doublewin_modulename)).setTextColor(Color.BLACK);
                } else
                {
                    mReaderPageGroupBottom.findViewById(R.id.group_doublewin_tag).setVisibility(View.VISIBLE);
                    mReaderPageGroupBottom.findViewById(R.id.textview_doublewin_modulename).setBackgroundResource(0);
                    mReaderPageGroupBottom.findViewById(R.id.textview_doublewin_modulename).setEnabled(false);
                    ((TextView) mReaderPageGroupBottom.findViewById(R.id.textview_doublewin_modulename)).setTextColor(Color.WHITE);
                }
            } else
            {
                if (!mIsFirstPdfview)
                {
                    mReaderPageGroupBottom.findViewById(R.id.group_doublewin_tag).setVisibility(View.VISIBLE);
                    mReaderPageGroupBottom.findViewById(R.id.view_arrow).setBackgroundResource(R.drawable.down_btn_doublescreen);
                    mReaderPageGroupBottom.findViewById(R.id.textview_doublewin_modulename).setEnabled(true);
                    ((TextView) mReaderPageGroupBottom.findViewById(R.id.textview_doublewin_modulename)).setTextColor(Color.BLACK);
                } else
                {
                    mReaderPageGroupBottom.findViewById(R.id.group_doublewin_tag).setVisibility(View.GONE);
                    mReaderPageGroupBottom.findViewById(R.id.textview_doublewin_modulename).setBackgroundResource(0);
                    mReaderPageGroupBottom.findViewById(R.id.textview_doublewin_modulename).setEnabled(false);
                    ((TextView) mReaderPageGroupBottom.findViewById(R.id.textview_doublewin_modulename)).setTextColor(Color.WHITE);
                }
            }

        }
    }

    // Reverses startDoubleWin. It restores the baffle, the top bar and the bottom tool groups, and
    // hides the label, arrow and tag. It then resyncs the sidebar and redraws the current page.
    public void closeDoubleWin()
    {
        if (mBaffleView != null) mBaffleView.setVisibility(View.VISIBLE);
        if (mReaderPageGroupTop != null) mReaderPageGroupTop.setVisibility(View.VISIBLE);
        mReaderPageGroupTop.refreshHanziPinyinLanguage();
        if (mReaderPageGroupBottom != null)
        {
            mReaderPageGroupBottom.setVisibility(View.VISIBLE);
        }

        mReaderPageGroupBottom.findViewById(R.id.group_doublewin_tag).setVisibility(View.GONE);
        mReaderPageGroupBottom.findViewById(R.id.group_type).setVisibility(View.VISIBLE);
        mReaderPageGroupBottom.findViewById(R.id.group_box).setVisibility(View.VISIBLE);
        mReaderPageGroupBottom.findViewById(R.id.group_search).setVisibility(View.VISIBLE);
        mReaderPageGroupBottom.findViewById(R.id.group_double_window).setVisibility(View.VISIBLE);
        mReaderPageGroupBottom.findViewById(R.id.textview_doublewin_modulename).setVisibility(View.GONE);
        mReaderPageGroupBottom.findViewById(R.id.view_arrow).setVisibility(View.GONE);
        // The double-page button is shown only in landscape and only when the book's orientation
        // is not 0. In portrait it stays hidden.
        if (Configuration.ORIENTATION_LANDSCAPE == mContext.getResources().getConfiguration().orientation)
        {
            if (bookConfig.getOrientation() == 0)
            {
                mReaderPageGroupBottom.findViewById(R.id.group_double_page).setVisibility(View.GONE);

            } else
            {
                mReaderPageGroupBottom.findViewById(R.id.group_double_page).setVisibility(View.VISIBLE);

            }
        } else
        {
            mReaderPageGroupBottom.findViewById(R.id.group_double_page).setVisibility(View.GONE);
        }

        mSidebarHandler.changePageShow(mDocView.getCurrentPosition());
        refreshPage();
    }

    public void refreshPage()
    {
        // Broadcasts a refresh to cached page views for the current position.
        mDocView.notifyCacheViews(11, 17, true, mDocView.getCurrentPosition());
    }

    // Returns a new, empty ToolboxItem when the bottom bar was never built, so callers do not get
    // null.
    public ToolboxItem getToolboxItem()
    {
        if (mReaderPageGroupBottom == null)
        {
            return new ToolboxItem(mContext);
        }
        return mReaderPageGroupBottom.getmToolboxItem();
    }



    public boolean initializePluginMic()
    {
        // Sets the view background colour. The return value is true only outside double-window
        // mode.
        setBackgroundColor(Color.parseColor("#9db58e"));
        return !((MainActivity) mContext).getIsDoubleWin();
    }

    public void pluginTape()
    {
        if (mReaderPageGroupBottom != null)
        {
        }
    }

    // Same reset as the double-window button, but it clears the in-memory Configs.isDoublePage
    // flag instead of writing the preference.
    public void removeDoublePage()
    {
        boolean isReset = mDocView.getRow() > 1;
        if (isReset)
        {
            mReaderPageGroupBottom.findViewById(R.id.view_double_page).setBackgroundResource(R.drawable.bb_1page);
            mDocView.setRow(1);
            Configs.isDoublePage = false;
        }
    }

    // Only View.VISIBLE has an effect, and it closes the sidebar. Any other value does nothing.
    public void painterGroupStatus(int groupStatus)
    {

        if (groupStatus == View.VISIBLE)
        {
            if (mSidebarHandler != null)
            {
                mSidebarHandler.closeView();
            }
        }
    }

    // Sets the module-name label from DataLoader's display name for the given book, cut to 16 GBK
    // bytes plus "...".
    public void setNewWindowModuleName(EBookBean eBookBean2)
    {
        if (mReaderPageGroupBottom != null)
        {
            String showName = DataLoader.getInstance().getEbookShwoName(eBookBean2);

            try
            {
                if (showName.getBytes("GBK").length > 16)
                {
                    showName = Utils.substring(showName, 16);
                    showName += "...";
                }
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            ((TextView) mReaderPageGroupBottom.findViewById(R.id.textview_doublewin_modulename)).setText(showName);
        }
    }

    // Turns page scrolling back on. removeControlForDoubleWin does the same.
    public void removeControl()
    {
        mDocView.setScrollable(true);
    }

    // Does nothing for a null or empty message. Otherwise it shows a dialog that cannot be
    // cancelled. On confirm, unless the message is one of the three backup or restore results, it
    // redisplays the current page so it redraws.
    private void showTransMsgDialog(final String msg)
    {
        if (msg == null || msg.length() == 0) return;
        AlertDialog dialog = new AlertDialog.Builder(mContext).create();
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (!msg.equalsIgnoreCase(mContext.getResources().getString(R.string.dialog_backup_success)) && !msg.equalsIgnoreCase(mContext.getResources().getString(R.string.dialog_restore_success))
                        && !msg.equalsIgnoreCase(mContext.getResources().getString(R.string.dialog_backup_nodata)))
                {
                    if (mDocView != null)
                    {
                        mDocView.setDisplayedViewIndex(mDocView.getCurrentPosition());
                    }
                }
            }
        });
        dialog.show();
        return;
    }

    // Forwards the configuration change to the bottom bar, then reapplies the session lock state.
    public void initializeRestart(Configuration newConfig)
    {
        mReaderPageGroupBottom.onConfigurationChanged(newConfig);
        checkOrderStatus();
    }

    public void showExercise()
    {
        if (mSidebarHandler != null)
        {
            mSidebarHandler.showExercise();
        }
    }

    /**
     * 页面切换事件
     * @param isPrevious boolean 上一页或下一页
     */
    public void changePage(boolean isPrevious)
    {
        // Moves one spread back or forward by the row count. For example, at 0 with two rows,
        // "previous" gives -2, which is dropped. No upper bound is checked here.
        int currentPager = mDocView.getCurrentPosition();
        int changepage;
        if (isPrevious)
        {
            changepage = currentPager - (mDocView.getRow());
        } else
        {
            changepage = currentPager + (mDocView.getRow());
        }
        if (changepage < 0)
        {
            return;
        }
        mDocView.setDisplayedViewIndex(changepage);
    }

    /**
     * 设置导航栏显示状态
     *
     * @param visibility
     */
    public void setNaviVisibility(int visibility)
    {
        if (mViewNavi == null) return;
        mViewNavi.setVisibility(visibility);
        mViewNavi.findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
        mViewNavi.findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
        if (visibility != View.VISIBLE) return;
        // The left arrow is hidden on the first spread. For example, with two rows, positions 0
        // and 1 give 0 after division.
        if (mDocView.getCurrentPosition() / (mDocView.getRow()) == 0)
        {
            mViewNavi.findViewById(R.id.btn_left).setVisibility(View.GONE);
        }
        // The right arrow is hidden on the last spread. For example, a 10-page book with two rows
        // hides it from position 8.
        if (mDocView.getCurrentPosition() >= mMuPDFCore.countBookPages() - (mDocView.getRow()))
        {
            mViewNavi.findViewById(R.id.btn_right).setVisibility(View.GONE);
        }
    }

    // Adds the arrow overlay last, so it draws above every other child, and starts it hidden. It
    // then sets the reader to one row, installs the page adapter and listener, and selects the
    // intent's "page" extra, which defaults to 0.
    private void createNaviView()
    {

        mViewNavi = (RelativeLayout) ViewGroup.inflate(mContext, R.layout.navigation, null);
        addView(mViewNavi, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setNaviVisibility(View.GONE);

        mViewNavi.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                changePage(true);
            }
        });
        mViewNavi.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                changePage(false);
            }
        });

        mDocView.setRow(1);
        // One PDFZoomView per position, with recycled views reused. The count is the core's page
        // count, the id is the position, and no item object is provided.
        mDocView.setAdapter(new BaseAdapter()
        {
            @Override
            public View getView(int position, View view, ViewGroup arg2)
            {
                PDFZoomView pdfZoomView;
                if (view == null)
                {
                    pdfZoomView = new PDFZoomView(mContext, mMuPDFCore, PDFView.this);
                } else
                {
                    pdfZoomView = (PDFZoomView) view;
                }
                // For a refer book whose page view has no AppendViewGoup, painterGroupStatus is
                // called with GONE.
                if (pdfZoomView.getPageView().getAppendViewGoup() == null && mIsReferBook)
                {
                    painterGroupStatus(View.GONE);
                }
                pdfZoomView.refreshToPage(position);
                return pdfZoomView;
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public Object getItem(int arg0)
            {
                return null;
            }

            @Override
            public int getCount()
            {
                return mMuPDFCore.countBookPages();
            }
        });

        mDocView.setReaderListen(new ReaderView.ReaderListen()
        {

            @Override
            public void selected(View currentView, int pageNum, boolean newView)
            {
                // Pages without an AppendViewGoup stop here, before the seek bar update and
                // loadPage.
                AppendViewGoup viewGoup = ((PDFZoomView) currentView).getPageView().getAppendViewGoup();
                if (viewGoup == null) return;
                viewGoup.notifyAllViews(16, "");
                // Only a newly shown page moves the seek bar and runs loadPage. Progress is the
                // page times mPageSliderRes, so for example page 5 with a resolution of 10 gives
                // 50.
                if (newView)
                {
                    Log.e(TAG, "selected --------------------------" + pageNum + "-----" + newView);
                    pagingSeekbar.setProgress(pageNum * mPageSliderRes);
                    loadPage(pageNum);
                }
            }

            @Override
            public void changeWithd(int newPosition)
            {
            }
        });

        // Starting page comes from the intent's "page" extra, or 0 when absent.
        int selectPage = ((MainActivity) mContext).getIntent().getIntExtra("page", 0);
        mDocView.selectPosition(selectPage);
    }

    // Runs for each newly shown page and keeps every part of the reader in step with it.
    public void loadPage(int mpresentPos)
    {
        setNaviVisibility(View.GONE);
        // While tape recording is on, a page turn sends event 7 and shows a toast.
        if (SharedPreferencesHandler.getIsTapeRecording(mContext))
        {
            EventManager.getInstance().sendMessage(7);
            Toast.makeText(mContext, mContext.getResources().getString(R.string.tape_changepage), Toast.LENGTH_SHORT).show();
        }
        // A normal book saves the page to preferences. Otherwise the reader's position goes into
        // MainActivity's refer page cache map under mPdfCache, which also happens when the core is
        // null.
        if (mMuPDFCore != null && !mIsReferBook)
        {
            SharedPreferencesHandler.setLastReadPage(mContext, DataLoader.getInstance().getCurrentEbookcode(), mpresentPos);
        } else
        {
            ((MainActivity) mContext).getReferPageCacheMap().put(mPdfCache, mDocView.getCurrentPosition());
        }
        if (mMuPDFCore == null) return;

        if (mSidebarHandler != null)
        {
            mSidebarHandler.setPageNum(mpresentPos);
            if (mSidebarHandler.isShowView())
            {
                mSidebarHandler.changePageShow(mpresentPos);
            }
        }

        // Search highlights are redrawn for the new page only while results exist and the panel is
        // open.
        if (mSearchHandler.mResultArray != null)
        {
            if (mSearchHandler.getIsShowView())
            {
                mDocView.notifyShowViews(1, 17, true, mpresentPos);
            }
        }
        if (mReaderPageGroupTop != null) mReaderPageGroupTop.checkPrintAllow(mContext);
        // For a teacher with a running session and network access, the page is reported. Status
        // 1002 sends the connecting notice instead. Otherwise, if order status 2 or 1 holds, a
        // type 4 message carries the XMPP book id and the page read back from preferences, which
        // the branch above has just written for a normal book.
        if (DataLoader.getInstance().isMemberTeacher() && InteractionControler.getInstance().isStart)
        {
            if (!Utils.isInternetAvaiable(mContext)) return;
            if (InteractionControler.getInstance().getConnectStatus() == 1002)
            {
                InteractionControler.getInstance().sendMessage(19, mContext.getString(R.string.message_openfire_connecting));
            } else
            {
                if (InteractionControler.getInstance().checkOrderStatus(2)
                        || InteractionControler.getInstance().checkOrderStatus(1))
                {
                    LogUtil.e(TAG, "MessageType_UdaptePage ++" + DataLoader.getInstance().getCurrentEbookcode(), ISLOG);
                    InteractionControler.getInstance().sendMessage(4,
                            DataLoader.getInstance().getCurrentXMPPBId(),
                            SharedPreferencesHandler.getLastReadPage(mContext, DataLoader.getInstance().getCurrentEbookcode()));
                }
            }

        }

    }

    public void removeControlForDoubleWin()
    {
        mDocView.setScrollable(true);
    }

    /**
     * 检查订购有效期状态
     */
    public void checkOrderStatus()
    {
        if (DataLoader.getInstance().openedEbookBean == null) return;
        if (!DataLoader.getInstance().isMemberTeacher())
        {
            // pagingSeekbar must already exist, which is why the constructor calls
            // createPageSlideer first.
            pagingSeekbar.mPageTurnable = true;
            if(mReaderPageGroupBottom != null){
                mReaderPageGroupBottom.checkOrderStatus();
            }
            if (InteractionControler.getInstance().checkOrderStatus(2)
                    && DataLoader.getInstance().openedEbookBean.ebookcode.equals(InteractionControler.getInstance().getCurrBid()))
            {
                pagingSeekbar.mPageTurnable = false;
                InteractionControler.getInstance().checkOrderStatus(8);
            }
            if (InteractionControler.getInstance().checkOrderStatus(1))
            {
                pagingSeekbar.mPageTurnable = true;
            }
            if (mDocView != null) mDocView.setScrollable(pagingSeekbar.mPageTurnable);
        }
        if (mReaderPageGroupTop != null) mReaderPageGroupTop.checkClassroomMode();
        if (InteractionControler.getInstance().getOrderStatusCode() != 0)
        {
            if (((MainActivity) mContext).getIsDoubleWin())
            {
                ((MainActivity) mContext).closeDoubleWin();
                if (mDocView != null) mDocView.setScrollable(pagingSeekbar.mPageTurnable);
                Defines.showMsgDialog(mContext, R.string.doublewin_classing);
            }
        }
    }

    // Sends message 11 to the controller and registers the handler below. mHandler keeps a
    // reference to it for unregistering later.
    private void initInteractionControler()
    {
        InteractionControler.getInstance().sendMessage(11);
        InteractionControler.getInstance().setHandlerListenner(mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                // Messages are ignored in double-window mode. msg.obj must be null or an Object[],
                // because any other type fails the cast. A payload that starts with an Error is
                // dropped.
                if (((MainActivity) mContext).getIsDoubleWin()) return;
                Object[] obj = (Object[]) msg.obj;
                if (obj != null && obj.length > 0 && obj[0] instanceof Error) return;
                if (msg.what == 23)
                {
                    // Message 23 recomputes page turning like checkOrderStatus, but without the
                    // book-id match. So status 2 locks, and status 1 unlocks again.
                    if (!DataLoader.getInstance().isMemberTeacher())
                    {
                        pagingSeekbar.mPageTurnable = true;
                        if (InteractionControler.getInstance().checkOrderStatus(2))
                        {
                            pagingSeekbar.mPageTurnable = false;
                        }
                        if (InteractionControler.getInstance().checkOrderStatus(1))
                        {
                            pagingSeekbar.mPageTurnable = true;
                        }
                        mDocView.setScrollable(pagingSeekbar.mPageTurnable);
                    }
                } else if (msg.what == 4)
                {
                    // Message 4 carries the book id in obj[0] and a zero-based page in obj[1]. The
                    // page is shown only if it is below the page count and the id matches the
                    // current XMPP book, ignoring case.
                    if (obj == null || obj.length < 2 || mMuPDFCore == null)
                        return;
                    if ((Integer) obj[1] < mMuPDFCore.countBookPages())
                    {
                        if (((String) obj[0]).equalsIgnoreCase(DataLoader.getInstance().getCurrentXMPPBId()))
                        {
                            mDocView.setDisplayedViewIndex((Integer) obj[1]);
                        }
                    }
                } else if (msg.what == 3)
                {
                    // Message 3 reruns the full order-status check.
                    checkOrderStatus();
                }
            }
        }, false);
    }

    // A double tap first closes the thumbnail list, the sidebar and any open search panel. It then
    // toggles both toolbars based on whether the bottom bar is currently GONE, sliding them in or
    // out over mDuration.
    @Override
    public void onDoubleTapUp()
    {
        if (pagingSeekbar != null) pagingSeekbar.hideThumbnailListView();
        if (mSidebarHandler != null) mSidebarHandler.closeView();
        if (mSearchHandler != null && mSearchHandler.getIsShowView())
        {
            mSearchHandler.closeView();
            mReaderPageGroupBottom.findViewById(R.id.view_search_downbg).setVisibility(View.GONE);
        }
        if (mReaderPageGroupBottom.getVisibility() == View.GONE)
        {
            if (mSidebarHandler != null) mSidebarHandler.setExpandView(View.VISIBLE);
            if (((MainActivity) mContext).isVoicePlaying())
            {
                ((MainActivity) mContext).setVoiceStatu(View.VISIBLE);
            }
            ((MainActivity) mContext).setDoubleWinTopbarStatu(View.VISIBLE);
            setIsShowTopToolsBar(true);
            // Starts a full bar height above its final spot, so the top bar slides down into
            // place. The bar is made visible at the start of the animation, and the baffle at the
            // end.
            TranslateAnimation tAnim = new TranslateAnimation(0.f, 0.f, -mReaderPageGroupTop.getHeight(), 0.f);
            tAnim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    if (!((MainActivity) mContext).getIsDoubleWin())
                        mReaderPageGroupTop.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    if (!((MainActivity) mContext).getIsDoubleWin())
                        mBaffleView.setVisibility(View.VISIBLE);
                }
            });
            tAnim.setDuration(mDuration);
            // In double-window mode the top bar is not animated and stays hidden, and only the
            // bottom bar returns.
            if (!((MainActivity) mContext).getIsDoubleWin())
                mReaderPageGroupTop.startAnimation(tAnim);

            TranslateAnimation bAnim = new TranslateAnimation(0.f, 0.f, mReaderPageGroupBottom.getHeight(), 0.f);
            bAnim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    mReaderPageGroupBottom.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    if (!((MainActivity) mContext).getIsDoubleWin())
                        mBaffleView.setVisibility(View.VISIBLE);
                }
            });
            bAnim.setDuration(mDuration);
            mReaderPageGroupBottom.startAnimation(bAnim);
        } else
        {
            if (mSidebarHandler != null) mSidebarHandler.setExpandView(View.GONE);
            if (((MainActivity) mContext).isVoicePlaying())
            {
                ((MainActivity) mContext).setVoiceStatu(View.GONE);
            }
            ((MainActivity) mContext).setDoubleWinTopbarStatu(View.GONE);
            // An open bookmark panel is removed before the bars slide away, along with its
            // highlight background.
            if (mPopupViewBookMark != null)
            {
                removeView(mPopupViewBookMark);
                mReaderPageGroupTop.findViewById(R.id.view_bookmark_downbg).setVisibility(View.GONE);
            }
            setIsShowTopToolsBar(false);
            // Slides the top bar up by its height. The baffle is hidden when this starts. The bar
            // is set GONE and the sidebar closed when it ends.
            TranslateAnimation tAnim = new TranslateAnimation(0.f, 0.f, 0.f, -mReaderPageGroupTop.getHeight());
            tAnim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    mBaffleView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mReaderPageGroupTop.setVisibility(View.GONE);
                    if (mSidebarHandler != null) mSidebarHandler.closeView();
                }
            });
            tAnim.setDuration(mDuration);
            if (!((MainActivity) mContext).getIsDoubleWin())
                mReaderPageGroupTop.startAnimation(tAnim);

            // Slides the bottom bar down by its own height. It becomes GONE only at the end, so
            // the next double tap knows which way to toggle.
            TranslateAnimation bAnim = new TranslateAnimation(0.f, 0.f, 0.f, mReaderPageGroupBottom.getHeight());
            bAnim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mReaderPageGroupBottom.setVisibility(View.GONE);
                    if (mSidebarHandler != null) mSidebarHandler.closeView();
                }
            });
            bAnim.setDuration(mDuration);
            mReaderPageGroupBottom.startAnimation(bAnim);
        }
    }

    // Disables the module-name label, then re-enables it 2000 ms later through a Handler bound to
    // the calling thread's looper.
    public void setBottomRightViewEnable()
    {
        mReaderPageGroupBottom.findViewById(R.id.textview_doublewin_modulename).setEnabled(false);
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                mReaderPageGroupBottom.findViewById(R.id.textview_doublewin_modulename).setEnabled(true);
            }

        }, 2000);
    }

    public void onResume()
    {
        if (mReaderPageGroupTop != null) mReaderPageGroupTop.onResume();
    }

    // Teardown for a double-window view. It saves the page unless this is a refer book, notifies
    // the page views, destroys the core, unregisters handlers and clears the page views. Unlike
    // destory, it keeps its own children and does not call release on the core.
    public void destoryDoubleWin()
    {
        if (!mIsReferBook)
            SharedPreferencesHandler.setLastReadPage(mContext, DataLoader.getInstance().getCurrentEbookcode(), mDocView.getCurrentPosition());
        if (mSidebarHandler != null) mSidebarHandler.onDestory();
        mDocView.notifyAllViews(0);
        if (mMuPDFCore != null) mMuPDFCore.onDestroy();
        ((MainActivity) mContext).cleanLastReadEBook();
        if (mHandler != null)
            InteractionControler.getInstance().removeHandlerListenner(mHandler);
        if (mResHandler != null)
            MessageManager.getInstance().removeHandlerListenner(mResHandler);
        mDocView.removeAllViews();
    }

    public void destory()
    {
        //save page number
        if (!mIsReferBook)
        {
            // Saves the page in the activity's private preferences under "<book path>_<member
            // code>". This is a different store from the SharedPreferencesHandler entry that
            // loadPage writes.
            SharedPreferences.Editor editor = ((MainActivity) mContext).getPreferences(0).edit();
            editor.putInt(mCurrentEBookPath + "_" + DataLoader.getInstance().getMemberCode(), mDocView.getCurrentPosition());
            editor.commit();
        }
        if (mSidebarHandler != null) mSidebarHandler.onDestory();
        // The core's onDestroy runs before the views are torn down, and release runs last, after
        // all children are removed.
        if (mMuPDFCore != null) mMuPDFCore.onDestroy();
        if (mReaderPageGroupBottom != null) mReaderPageGroupBottom.onDestory();
        if (mReaderPageGroupTop != null) mReaderPageGroupTop.onDestory();
        ((MainActivity) mContext).cleanLastReadEBook();
        if (mHandler != null) InteractionControler.getInstance().removeHandlerListenner(mHandler);
        if (mResHandler != null) MessageManager.getInstance().removeHandlerListenner(mResHandler);
        mDocView.removeAllViews();
        removeAllViews();
        if (mMuPDFCore != null) mMuPDFCore.release();
    }

    public void onPause()
    {
        // Sends pause code 12 to every page view. stopVideo sends code 13.
        if (mDocView != null) mDocView.notifyAllViews(12);
    }

    public void stopVideo()
    {
        if (mDocView != null) mDocView.notifyAllViews(13);
    }

    public void closeSidebar()
    {
        if (mSidebarHandler != null) mSidebarHandler.closeView();

    }

    public void closeSearchBar()
    {
        if (mSearchHandler != null)
        {
            // Closes the search panel only if it is showing.
            if (mSearchHandler.getIsShowView()) mSearchHandler.closeView();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 1000 with non-null data is forwarded to the page views, as
        // notification 14.
        if (requestCode == 1000)
        {
            if (data != null)
            {
                if (mDocView != null) mDocView.notifyAllViews(14, data);
            }
        }

    }

    public float getWHScale()
    {
        // Width-to-height ratio of the document page from the core. For example, 600 by 800 gives
        // 0.75.
        return (float) mMuPDFCore.getWidth() / (float) mMuPDFCore.getHeight();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        Log.e(TAG, "onDetachedFromWindow");
        // Detaching runs the full destory, then recycles the seek bar and releases the sidebar and
        // search handlers.
        destory();
        if (pagingSeekbar != null) pagingSeekbar.recycle();
        if (mSidebarHandler != null) mSidebarHandler.release();
        if (mSearchHandler != null) mSearchHandler.release();
        if (mHandler != null) InteractionControler.getInstance().removeHandlerListenner(mHandler);
    }
}
