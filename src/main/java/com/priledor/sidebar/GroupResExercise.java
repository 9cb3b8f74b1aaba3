/*
 * Shows the exercise pages that belong to the reader's current page, in one or two WebViews loaded
 * from HTML files in the book's cache directory. setEBookObj loads exercise.json and wires the
 * last/next buttons, and setReaderView supplies the MuPDFCore that maps a page index to a resource
 * name. setEbookPageShow or notifyLoadData then rebuild the views for a page. In double-page mode
 * the shown page and the one after it each get a view and the buttons switch between them; in
 * single-page mode only the last view is built. Each rebuild reports through MessageManager
 * whether any exercise exists.
 */
package com.priledor.sidebar;

import android.content.Context;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.lorrarix.CacheHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.model.Defines;
import com.model.MessageManager;
import com.galmevia.view.CustomPluginWebView;
import com.galmevia.view.MUPDFReaderView;
import com.galmevia.view.ReaderView;
import com.util.SSLUtil;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import org.json.JSONObject;

public class GroupResExercise extends SidebarGroupFrame {
    private static final String TAG = "GroupResExercise";

    MUPDFReaderView mReaderView;
    MuPDFCore mMuPDFCore;
    EBookBean mEBookObj;
    JSONObject mExerciseObj;
    /**
     * Entries that setLastReasours and setNextReasours pick from mExerciseObj for the two pages.
     */
    JSONObject mNextPageObj, mLastPageObj;
    String mNextPageUrl, mLastPageUrl;
    /**
     * Resource names read from the core's page info; they are the keys looked up in exercise.json.
     */
    String mNextReasoursName, mLastReasoursName;
    boolean mIsNeedLoad = false;//为true的时候  可以在onResume中立即加载webview  避免没必要的re_load；

    public GroupResExercise(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContentView(R.layout.fragment_sidebar_resource_exercise);
        // mEBookObj can only be assigned after construction, so it is null here and the
        // empty-exercise view always starts visible.
        if (mEBookObj == null) {
            mConvertView.findViewById(R.id.group_exercisenull).setVisibility(VISIBLE);
            return;
        }
    }

