/*
 * Home screen that hosts two interchangeable book views, a grid and a list fragment that share one
 * container, plus device-space, filter and settings controls. Book download and unzip callbacks
 * arrive from Loader and ZipTaskManager, are packed into Object arrays and posted to
 * mHandlerUpdate, which passes them to whichever fragment mIsTypeGrid currently selects. A
 * finished download resets the book's last read page and starts its unzip. A finished unzip
 * records the book's path, locates its Book.pdf and caches page images, reporting progress and
 * completion through the same handler. Version checks go out through checkVersion and come back
 * via taskFinished to showVersionDialog.
 */
package com.lorrazo.hkep;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrarix.CacheHandler;
import com.lorrarix.FileMsgHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.lorrarix.SubjectTypeHandler;
import com.priledor.BookShelfSignalLampView;
import com.priledor.PopupViewNotify;
import com.priledor.PopupViewSubjectType;
import com.priledor.RoundCornerProgressBar;
import com.priledor.VersionDialog;
import com.priledor.ViewEbookFilter;
import com.priledor.ViewSelectBoxSubCls;
import com.model.DataLoader;
import com.model.Defines;
import com.model.ImageLoaderConfigs;
import com.model.Loader;
import com.model.LogControler;
import com.model.MessageManager;
import com.model.OperationLog;
import com.model.TaskRespoonseListener;
import com.model.TaskType;
import com.model.ZipTaskManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.AppUtil;
import com.util.LogUtil;
import com.util.PDFUtil;
import com.util.Utils;
import com.lorrazo.hkep.base.BaseFragmentActivity;
import com.lorrazo.hkep.db.bean.response.AuthChecktoken;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.response.ProductGetSystemMessage;
import com.lorrazo.hkep.db.bean.response.ProductGetSystemMessageVersion;
import com.lorrazo.hkep.home.HomeBaseFragment;
import com.lorrazo.hkep.home.IreaderInformationUtil;
import com.lorrazo.hkep.xmpp.InteractionControler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 首页基类
 */
public class HomePageBaseActivity extends BaseFragmentActivity implements Loader.LoaderTaskListener, ZipTaskManager.ZipTaskListener {

    private static final String TAG = "HomePageBaseActivity";
    /**
     * Set to true, so every guarded log call below runs; setting it to false turns all of them off
     * together.
     */
    private static final boolean ISLOG = true;

    /**
     * Values of Message.what used between the callbacks and mHandlerUpdate; each value selects one
     * fragment method in handleMessage, and WHAT_LOADERROR collects every cancel and error path.
     */
    public static final int WHAT_LOADSTART = 0;
    public static final int WHAT_LOADPROGRESS = 1;
    public static final int WHAT_UNZIPPROGERSS = 2;
    public static final int WHAT_CACHEPAGEPROGRESS = 3;
    public static final int WHAT_LOADFINISHED = 4;
    public static final int WHAT_ZIPTASKFINISHED = 5;
    public static final int WHAT_CACHEPAGEFINISHED = 6;
    public static final int WHAT_ZIPTASKSTARTED = 7;
    public static final int WHAT_LOADERROR = 99;
    protected BookShelfSignalLampView mOpenfilreSignalLampView;

    protected HomePageGridFragment mFragmentGrid = null;
    protected HomePageListFragment mFragmentList = null;
    protected FragmentManager mFragmentManager = null;
    /**
     * Holds the most recently begun transaction; onCreate sets it and onTypeChangeClick replaces
     * it on every toggle.
     */
    protected FragmentTransaction mFragmentTransaction = null;

    /**
     * True while the grid fragment is shown; getCurrFragment, onResume, the delete callback and
     * mHandlerUpdate all use it to pick the one fragment to update.
     */
    protected boolean mIsTypeGrid = true;
    protected PopupViewSubjectType mPopupViewSubCat;
    protected ViewEbookFilter mViewEbookFilter;
    protected boolean mIsEbookFilter = false;
    protected ViewSelectBoxSubCls mViewFilterSubject;
    protected ViewSelectBoxSubCls mViewFilterType;
    protected PopupViewNotify mPopupViewNotify;
    protected RoundCornerProgressBar mSpaceProgressBar;