    /**
     * setEBookObj calls this after assigning the book. It wires both buttons and then parses
     * exercise.json; a root that is not a JSONObject leaves the empty-exercise view shown.
     */
    public void getData() {
        // Must be assigned before either create method runs, since both add their view to this
        // group.
        mWebViewGroup = (FrameLayout) mConvertView.findViewById(R.id.group_webview);
        mConvertView.findViewById(R.id.view_last).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last view is shown and its button disabled and drawn pressed; the next
                // button is re-enabled only when a next view exists.
                mConvertView.findViewById(R.id.view_last).setEnabled(false);
                mConvertView.findViewById(R.id.view_last).setBackgroundResource(R.drawable.btn_last_n_press);
                if (mLastWebView != null) {
                    mLastWebView.setVisibility(VISIBLE);
                }
                if (mNextWebView != null) {
                    mNextWebView.setVisibility(GONE);
                    mConvertView.findViewById(R.id.view_next).setEnabled(true);
                    mConvertView.findViewById(R.id.view_next).setBackgroundResource(R.drawable.btn_next_bg);
                }
            }
        });
        mConvertView.findViewById(R.id.view_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the last-button handler, with the roles of the two views swapped.
                mConvertView.findViewById(R.id.view_next).setEnabled(false);
                mConvertView.findViewById(R.id.view_next).setBackgroundResource(R.drawable.btn_next_n_press);
                if (mNextWebView != null) {
                    mNextWebView.setVisibility(VISIBLE);
                }
                if (mLastWebView != null) {
                    mLastWebView.setVisibility(GONE);
                    mConvertView.findViewById(R.id.view_last).setEnabled(true);
                    mConvertView.findViewById(R.id.view_last).setBackgroundResource(R.drawable.btn_last_bg);
                }
            }
        });

        Object rootObj = Defines.getParserObject(mContext, mEBookObj, "exercise.json");
        if (rootObj != null && rootObj instanceof JSONObject) {
            mExerciseObj = (JSONObject) rootObj;
        }
        if (mExerciseObj == null) {
            mConvertView.findViewById(R.id.group_exercisenull).setVisibility(VISIBLE);
            return;
        }
    }

    private void createLastWebView() {
        // Any Exception or Error is swallowed, so a failed construction leaves mLastWebView null,
        // and the rest of the class then treats that page as having no exercise.
        try {
            mLastWebView = new CustomPluginWebView(mContext, mLastPageUrl, true);
            mLastWebView.closeZoom();
            mLastWebView.setMuPDFCore(mMuPDFCore);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP);

            // In double-page mode a 60dp bottom margin applies in landscape; orientation 1 is
            // portrait, where the margin stays 0.
            int margin = 0;

            if (SharedPreferencesHandler.getIsDoublePage(mContext)) {
                margin = Utils.dipToPixels(mContext, 60.0F);
            }

            lp.setMargins(0, 0, 0, getResources().getConfiguration().orientation == 1 ? 0 : margin);

            mWebViewGroup.addView(mLastWebView, lp);
            // The client is set before loadUrl so the first load already sends link handling to
            // the view's overrideUrlLoading and SSL errors to
            // SSLUtil.onReceivedSslErrorUserChoose.
            mLastWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return mLastWebView.overrideUrlLoading(view, url);
                }

                @Override
                public void onReceivedSslError(WebView view,
                                               SslErrorHandler handler, SslError error) {
                    SSLUtil.onReceivedSslErrorUserChoose(mContext, view, handler,
                            error);
                }
            });
            mLastWebView.loadUrl(mLastPageUrl);

        } catch (Throwable e) {

        }
    }

    private void createNextWebView() {
        // Same steps as createLastWebView, using the next page's URL and field and false as the
        // third argument; failures are swallowed the same way.
        try {
            mNextWebView = new CustomPluginWebView(mContext, mNextPageUrl, false);
            mNextWebView.closeZoom();
            mNextWebView.setMuPDFCore(mMuPDFCore);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP);
            int margin = 0;
            if (SharedPreferencesHandler.getIsDoublePage(mContext)) {
                margin = Utils.dipToPixels(mContext, 60.0F);
            }

            lp.setMargins(0, 0, 0, getResources().getConfiguration().orientation == 1 ? 0 : margin);

            mWebViewGroup.addView(mNextWebView, lp);
            mNextWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return mNextWebView.overrideUrlLoading(view, url);
                }

                @Override
                public void onReceivedSslError(WebView view,
                                               SslErrorHandler handler, SslError error) {
                    SSLUtil.onReceivedSslErrorUserChoose(mContext, view, handler,
                            error);
                }
            });
            mNextWebView.loadUrl(mNextPageUrl);

        } catch (Throwable e) {

        }
    }

    public boolean setLastReasours(String str) {
        String keyStr = str;
        if (!mExerciseObj.has(keyStr)) {
            keyStr = keyStr + "@1";
        }
        if (mExerciseObj.has(keyStr)) {
            mLastPageObj = mExerciseObj.optJSONObject(keyStr);
            mLastPageUrl = "file:///" + CacheHandler.getInstance().getBookDirs(mContext, mEBookObj.ebookcode)
                    + "/" + Defines.getEbookDirs(mEBookObj.ebookcode) + "/"
                    + mLastPageObj.optString(Defines.isLanguageZh(mContext) ? "ch" : "en");
            createLastWebView();
            return true;
        }
        return false;
    }

    /**
     * Same lookup as setLastReasours, but it builds and loads the next WebView.
     */
    public boolean setNextReasours(String str) {
        String keyStr = str;
        if (!mExerciseObj.has(keyStr)) {
            keyStr = keyStr + "@1";
        }
        if (mExerciseObj.has(keyStr)) {
            mNextPageObj = mExerciseObj.optJSONObject(keyStr);
            mNextPageUrl = "file:///" + CacheHandler.getInstance().getBookDirs(mContext, mEBookObj.ebookcode)
                    + "/" + Defines.getEbookDirs(mEBookObj.ebookcode) + "/"
                    + mNextPageObj.optString(Defines.isLanguageZh(mContext) ? "ch" : "en");
            createNextWebView();
            return true;
        }
        return false;
    }

    /**
     * Labels the buttons with both pages' names and tries to build a view for each, then sets up
     * the bottom bar according to which views exist.
     */
    private void createWebViewDoublePage(int lastPage, int nextPage) {

        MuPDFCore.PageInfoHandler infoHandler1 = mMuPDFCore.getPageInfoHandler(lastPage);
        MuPDFCore.PageInfoHandler infoHandler2 = mMuPDFCore.getPageInfoHandler(nextPage);

        ((TextView) (mConvertView.findViewById(R.id.view_last))).setText(infoHandler1.pageNumName);
        mLastReasoursName = infoHandler1.getReasoursName;
        setLastReasours(mLastReasoursName);

        ((TextView) (mConvertView.findViewById(R.id.view_next))).setText(infoHandler2.pageNumName);
        mNextReasoursName = infoHandler2.getReasoursName;
        setNextReasours(mNextReasoursName);

        // No view for either page hides the bar and reports false. This report goes out without a
        // handler, after notifyLoadData has already sent one with it.
        if (mLastWebView == null && mNextWebView == null) {
            mConvertView.findViewById(R.id.group_bottom).setVisibility(GONE);
            MessageManager.getInstance().sendMessage(20, 10005, false);
            return;
        } else {
            MessageManager.getInstance().sendMessage(20, 10005, true);
            mConvertView.findViewById(R.id.group_bottom).setVisibility(VISIBLE);
            // Otherwise the bar is shown, except in portrait, where it stays hidden.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mConvertView.findViewById(R.id.group_bottom).setVisibility(GONE);
            }
            mConvertView.findViewById(R.id.view_last).setVisibility(VISIBLE);
            mConvertView.findViewById(R.id.view_next).setVisibility(VISIBLE);
        }

        // With both views, the last one is shown first and its button disabled. With one view, the
        // missing side's button is made invisible and the remaining view shown with its button
        // disabled.
        if (mLastWebView != null && mNextWebView != null) {
            mConvertView.findViewById(R.id.view_last).setEnabled(false);
            mConvertView.findViewById(R.id.view_last).setBackgroundResource(R.drawable.btn_last_n_press);
            mConvertView.findViewById(R.id.view_next).setEnabled(true);
            mConvertView.findViewById(R.id.view_next).setBackgroundResource(R.drawable.btn_next_bg);
            if (mLastWebView != null) {
                mLastWebView.setVisibility(VISIBLE);
            }
            if (mNextWebView != null) {
                mNextWebView.setVisibility(GONE);
            }
        } else if (mLastWebView == null) {
            mConvertView.findViewById(R.id.view_last).setVisibility(INVISIBLE);
            mConvertView.findViewById(R.id.view_next).setEnabled(false);
            mConvertView.findViewById(R.id.view_next).setBackgroundResource(R.drawable.btn_next_n_press);
            if (mNextWebView != null) {
                mNextWebView.setVisibility(VISIBLE);
            }
        } else if (mNextWebView == null) {
            mConvertView.findViewById(R.id.view_next).setVisibility(INVISIBLE);
            mConvertView.findViewById(R.id.view_last).setEnabled(false);
            mConvertView.findViewById(R.id.view_last).setBackgroundResource(R.drawable.btn_last_n_press);
            if (mLastWebView != null) {
                mLastWebView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Must be called before any page load; the core supplies page and resource names and is handed
     * to each WebView.
     */
    public void setReaderView(ReaderView pMupdfReaderView) {
        mReaderView = (MUPDFReaderView) pMupdfReaderView;
        mMuPDFCore = mReaderView.getCore();
    }

    /**
     * Setting the book reruns getData, which rewires the buttons and parses exercise.json again.
     */
    public void setEBookObj(EBookBean obj) {
        this.mEBookObj = obj;
        getData();
    }

    int mEbookShowPageNum;

    public void setEbookPageShow(int numIndex, Handler handler) {
        // The old WebViews are destroyed before the rebuild for numIndex.
        onDestory();
        this.mEbookShowPageNum = numIndex;
        notifyLoadData(handler);
    }

    /**
     * Rebuilds the views for mEbookShowPageNum and reports through the given handler; exceptions
     * are printed and stop the rebuild.
     */
    public void notifyLoadData(Handler handler) {
        try {
            if (mWebViewGroup != null) {
                // Old views are removed and forgotten so that the null checks below reflect only
                // this page.
                mWebViewGroup.removeAllViews();
            }
            mLastWebView = null;
            mNextWebView = null;

            // Hidden up front so an early return leaves no buttons visible.
            mConvertView.findViewById(R.id.group_bottom).setVisibility(GONE);
            if (mEBookObj == null || mExerciseObj == null) {
                MessageManager.getInstance().sendMessage(20, 10005, false, handler);
                return;
            } else {
                MessageManager.getInstance().sendMessage(20, 10005, true, handler);
            }
            if (SharedPreferencesHandler.getIsDoublePage(mContext)) {
                // Page n and the page after it are used, for example 4 and 5.
                createWebViewDoublePage(mEbookShowPageNum, mEbookShowPageNum + 1);
            } else {
                mConvertView.findViewById(R.id.group_bottom).setVisibility(GONE);

                // Single-page mode builds only the last view. Because true was already reported
                // above, a page without an exercise sends a second report, false.
                mLastReasoursName = mMuPDFCore.getPageInfoHandler(mEbookShowPageNum).getReasoursName;

                if (!setLastReasours(mLastReasoursName)) {
                    MessageManager.getInstance().sendMessage(20, 10005, false, handler);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reloads whichever views exist; exceptions are printed.
     */
    public void reload() {
        try {
            if (mLastWebView != null) {
                mLastWebView.reload();
            }
            if (mNextWebView != null) {
                mNextWebView.reload();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One-shot: the flag is cleared before loading, so later resumes do nothing until
     * setIsNeedLoad(true) is called again. This rebuild reports without a handler.
     */
    public void loadDataOnResume() {
        if (mIsNeedLoad) {
            mIsNeedLoad = false;
            notifyLoadData(null);
        }
    }

    public void setIsNeedLoad(boolean flag) {
        this.mIsNeedLoad = flag;
    }

    FrameLayout mWebViewGroup;
    /**
     * Each is null when its page has no exercise or its view failed to build; the button handlers
     * and the bar setup test these for null.
     */
    CustomPluginWebView mLastWebView, mNextWebView;
    final static int LastWebview = 1;//上一页 webview
    final static int NextWebview = 2;//下一页 webview
    int mCurrentWebView = LastWebview;

    private void setCurrentWebView(int which) {
        this.mCurrentWebView = which;
        switch (which) {
            case LastWebview:
                break;
            case NextWebview:
                break;
        }

    }

    /**
     * Forwards to loadDataOnResume, so a resume rebuilds only when a load was requested.
     */
    public void onResume() {
        loadDataOnResume();
    }

    @Override
    public void onDestory() {
        // Both WebViews are destroyed, but the references are kept until notifyLoadData clears
        // them. Any Exception or Error raised here is ignored. mContext is kept (no super call):
        // setEbookPageShow runs this before every page's views are built.
        try {
            if (mLastWebView != null) {
                mLastWebView.destroy();
            }
            if (mNextWebView != null) {
                mNextWebView.destroy();
            }
        } catch (Exception | Error e) {

        }

    }
}