    /**
     * Returns the visible fragment only, so callers never update the hidden one.
     */
    public HomeBaseFragment getCurrFragment() {
        if (mIsTypeGrid) {
            return mFragmentGrid;
        } else {
            return mFragmentList;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_homepage);

        // Both fragments are created up front and stay attached, and switching views only hides
        // and shows them, so each keeps its state across toggles.
        mFragmentGrid = new HomePageGridFragment();
        mFragmentList = new HomePageListFragment();

        mFragmentManager = getSupportFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        // The list is added first and hidden, the grid second and shown, which matches the initial
        // mIsTypeGrid value of true; commit runs the transaction asynchronously, so the fragments'
        // views do not exist yet when onCreate returns.
        mFragmentTransaction.add(R.id.group_content, mFragmentList).hide(mFragmentList).add(R.id.group_content, mFragmentGrid).show(mFragmentGrid);
        mFragmentTransaction.commit();

        mSpaceProgressBar = (RoundCornerProgressBar) findViewById(R.id.view_roundcornerprogressbar);

        mOpenfilreSignalLampView = (BookShelfSignalLampView) findViewById(R.id.openfiresignallamp);
        SharedPreferencesHandler.onHomepageRemove(this);

        initFilterView();


        // The space display is filled once at creation and again after configuration, language or
        // delete changes.
        setSpaceSize();
        if (Utils.isInternetAvaiable(this)) {
            LogControler.uploadLog(this);//上传log
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (ISLOG) {
            LogUtil.e(TAG, "onStart", ISLOG);
        }

        ((TextView) findViewById(R.id.textview_username)).setText(DataLoader.getInstance().getMemberName());
        ((TextView) findViewById(R.id.textview_school)).setText(DataLoader.getInstance().getMemberSchoolName());

        // The avatar comes from the profile field of the application's user info bean, so that
        // bean must already be populated before the home screen starts.
        ImageLoader.getInstance().displayImage(HKEPEbookApp.userInfoRespsonseBean.profile, (ImageView) findViewById(R.id.imageview_memberavatar),ImageLoaderConfigs.displayImageOptions);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ISLOG) {
            LogUtil.e(TAG, "onResume", ISLOG);
        }

        // Only the visible fragment is refreshed on resume; the hidden one is refreshed by
        // notifyDataSetChanged only when it becomes the current one in a later call.
        if (mIsTypeGrid) {
            mFragmentGrid.notifyDataSetChanged();
        } else {
            mFragmentList.notifyDataSetChanged();
        }
        if (Utils.isInternetAvaiable(this)) {
            // The token check passes this activity as its listener, and taskFinished ignores that
            // task type through its default branch.
            DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_AuthChecktoken, AuthChecktoken.url, AuthChecktoken.class, null, this);
        }
    }

    private void initFilterView() {
        mViewFilterSubject = (ViewSelectBoxSubCls) findViewById(R.id.group_subjectfilter);
        mViewFilterType = (ViewSelectBoxSubCls) findViewById(R.id.group_typefilter);

        // Both filter boxes get identical styling; only their saved sort names differ.
        mViewFilterSubject.setTextViewColor(Color.parseColor("#ebecf0"));
        mViewFilterSubject.setTextViewSize(16);
        mViewFilterSubject.setViewDrawable(R.drawable.bs_list_more_up, R.drawable.bs_list_more);
        mViewFilterSubject.setTextViewStyleShadow(this);

        mViewFilterType.setTextViewColor(Color.parseColor("#ebecf0"));
        mViewFilterType.setTextViewSize(16);
        mViewFilterType.setViewDrawable(R.drawable.bs_list_more_up, R.drawable.bs_list_more);
        mViewFilterType.setTextViewStyleShadow(this);

        // The boxes start with the subject and type sort names saved earlier, so the last chosen
        // filters reappear.
        mViewFilterSubject.setSortName(SubjectTypeHandler.getInstance().getSubjectSaveSort(this));
        mViewFilterType.setSortName(SubjectTypeHandler.getInstance().getTypeSaveSort(this));
    }

    protected void setSpaceSize() {
        // Tries three storage readers in turn and keeps the first result whose display strings at
        // index 5 and 4 are both non-null. If the first reader gives null at index 4, for example,
        // the second is tried, and the system reader is used without a further check. Index 5 and
        // 4 feed the left and right labels, while index 0 and index 6 are the bar's maximum and
        // progress.
        Object[] objs = Utils.readSDCard(this);
        if (objs[5] == null || objs[4] == null) {
            objs = Utils.readSDCard();
            if (objs[5] == null || objs[4] == null) {
                objs = Utils.readSystem();
            }
        }
        ((TextView) findViewById(R.id.textview_spaceleft)).setText((CharSequence) objs[5]);
        ((TextView) findViewById(R.id.textview_spaceright)).setText((CharSequence) objs[4]);

        // The bar may be absent from the layout, in which case only the two labels are updated.
        if (mSpaceProgressBar != null) {
            mSpaceProgressBar.setMax((Long) objs[0]);
            mSpaceProgressBar.setProgress((Long) objs[6]);
            mSpaceProgressBar.postInvalidate();
        }
    }

    /**
     * Reapplies the current language, because a configuration change can reset the locale, then
     * widens the device-space group's side margins to 80dp in landscape and 20dp otherwise and
     * refreshes the space figures.
     */
    protected void setOnConfigurationChanged(Configuration newConfig) {
        Defines.setLanguage(this, Defines.isLanguageZh(this) ? Locale.TAIWAN : Locale.ENGLISH);
        View groupDevicespace = findViewById(R.id.group_devicespace);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) groupDevicespace.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.leftMargin = Utils.dipToPixels(this, 80);
            params.rightMargin = Utils.dipToPixels(this, 80);
        } else {
            params.leftMargin = Utils.dipToPixels(this, 20);
            params.rightMargin = Utils.dipToPixels(this, 20);
        }
        groupDevicespace.setLayoutParams(params);
        setSpaceSize();
    }

    /**
     * Flips the view mode and swaps visibility in a fresh transaction; the flag changes first, so
     * the branch shows the fragment that matches the new value.
     */
    public void onTypeChangeClick(View view) {
        mIsTypeGrid = !mIsTypeGrid;
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (mIsTypeGrid) {
            mFragmentTransaction.hide(mFragmentList);
            mFragmentTransaction.show(mFragmentGrid);
        } else {
            mFragmentTransaction.hide(mFragmentGrid);
            mFragmentTransaction.show(mFragmentList);
        }

        mFragmentTransaction.commit();
    }


    public void hied() {
        mFragmentTransaction.hide(mFragmentList);
        mFragmentTransaction.hide(mFragmentGrid);
    }

    /**
     * The EPAS group opens the registration screen with request code 10002; every other group
     * shares one lazily created popup.
     */
    public void onBottomLeftClick(final View view) {
        if (view.getId() == R.id.group_epas) {
            Intent it = new Intent(this, EpasRegisterActivity.class);
            startActivityForResult(it, 10002);
        } else {
            if (mPopupViewNotify == null) {
                mPopupViewNotify = new PopupViewNotify(this);
            }
            // The item listener is replaced on every click and captures the clicked view, so the
            // same popup dispatches item choices according to the group that opened it.
            mPopupViewNotify.setOnItemClickListeners(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    switch (view.getId()) {
                        case R.id.group_language:
                            // In the language list, position 0 picks Traditional Chinese (Taiwan)
                            // and every other position picks English; the typeface is then reset
                            // to suit the new language.
                            Defines.setLanguage(HomePageBaseActivity.this, position == 0 ? Locale.TAIWAN : Locale.ENGLISH);
                            changeLanguage();
                            ((HKEPEbookApp) getApplication()).setAppTypeface();
                            break;
                        case R.id.group_notify:
                            setNotifyClick(position);
                            break;
                        case R.id.group_delete:
                            // The delete dialog gets progressBar1 and a Runnable that hides that
                            // bar, refreshes free space and redraws the visible fragment after the
                            // books are removed.
                            IreaderInformationUtil.showDeleteBookDirDialog(position, HomePageBaseActivity.this,
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            findViewById(R.id.progressBar1).setVisibility(View.GONE);

                                            setSpaceSize();

                                            if (mIsTypeGrid) {
                                                mFragmentGrid.notifyDataSetChanged();
                                            } else {
                                                mFragmentList.notifyDataSetChanged();
                                            }
                                        }
                                    }, findViewById(R.id.progressBar1));
                            break;
                    }
                }
            });

            // Hides the clicked group's pressed background when the popup closes, undoing the
            // VISIBLE set just before showPopupView below.
            mPopupViewNotify.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    switch (view.getId()) {
                        case R.id.group_language:
                            view.findViewById(R.id.view_language_downbg).setVisibility(View.GONE);
                            break;
                        case R.id.group_notify:
                            view.findViewById(R.id.view_notify_downbg).setVisibility(View.GONE);
                            break;
                        case R.id.group_delete:
                            view.findViewById(R.id.view_delete_downbg).setVisibility(View.GONE);
                            break;
                    }

                }

            });
            // Each group marks itself pressed and opens the popup with its own third argument, 0,
            // 1 or 5; a group id outside these three cases shows nothing.
            switch (view.getId()) {
                case R.id.group_language:
                    view.findViewById(R.id.view_language_downbg).setVisibility(View.VISIBLE);
                    mPopupViewNotify.showPopupView(this, view, 0);
                    break;
                case R.id.group_notify:
                    view.findViewById(R.id.view_notify_downbg).setVisibility(View.VISIBLE);
                    mPopupViewNotify.showPopupView(this, view, 1);
                    break;
                case R.id.group_delete:
                    view.findViewById(R.id.view_delete_downbg).setVisibility(View.VISIBLE);
                    mPopupViewNotify.showPopupView(this, view, 5);
                    break;
            }
        }
    }

    /**
     * The helper returns 1 for the check-for-update entry, and only that value triggers a version
     * request.
     */
    private void setNotifyClick(int position) {
        int notify = IreaderInformationUtil.setNotifyClick(this, position);
        if (notify == 1) {// 检查更新
            checkVersion(this);
        }
    }

    /**
     * The version check of the info menus (here and on the login screen); the listener hands the
     * reply to showVersionDialog.
     */
    public static void checkVersion(TaskRespoonseListener listener) {
        if (ISLOG) {
            Log.e(TAG, "TaskOrMethod_ProductGetsystemmessageVersion");
        }
        // The request body comes from DataLoader's getProductGetsystemMessageVersion, and the
        // response is parsed as ProductGetSystemMessageVersion and delivered to the given
        // listener.
        DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_ProductGetsystemmessageVersion,
                ProductGetSystemMessage.url, ProductGetSystemMessageVersion.class,
                DataLoader.getInstance().getProductGetsystemMessageVersion(), listener);
    }

    /**
     * Refreshes every language-dependent piece in turn: both fragments, both filter labels, the
     * member texts and their typeface, the space labels and, if it has been created, the ebook
     * filter view.
     */
    public void changeLanguage() {
        mFragmentGrid.changeLanguage();
        mFragmentList.changeLanguage();

        mViewFilterSubject.setSortName(SubjectTypeHandler.getInstance().getSubjectSaveSort(this));
        mViewFilterType.setSortName(SubjectTypeHandler.getInstance().getTypeSaveSort(this));
        ((TextView) findViewById(R.id.textview_username)).setText(DataLoader.getInstance().getMemberName());
        ((TextView) findViewById(R.id.textview_school)).setText(DataLoader.getInstance().getMemberSchoolName());
        ((HKEPEbookApp) getApplication()).setNewTypeface(this, (TextView) findViewById(R.id.textview_username), (TextView) findViewById(R.id.textview_school));
        setSpaceSize();
        ((TextView) findViewById(R.id.textview_spaceleft_hint)).setText(getResources().getString(R.string.space_left));
        ((TextView) findViewById(R.id.textview_spaceright_hint)).setText(getResources().getString(R.string.space_right));
        if (mViewEbookFilter != null) {
            mViewEbookFilter.changeLanguage(this);
        }
    }

    /**
     * Consumes only the key-down of Back and shows the exit dialog; the matching key-up and all
     * other keys go to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {

            showExitAlertDialog();

            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    protected void showExitAlertDialog() {
        // Confirming the dialog tears down session state in this order: dialog dismissed,
        // subject-type cache removed, messages released, logout synced, signal-lamp receiver
        // unregistered, then the application-wide isFinish flag set before finish().
        Defines.showMsgDialogListener(this, R.string.exit, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Defines.dissmissCustomAlertDialog(HomePageBaseActivity.this);

                SharedPreferencesHandler.removeSubjectTypeCache(HomePageBaseActivity.this);

                MessageManager.getInstance().release();

                InteractionControler.getInstance().syncLogout();

                if (mOpenfilreSignalLampView != null)
                    mOpenfilreSignalLampView.unregisterReceiver();

                HKEPEbookApp.isFinish = true;
                finish();
            }
        });
    }

    @Override
    public boolean taskFinished(TaskType type, BaseResponse result) {
        // Only the version-check reply is handled here, and every task type reports true.
        switch (type) {
            case TaskOrMethod_ProductGetsystemmessageVersion:
                showVersionDialog(this, result);
                break;
            default:
                break;
        }
        return true;
    }

    /** Shows the reply of checkVersion in a VersionDialog. */
    public static void showVersionDialog(Activity activity, BaseResponse result) {
        // Parses result.data into messages and uses only the first one; an empty list shows no
        // dialog. Every entry of that message whose lang equals "zh" or "en", matching the current
        // language, is appended to the text. Two "en" entries "A" and "B" give "AB", and no
        // matching entry gives an empty string. The version, date and joined text then fill the
        // version_info_text format.
        ArrayList<ProductGetSystemMessageVersion.SystemMessage> systemMessages = AppUtil.toJsonArrayObj(result.data, ProductGetSystemMessageVersion.SystemMessage.class);
        if (systemMessages.size() > 0) {
            ProductGetSystemMessageVersion.SystemMessage systemMessage = systemMessages.get(0);
            String lan = Defines.isLanguageZh(activity) ? "zh" : "en";
            String msg = "";

            for (ProductGetSystemMessageVersion.TypeMessage t : systemMessage.msg) {
                if (lan.equals(t.lang)) {
                    msg += t.txt;
                }
            }
            String content = String.format(activity.getResources()
                    .getString(R.string.version_info_text), systemMessage.version, systemMessage.date, msg);
            VersionDialog dialog = new VersionDialog(activity);
            dialog.setContent(content);
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Defines.dissmissCustomAlertDialog(this);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates it, which for an
     * activity's field initializer is the main thread, so the fragments are updated on the UI
     * thread even when the callbacks run elsewhere.
     */
    @SuppressLint("HandlerLeak")
    public Handler mHandlerUpdate = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every payload is an Object array; a message without one is dropped before any
            // fragment is touched.
            Object[] obj = (Object[]) msg.obj;

            if (obj == null) {
                return;
            }

            // The target fragment is chosen when each message arrives, so progress after a view
            // toggle goes to the newly shown fragment.
            HomeBaseFragment fragment;
            if (mIsTypeGrid) {
                fragment = mFragmentGrid;
            } else {
                fragment = mFragmentList;
            }

            int what = msg.what;
            switch (what) {
                case WHAT_LOADSTART:
                    // The start message reads only slot 0, the method string, though
                    // sendDefaulteMsg fills three slots.
                    fragment.taskLoadStarted((String) obj[0]);
                    if (ISLOG) {
                        LogUtil.e(TAG, "下载书开始", ISLOG);
                    }
                    break;
                case WHAT_LOADPROGRESS:
                    // Progress messages pass the whole array on, so each fragment method must read
                    // the slot layout built by the matching sender: taskLoading, zipTaskProgress
                    // or cacheImgProgress.
                    fragment.updateLoadProgress(obj);
                    if (ISLOG) {
                        LogUtil.e(TAG, "下载ing" + obj[0], ISLOG);
                    }
                    break;
                case WHAT_UNZIPPROGERSS:
                    fragment.updateUnZipProgerss(obj);
                    break;
                case WHAT_CACHEPAGEPROGRESS:
                    fragment.updateCachePageProgress(obj);
                    if (ISLOG) {
                        LogUtil.e(TAG, "缓存书页  :" + obj[0] + "/" + obj[1], false);
                    }
                    break;
                case WHAT_LOADFINISHED:
                    // The three-string messages carry the sender's method, path and destination in
                    // slots 0 to 2, as packed by sendDefaulteMsg.
                    fragment.taskLoadFinished((String) obj[0], (String) obj[1], (String) obj[2]);
                    if (ISLOG) {
                        LogUtil.e(TAG, "下载书完成", ISLOG);
                    }
                    break;
                case WHAT_ZIPTASKFINISHED:
                    fragment.zipTaskFinished((String) obj[0], (String) obj[1], (String) obj[2]);
                    if (ISLOG) {
                        LogUtil.e(TAG, "加压缩完成", ISLOG);
                    }
                    break;
                case WHAT_ZIPTASKSTARTED:
                    fragment.startUnZip((String) obj[0], (String) obj[1], (String) obj[2]);
                    break;
                case WHAT_CACHEPAGEFINISHED:
                    fragment.cachePageFinished((String) obj[0], (String) obj[1], (String) obj[2]);
                    if (ISLOG) {
                        LogUtil.e(TAG, "缓存书页完成", ISLOG);
                    }
                    break;
                case WHAT_LOADERROR:
                    fragment.loadError((String) obj[0], (String) obj[1], (String) obj[2]);
                    if (ISLOG) {
                        LogUtil.e(TAG, "下载错误", ISLOG);
                    }
                    break;
            }
        }
    };

    @Override
    public void taskLoading(String method, String ebookcode, String updatedate, int totalcount, int currentcount, long downSize, String strPath) {
        // Slots are method, total count, current count, downloaded size and local path; the ebook
        // code and update date are not forwarded.
        Object[] obj = new Object[5];
        obj[0] = method;
        obj[1] = totalcount;
        obj[2] = currentcount;
        obj[3] = downSize;
        obj[4] = strPath;
        Message msg = new Message();
        msg.what = WHAT_LOADPROGRESS;
        msg.obj = obj;
        mHandlerUpdate.sendMessage(msg);
    }

    @Override
    public void zipTaskProgress(String method, String ebookcode, String updatedate, int progress) {
        // Only slot 0, the method, and slot 1, the percentage-style progress, are filled; slots 2
        // and 3 remain null.
        Object[] obj = new Object[4];
        obj[0] = method;
        obj[1] = progress;
        Message msg = new Message();
        msg.what = WHAT_UNZIPPROGERSS;
        msg.obj = obj;
        mHandlerUpdate.sendMessage(msg);
    }

    @Override
    public void zipTaskStarted(String method, String ebookcode, String updatedate) {
        // The download identifiers are forwarded unchanged into the three string slots.
        sendDefaulteMsg(WHAT_ZIPTASKSTARTED, method, ebookcode, updatedate);
    }

    @Override
    public void zipTaskFinished(final String method, final String path, final String strDestPath, Object result) {
        // Logs the completed download under "ebookdownload" with the book path before any
        // post-processing.
        new OperationLog(this).uploadOperationLog("ebookdownload", path);

        // Maps the book path to its unzip destination in the stored file map, read, updated and
        // written back as a whole, so an existing entry for the same path is overwritten.
        HashMap<String, String> mapFileMsg = FileMsgHandler.getInstance().getFileMsgMap(this);
        mapFileMsg.put(path, strDestPath);
        FileMsgHandler.getInstance().saveFileMsgMap(this, mapFileMsg);

        // The PDF sits at <book dir>/<path>.hkepbk/Book.pdf; for path "abc" that is
        // <dir>/abc.hkepbk/Book.pdf.
        Uri uri = Uri.parse(CacheHandler.getInstance().getBookDirs(this, path) + "/" + path + ".hkepbk/" + "Book.pdf");
        // When the book directory is a MediaStore file URI, the DATA column gives its filesystem
        // path; if the query returns no row, the original URI is kept.
        if (uri.toString().startsWith("content://media/external/file")) {
            Cursor c = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (c.moveToFirst()) {
                uri = Uri.parse(c.getString(0));
            }
        }

        // Decoding turns escapes such as %20 back into characters so the string can be used as a
        // file path.
        String strBookPath = Uri.decode(uri.getEncodedPath());

        // The prefix up to and including the last slash is the PDF's folder:
        // "/x/abc.hkepbk/Book.pdf" gives "/x/abc.hkepbk/", which getDatFile turns into the cache
        // file location.
        String fileDir = CacheHandler.getInstance().getDatFile(HomePageBaseActivity.this, strBookPath.substring(0, strBookPath.lastIndexOf("/") + 1));
        PDFUtil.cachePDFImgBg(path, this, CacheHandler.getInstance().getBookDirs(this, path) + "/" + path + ".hkepbk/", strBookPath, fileDir, new PDFUtil.CacheImgListenner() {
            @Override
            public void CacheImgListen(boolean isSuccess) {
                // Completion is posted whether or not isSuccess is true, so the fragment leaves
                // the caching state in both cases.
                sendDefaulteMsg(WHAT_CACHEPAGEFINISHED, method, path, strDestPath);
            }

            @Override
            public void cacheImgProgress(int currentCount, int totalcount) {
                // Slots are method, total and current page count, matching how
                // updateCachePageProgress reads cache progress.
                Object[] obj = new Object[4];
                obj[0] = method;
                obj[1] = totalcount;
                obj[2] = currentCount;
                sendMsg(WHAT_CACHEPAGEPROGRESS, obj);
            }

        });
    }

    @Override
    public void taskLoadStarted(String method, String ebookcode, String updatedate) {
        sendDefaulteMsg(WHAT_LOADSTART, method, ebookcode, updatedate);
    }

    @Override
    public void taskLoadFinished(final String method, String path, String strDestPath, Object result) {
        // The finish message is posted first so the fragment updates before the unzip begins, and
        // the last read page is reset to 0 because the book content was just replaced.
        sendDefaulteMsg(WHAT_LOADFINISHED, method, path, strDestPath);
        SharedPreferencesHandler.setLastReadPage(this, path, 0);
        // Passing this twice makes the activity receive both the zip callbacks and the later
        // caching steps of zipTaskFinished.
        ZipTaskManager.getInstance().startZipTask(this, this, method, path, strDestPath, false);
    }

    // Threaded Zipped file is canceled
    @Override
    public void zipTaskIsCanceled(String method, String url, String destPath) {
        if (ISLOG) {
            Log.e(TAG, "zipTaskIsCanceled");
        }
        // Cancels and errors from both the zip and the download paths all become WHAT_LOADERROR
        // with the same three strings, so the fragment cannot tell them apart.
        sendDefaulteMsg(WHAT_LOADERROR, method, url, destPath);
    }

    // Threaded Zipped error
    @Override
    public void zipTaskError(String method, String url, String destPath, String message) {
        if (ISLOG) {
            Log.e(TAG, "zipTaskError");
        }
        sendDefaulteMsg(WHAT_LOADERROR, method, url, destPath);
    }

    @Override
    public void taskLoadCanceled(String method, String url, String destPath) {
        sendDefaulteMsg(WHAT_LOADERROR, method, url, destPath);
    }

    @Override
    public void taskLoadError(String method, String url, String destPath, String message) {
        if (ISLOG) {
            Log.e(TAG, "taskLoadError");
        }
        sendDefaulteMsg(WHAT_LOADERROR, method, url, destPath);
    }

    /**
     * Packs three strings into slots 0 to 2 of a four-slot array; callers pass their method, path
     * and destination here whatever the parameter names say.
     */
    public void sendDefaulteMsg(int what, String downloadurl, String ebookcode, String updatedate) {
        Object[] obj = new Object[4];
        obj[0] = downloadurl;
        obj[1] = ebookcode;
        obj[2] = updatedate;
        sendMsg(what, obj);
    }

    /**
     * Each call builds a new Message and queues it on mHandlerUpdate, so handling happens later on
     * the handler's thread, not inside the calling callback.
     */
    public void sendMsg(int what, Object[] obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        mHandlerUpdate.sendMessage(msg);
    }
}
