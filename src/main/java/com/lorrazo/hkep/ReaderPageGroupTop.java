/*
 * Builds the reader's top toolbar by inflating a layout into this LinearLayout and routing the
 * toolbar button taps through onClick to the hosting MainActivity, the PDF view, dialogs or other
 * activities. initConvertView must run first: it stores the context, PDF core and reader view,
 * wires the buttons and registers two Handlers, one with MessageManager and one with
 * InteractionControler, whose messages toggle the title area and re-run the role and order-status
 * checks. Book configuration and member rights decide which buttons show and whether printing is
 * enabled for the current page or page pair. Cloud backup and restore run as chains of
 * PersonalFileTransfers tasks, with most steps started from transfersFinished when the previous
 * one reports back, and a progress dialog shown meanwhile.
 */
package com.lorrazo.hkep;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.selrorel.PersonalFileTransfers;
import com.lorrarix.BilingualismHandler;
import com.lorrarix.CacheHandler;
import com.lorrarix.FileMsgHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.priledor.bookmark.PopupViewBookMark;
import com.model.DataLoader;
import com.model.Defines;
import com.model.LogControler;
import com.model.MessageManager;
import com.model.UserType;
import com.galmevia.view.FullScreenBrowser;
import com.galmevia.view.HtmlDataHandler;
import com.galmevia.view.MUPDFReaderView;
import com.util.AppUtil;
import com.util.ContentAdapter;
import com.util.LogUtil;
import com.util.ScreenShot;
import com.util.Utils;
import com.lorrazo.hkep.classroom.ClassroomActivity;
import com.lorrazo.hkep.classroom.ClassroomClassGroupActivity;
import com.lorrazo.hkep.db.bean.EbookConfig;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;
import com.lorrazo.hkep.xmpp.InteractionControler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own click listener for the toolbar buttons and as the transfer listener, so every
 * PersonalFileTransfers task it starts reports back to transfersFinished.
 */
public class ReaderPageGroupTop extends LinearLayout implements PersonalFileTransfers.TransfersListener,
        View.OnClickListener {

    private static final String TAG = "ReaderPageGroupTop";

    /**
     * Passed to LogUtil.e so the screenshot tap is logged.
     */
    private static final boolean ISLOG = true;

    /**
     * Source of the reader view, core and transfer helper in initConvertView, and target of the
     * bookmark, hanzi and pinyin actions.
     */
    private PDFView pdfView;

    MUPDFReaderView mMUPDFReaderView;

    MuPDFCore mMuPDFCore;

    /**
     * Set in initConvertView and cast to MainActivity throughout, so every method that casts needs
     * initConvertView to have run with a MainActivity.
     */
    Context mContext;

    /**
     * Per-page rules read by checkPrintAllow; copied from MainActivity.bookconfig once in
     * initConvertView, while setHanziPinyinLanguage rereads the activity's current value.
     */
    private EbookConfig.Config bookConfig;

    PopupViewBookMark mPopupViewBookMark;

    /**
     * Language codes parsed from the config's language string; the first is used when
     * isLanguageDefault is true, the second otherwise. Both stay null until setHanziPinyinLanguage
     * parses a non-empty value.
     */
    String mLanguageFirst;

    String mLanguageSecond;

    /**
     * Recomputed by checkPrintAllow for the current page; the print tap stops with a message while
     * it is false.
     */
    boolean mIsAllowPrint = false;

    EBookBean eBookBean;

    /**
     * FileProvider uri of the latest print screenshot, attached by printListShow to the chosen
     * app's intent.
     */
    Uri mPrintUri;

    /**
     * Print-capable share targets gathered on the print tap; printListShow's grid reads it by
     * position for both drawing and launching.
     */
    List<Intent> mIntentList;

    /**
     * Registered with MessageManager for the playback-status message.
     */
    Handler mHandler;

    /**
     * Registered with InteractionControler for the screenshot result and the order-status updates.
     */
    Handler mHandlerInteraction;

    PersonalFileTransfers mPersonalFileTransfers;

    /**
     * Root of the inflated toolbar layout; every findViewById in this class goes through it, so
     * methods that use it need initConvertView first.
     */
    View mConvertView;

    /**
     * The popup and its layout are created on the first cloud tap and reused afterwards.
     */
    View mBackupView;

    PopupWindow mPopupWindow;

    /**
     * Which cloud item started the current transfer chain: true for backup, false for restore.
     * transfersFinished reads it to decide whether a no-data error starts a backup.
     */
    boolean mIsBackup = false;

    public ReaderPageGroupTop(Context context) {
        super(context);
    }

    public ReaderPageGroupTop(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * initConvertView also sets this from pdfView, overwriting any value given earlier.
     */
    public void setPersonalFileTransfers(PersonalFileTransfers personalFileTransfers) {
        this.mPersonalFileTransfers = personalFileTransfers;
    }

    /**
     * Read by the classroom tap, which needs it non-null.
     */
    public void setEbookObj(EBookBean ebookBean) {
        eBookBean = ebookBean;
    }

    /**
     * Shows or hides the highlight behind the hanzi button; needs mConvertView from
     * initConvertView.
     */
    public void setHanziShow(boolean isHanziShow) {
        mConvertView.findViewById(R.id.view_downbg_hanzi).setVisibility(
                isHanziShow ? View.VISIBLE : View.GONE);
    }

    public void setPinyinShow(boolean isPinyinShow) {
        mConvertView.findViewById(R.id.view_downbg_pinyin).setVisibility(
                isPinyinShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Delegates to MainActivity, which holds the toggle state; onClick passes the returned value
     * straight to setPinyinShow.
     */
    public boolean changePinyinState() {
        return ((MainActivity) mContext).changePinyinState();
    }

    /**
     * Re-applies the activity's stored hanzi, pinyin and language state to the button highlights
     * and the language icon.
     */
    public void refreshHanziPinyinLanguage() {
        setHanziShow(((MainActivity) mContext).mIsHanziShow);
        setPinyinShow(((MainActivity) mContext).mIsPinyinShow);
        setLanguageRes(((MainActivity) mContext).isLanguageDefault);
    }

    public boolean changeHanziState() {
        return ((MainActivity) mContext).changeHanziState();
    }

    public boolean changeLanguageState() {
        return ((MainActivity) mContext).changeLanguageState();
    }

    /**
     * The icon comes from BilingualismHandler for whichever stored code the flag selects.
     */
    public void setLanguageRes(boolean isLanguageDefault) {
        mConvertView
                .findViewById(R.id.view_language)
                .setBackgroundResource(
                        BilingualismHandler.getLanguageRes(isLanguageDefault ? mLanguageFirst
                                : mLanguageSecond));
    }

    public String getLanguageFirst() {
        return mLanguageFirst;
    }

    public String getLanguageSecond() {
        return mLanguageSecond;
    }

    public String getCurrentLanguage(boolean isDefault) {
        return isDefault ? mLanguageFirst : mLanguageSecond;
    }

    /**
     * Must be called once before any other method that touches the toolbar. The layout is added at
     * full width and 55 dp high, converted to pixels for this screen.
     */
    public void initConvertView(Context context, PDFView pdfView) {
        mContext = context;
        this.pdfView = pdfView;
        mMUPDFReaderView = pdfView.getMUPDFReaderView();
        mMuPDFCore = mMUPDFReaderView.getCore();
        mPersonalFileTransfers = pdfView.mPersonalFileTransfers;
        bookConfig = ((MainActivity) mContext).bookconfig;
        // Inflated without a parent and then added below, so the layout params given to addView
        // are the ones that apply.
        mConvertView = ViewGroup.inflate(context, R.layout.readerpage_group_top, null);
        mConvertView.findViewById(R.id.group_home).setOnClickListener(this);
        mConvertView.findViewById(R.id.group_bookmark).setOnClickListener(this);
        mConvertView.findViewById(R.id.group_printer).setOnClickListener(this);
        mConvertView.findViewById(R.id.group_hanzi).setOnClickListener(this);
        mConvertView.findViewById(R.id.group_pinyin).setOnClickListener(this);
        mConvertView.findViewById(R.id.group_language).setOnClickListener(this);
        mConvertView.findViewById(R.id.group_screenshot).setOnClickListener(this);
        mConvertView.findViewById(R.id.group_classroom).setOnClickListener(this);
        mConvertView.findViewById(R.id.group_flip).setOnClickListener(this);
        mConvertView.findViewById(R.id.group_cloud).setOnClickListener(this);
        addView(mConvertView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                Utils.dipToPixels(context, 55)));

        // Initial classroom button visibility by role; setHanziPinyinLanguage later overrides it
        // using the book's classroom_management flag.
        if (DataLoader.getInstance().isMemberTeacher())
            ((View) mConvertView.findViewById(R.id.group_classroom))
                    .setVisibility(View.VISIBLE);
        else
            mConvertView.findViewById(R.id.group_classroom).setVisibility(View.GONE);

        // Runs before the early return so the screenshot and classroom indicators are set even
        // when no ebook is open.
        checkOrderStatus();
        // With no opened ebook the method stops here: neither handler is registered and the
        // config-driven button setup in setHanziPinyinLanguage does not run.
        if (DataLoader.getInstance().openedEbookBean == null)
            return;
        // An order status code of 0 forces the catalogue flag true, so the bookmark, printer and
        // cloud buttons show; otherwise they follow checkOrderStatus(32).
        boolean isOrder_Catalogue = InteractionControler.getInstance().checkOrderStatus(32);
        if (InteractionControler.getInstance().getOrderStatusCode() == 0)
            isOrder_Catalogue = true;
        interactionStudentToolbar(isOrder_Catalogue);
        checkClassroomMode();

        // Handler() without arguments binds to the looper of the thread calling initConvertView,
        // so messages are handled on that thread. Messages whose obj is null or an empty array are
        // ignored.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Object[] datas = (Object[]) msg.obj;
                if (datas == null || datas.length == 0) {
                    return;
                }
                // voice playback status changed
                if (msg.what == 11) {
                    // The first element must be an Integer; statuses other than 0 and 8 are
                    // ignored. Status 0 hides the title group and 8 shows it, and the same value
                    // is passed on to MainActivity.
                    int statu = (Integer) datas[0];
                    switch (statu) {
                        case 0:
                            mConvertView.findViewById(R.id.group_title).setVisibility(View.GONE);
                            ((MainActivity) mContext).setVoiceStatu(0);
                            break;
                        case 8:
                            mConvertView.findViewById(R.id.group_title).setVisibility(View.VISIBLE);
                            ((MainActivity) mContext).setVoiceStatu(8);
                            break;

                        default:
                            break;
                    }
                }
            }
        };
        MessageManager.getInstance().setHandlerListenner(mHandler);

        mHandlerInteraction = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Object[] datas = (Object[]) msg.obj;
                // An Error as the first element always dismisses the progress dialog, but only
                // message 7 shows a failure notice.
                if (datas != null && datas.length > 0 && datas[0] instanceof Error) {
                    removeCustomDialog();
                    if (msg.what == 7) {
                        Defines.showMsgDialog(mContext, R.string.message_commit_screen_fail);
                    }
                    return;
                }
                switch (msg.what) {
                    // screenshot submitted
                    case 7:
                        // Success needs a null or empty payload or a null first element; any other
                        // payload for message 7 leaves the dialog up.
                        if (datas == null || datas.length <= 0 || datas[0] == null) {
                            removeCustomDialog();
                            Defines.showMsgDialog(mContext, R.string.message_commit_screen_success);
                        }
                        break;
                    // These three codes only refresh the toolbar through checkOrderStatus.
                    case 3:
                    case 17:
                    case 24:
                        checkOrderStatus();
                        break;

                    default:
                        break;
                }
            }
        };
        InteractionControler.getInstance().setHandlerListenner(mHandlerInteraction, false);
        // Runs last, after both handlers are registered, to apply the book config to the buttons.
        setHanziPinyinLanguage();
    }

    /**
     * Applies MainActivity.bookconfig to the buttons; nothing changes when it is null. A flag of 1
     * shows a button and any other value hides it.
     */
    public void setHanziPinyinLanguage() {
        EbookConfig.Config bookconfig = ((MainActivity) mContext).bookconfig;
        if (bookconfig == null) {
            return;
        }
        // The classroom button needs both classroom_management == 1 and a teacher member; either
        // one missing hides it.
        if(bookconfig.getClassroom_management() == 1)
        {
            if(DataLoader.getInstance().isMemberTeacher())
                ((View) mConvertView.findViewById(R.id.group_classroom))
                .setVisibility(View.VISIBLE);
            else
                ((View) mConvertView.findViewById(R.id.group_classroom))
                .setVisibility(View.GONE);
        }else
        {
            ((View) mConvertView.findViewById(R.id.group_classroom))
            .setVisibility(View.GONE);
        }
        if(bookconfig.getFlip_classroom_video() == 1)
        {
            ((View) mConvertView.findViewById(R.id.group_flip))
            .setVisibility(View.VISIBLE);
        }else
        {
            ((View) mConvertView.findViewById(R.id.group_flip))
            .setVisibility(View.GONE);
        }
        if (bookconfig.getPinyin() == 1) {
            ((View) mConvertView.findViewById(R.id.group_pinyin))
                    .setVisibility(View.VISIBLE);
        } else
            ((View) mConvertView.findViewById(R.id.group_pinyin))
                    .setVisibility(View.GONE);

        if (bookconfig.getHanzi() == 1) {
            ((View) mConvertView.findViewById(R.id.group_hanzi))
                    .setVisibility(View.VISIBLE);
        } else
            ((View) mConvertView.findViewById(R.id.group_hanzi))
                    .setVisibility(View.GONE);

        // Language string cases: empty hides the button and returns before the print and classroom
        // checks; a with no comma sets only mLanguageFirst and hides the button; a,b splits into
        // two codes and shows the button.
        String str = bookconfig.getLanguage();
        if (Utils.isTextEmpty(str)) {
            ((View) mConvertView.findViewById(R.id.group_language))
                    .setVisibility(View.GONE);
            return;
        }
        if (!str.contains(",")) {
            mLanguageFirst = str;
            ((View) mConvertView.findViewById(R.id.group_language))
                    .setVisibility(View.GONE);
        } else {
            String[] lans = str.split(",");
            // A list with other than two parts, such as a,b,c, leaves both codes and the button's
            // visibility as they were, yet setLanguageRes(true) still runs.
            if (lans != null && lans.length == 2) {
                ((View) mConvertView.findViewById(R.id.group_language))
                        .setVisibility(View.VISIBLE);
                mLanguageFirst = lans[0];
                mLanguageSecond = lans[1];
            }
            setLanguageRes(true);
        }
        // Print permission depends on the current page, so it is recomputed each time the config
        // is applied.
        checkPrintAllow(mContext);
        checkClassroomMode();
    }

    /**
     * Sets the title text to the ebook's display name, appending the classroom_ing string for
     * non-teachers whenever the order status code is nonzero. Any exception is swallowed and the
     * text stays as it was.
     */
    public void checkClassroomMode() {
        EBookBean ebookBean = DataLoader.getInstance().openedEbookBean;
        try {
            String ebookShwoName = DataLoader.getInstance().getEbookShwoName(ebookBean);
            if (!DataLoader.getInstance().isMemberTeacher()
                    && InteractionControler.getInstance().getOrderStatusCode() != 0) {
                ((TextView) mConvertView.findViewById(R.id.textview_module))
                        .setText(ebookShwoName
                                + "("
                                + mContext.getResources()
                                        .getString(R.string.classroom_ing) + ")");
            } else {
                ((TextView) mConvertView.findViewById(R.id.textview_module))
                        .setText(ebookShwoName);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Starts from the disabled state (dim icon, button disabled, flag false) and enables printing
     * only when the member may print and each shown page's operation entry has allow_print == 1. A
     * page with no entry in getOperation() counts as not printable.
     */
    public void checkPrintAllow(Context context) {
        mIsAllowPrint = false;
        mConvertView.findViewById(R.id.group_printer).setEnabled(false);
        mConvertView.findViewById(R.id.view_printer).setBackgroundResource(
                R.drawable.tb_print_dim);
        // Without a core the toolbar stays in the disabled state.
        if (mMuPDFCore == null) {
            return;
        }
        if (DataLoader.getInstance().isMemberRightsAllowPrint(context, UserType.Type_Engine)) {
            // Operation entries are keyed by the page's resource name from the core's page info.
            String keyOne = mMuPDFCore.getPageInfoHandler(mMUPDFReaderView.getCurrentPosition()).getReasoursName;
            // Double-page mode checks the page pair only when a next page exists. With 10 pages at
            // position 3, pages 3 and 4 must both allow printing; at position 9, 10 > 10 fails and
            // only page 9 is checked.
            if (SharedPreferencesHandler.getIsDoublePage(context)
                    && (mMuPDFCore.countBookPages() > mMUPDFReaderView.getCurrentPosition() + 1)) {
                String keyTwo = mMuPDFCore.getPageInfoHandler(
                        mMUPDFReaderView.getCurrentPosition() + 1).getReasoursName;
                if (bookConfig.getOperation().get(keyOne) != null
                        && bookConfig.getOperation().get(keyTwo) != null
                        && ((EbookConfig.Config.Page) bookConfig.getOperation().get(keyOne)).allow_print == 1
                        && ((EbookConfig.Config.Page) bookConfig.getOperation().get(keyTwo)).allow_print == 1) {
                    mConvertView.findViewById(R.id.view_printer).setBackgroundResource(
                            R.drawable.tb_print);
                    mConvertView.findViewById(R.id.group_printer).setEnabled(true);
                    mIsAllowPrint = true;
                }
            } else {
                if (bookConfig.getOperation().get(keyOne) != null
                        && ((EbookConfig.Config.Page) bookConfig.getOperation().get(keyOne)).allow_print == 1) {
                    mConvertView.findViewById(R.id.view_printer).setBackgroundResource(
                            R.drawable.tb_print);
                    mConvertView.findViewById(R.id.group_printer).setEnabled(true);
                    mIsAllowPrint = true;
                }
            }

        }
    }

    /**
     * Builds the cloud popup on first use, then shows it under the given anchor, shifted 6 dp left
     * and 1 dp down, and turns on the cloud highlight that the dismiss listener turns off.
     */
    private void showBackupPopup(View view) {
        if (mPopupWindow == null) {
            mBackupView = ViewGroup.inflate(mContext, R.layout.popupwin_backup, null);
            mPopupWindow = new PopupWindow(mBackupView, Utils.dipToPixels(mContext, 45),
                    Utils.dipToPixels(mContext, 90));
            mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(
                    R.drawable.bg_backup_bg));
            // Focusable together with outside-touchable and a background lets a tap outside the
            // popup dismiss it.
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    mConvertView.findViewById(R.id.view_cloud_downbg)
                            .setVisibility(View.GONE);
                }
            });
            mBackupView.findViewById(R.id.group_up).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mIsBackup = true;
                            mPopupWindow.dismiss();
                            HashMap<String, HtmlDataHandler.SaveItem> map = HtmlDataHandler
                                    .getInstance().getData(getContext(), null);
                            // Skips the upload with a no-data message only when the stored
                            // user-info flag for the current ebook says unchanged and the saved
                            // map is non-empty; a null or empty map still proceeds to the time
                            // check.
                            if (!SharedPreferencesHandler.getUserInfoIsChange(mContext,
                                    DataLoader.getInstance().getCurrentEbookcode())
                                    && map != null && map.size() != 0) {
                                showTransMsgDialog(mContext
                                        .getString(R.string.dialog_backup_nodata));
                                return;
                            }
                            // The task starts 100 ms after the popup is dismissed, under a
                            // non-cancellable progress dialog (1001 is DIALOG_NOMSG) that
                            // transfersFinished later removes.
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    showCustomDialog(1001);
                                    mPersonalFileTransfers.startTask(mContext,
                                            PersonalFileTransfers.TaskType.TaskType_Check_Time_Backup,
                                            ReaderPageGroupTop.this);
                                }
                            }, 100);

                        }
                    });

            // Restore mirrors backup but has no local-data test: it always starts
            // TaskType_Check_Time_Restore with mIsBackup false.
            mBackupView.findViewById(R.id.group_down).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mIsBackup = false;
                            mPopupWindow.dismiss();
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    showCustomDialog(1001);
                                    mPersonalFileTransfers.startTask(mContext,
                                            PersonalFileTransfers.TaskType.TaskType_Check_Time_Restore,
                                            ReaderPageGroupTop.this);
                                }
                            }, 100);

                        }
                    });

        }
        mPopupWindow.showAsDropDown(view,
                -Utils.dipToPixels(mContext, 6),
                Utils.dipToPixels(mContext, 1));
        mPopupWindow.update();
        mConvertView.findViewById(R.id.view_cloud_downbg).setVisibility(View.VISIBLE);
    }

    /**
     * Modes for showCustomDialog: DIALOG_NOMSG gives a non-cancellable loading_custom layout, any
     * other value a cancellable upping_loading layout.
     */
    final int DIALOG_MSG = 1000;
    final int DIALOG_NOMSG = 1001;

    /**
     * Dispatches the toolbar taps by view id. Several cases return early after a rights or state
     * check, leaving the toolbar as it was.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_bookmark:
                pdfView.showPopupViewBookMark();

                break;
            case R.id.group_cloud:
                // Demo accounts get a prompt; when isMemberRights for syncdata returns true the
                // tap is dropped without a message.
                if (DataLoader.getInstance().isDemoAccount(mContext)) {
                    showMsgDialog(mContext.getResources().getString(R.string.demo_account_prompt));
                    return;
                }
                if(DataLoader.getInstance().isMemberRights(mContext, UserType.Type_Engine, "syncdata"))
                {
                    return;
                }
                showBackupPopup(mConvertView.findViewById(R.id.view_cloud));
                break;
            // Opens FullScreenBrowser on the URL DataLoader supplies, passed under the url extra.
            case R.id.group_flip: {
            	Intent intent = new Intent(mContext,FullScreenBrowser.class);
            	intent.putExtra("url", DataLoader.getInstance().getFcWebUrl(mContext));
            	mContext.startActivity(intent);
                break;
            }
            case R.id.group_screenshot:
                LogUtil.e(TAG, "group_screenshot", ISLOG);
                // The screenshot is not sent for teachers or when isMemberRights for sharing
                // returns true, and only proceeds while checkOrderStatus(16) holds.
                if(DataLoader.getInstance().isMemberRights(mContext, UserType.Type_Engine, "sharing"))
                {
                    return;
                }
                if (DataLoader.getInstance().isMemberTeacher())
                    return;
                if (InteractionControler.getInstance().checkOrderStatus(16)) {
                    if (!Utils.isInternetAvaiable(mContext)) {
                        Defines.showMsgDialog(mContext,R.string.message_commit_screen_fail);
                        return;
                    }
                    if (mMUPDFReaderView != null)
                        mMUPDFReaderView.setBackgroundColor(Color
                                .parseColor("#9db58e"));
                    // The button stays disabled until the delayed send runs 500 ms later, so
                    // repeated taps cannot queue more sends; the result arrives as message 7 on
                    // mHandlerInteraction, which closes the cancellable progress dialog.
                    mConvertView.findViewById(R.id.group_screenshot).setEnabled(
                            false);
                    ((MainActivity) mContext).onDoubleTapUp();
                    showCustomDialog(DIALOG_MSG);
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            InteractionControler.getInstance().sendMessage(
                                    7, mContext,
                                    null);
                            mConvertView.findViewById(R.id.group_screenshot)
                                    .setEnabled(true);
                        }
                    }, 500);
                }
                break;
            case R.id.group_printer:
            	if(DataLoader.getInstance().isMemberRights(mContext, UserType.Type_Engine, "print"))
                {
                    return;
                }
                // mIsAllowPrint comes from the last checkPrintAllow call, so it reflects the page
                // shown at that time.
                if (!mIsAllowPrint) {
                    Defines.showMsgDialog(mContext, R.string.pdf_print_currentpagenum);
                    return;
                }
                try {
                    // Queries activities that accept an ACTION_SEND jpeg, then keeps only those
                    // whose package or class name contains the lowercase text print. Each kept
                    // intent is pinned to its package and carries the ActivityInfo under info,
                    // which printListShow uses for the icon and label.
                    Intent imageIntent = new Intent(Intent.ACTION_SEND);
                    imageIntent.setType("image/jpeg");
                    PackageManager packageManager = mContext.getPackageManager();
                    List<ResolveInfo> activities = packageManager.queryIntentActivities(
                            imageIntent, 0);
                    // No share targets at all ends silently; targets that exist but none matching
                    // print show pdf_print_null instead.
                    if (activities.isEmpty()) {
                        return;
                    }

                    mIntentList = new ArrayList<Intent>();
                    for (final ResolveInfo app : activities) {

                        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("image/*");

                        final ActivityInfo activity = app.activityInfo;
                        app.loadIcon(mContext.getPackageManager());
                        if (activity.packageName.contains("print") || activity.name.contains("print")) {
                            
                            intent.setPackage(activity.packageName);
                            Bundle datas = new Bundle();
                            datas.putParcelable("info", activity);
                            intent.putExtras(datas);
                            mIntentList.add(intent);
                        }
                    }

                    if (mIntentList != null && mIntentList.size() > 0) {

                        ((MainActivity) mContext).onDoubleTapUp();
                        // After 500 ms the screen is captured to print<n>.jpg in the print cache
                        // directory, where n is the 1-based page, so position 0 gives print1.jpg.
                        // onDoubleTapUp is called once before the delay and once after the
                        // capture. A failed capture is only logged, and the uri and chooser still
                        // follow.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                File file = new File(CacheHandler.getInstance().getPrintDir(
                                        mContext),
                                        "print" + (mMUPDFReaderView.getCurrentPosition() + 1)
                                                + ".jpg");

                                try {
                                    ScreenShot.shoot(((MainActivity) mContext), null,
                                            file.getAbsolutePath());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                ((MainActivity) mContext).onDoubleTapUp();
                                // The authority is the package name plus .fileprovider;
                                // getUriForFile throws IllegalArgumentException unless a provider
                                // with that authority covers the print directory.
                                mPrintUri = FileProvider.getUriForFile(mContext,
                                        mContext.getPackageName() + ".fileprovider", file);
                                printListShow();
                            }
                        }, 500);

                    } else {
                        Defines.showMsgDialog(mContext, R.string.pdf_print_null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case R.id.group_home:
                ((MainActivity) mContext).goBackHomePage();
                break;
            // Hanzi and pinyin toggles are ignored while the karaoke word handler is playing. The
            // new state comes back from MainActivity and drives both the button highlight and the
            // PDF view.
            case R.id.group_hanzi:
                if (((MainActivity) mContext).mKaraokePageWordHandler.isPlaying) {
                    return;
                }
                setHanziShow(changeHanziState());
                pdfView.hanziClick(((MainActivity) mContext).mIsHanziShow);
                break;
            case R.id.group_pinyin:
                if (((MainActivity) mContext).mKaraokePageWordHandler.isPlaying) {
                    return;
                }
                setPinyinShow(changePinyinState());
                pdfView.pinyinClick(((MainActivity) mContext).mIsPinyinShow);
                break;
            // The language toggle only swaps the icon here; the state itself lives in
            // MainActivity.
            case R.id.group_language:
                setLanguageRes(changeLanguageState());
                break;
            // Gates in order: repeat-login restriction, demo account and connectivity each end the
            // tap, the last two with a message.
            case R.id.group_classroom:
                if (DataLoader.getInstance().functionRestrictByRepeatLogin(mContext, true)) {
                    return;
                }
                if (DataLoader.getInstance().isDemoAccount(mContext)) {
                    showMsgDialog(mContext.getResources().getString(R.string.demo_account_prompt));
                    return;
                }
                if (!Utils.isInternetAvaiable(mContext)) {
                    showMsgDialog(mContext.getResources().getString(
                            R.string.message_openfire_error));
                    return;
                }
                // Download is needed unless the file-message map holds, for this ebook's code, the
                // same update time as eBookBean. A stored value equal to ebookupdatetime sets it
                // false, while a missing code, an empty map or a blank field leaves it true.
                boolean needDownload = true;
                if (!Utils.isTextEmpty(eBookBean.ebookupdatetime)
                        && !Utils.isTextEmpty(eBookBean.ebookcode)) {
                    HashMap<String, String> map = FileMsgHandler.getInstance().getFileMsgMap(
                            mContext);
                    if (map != null && map.size() != 0) {
                        String time = map.get(eBookBean.ebookcode);
                        if (!Utils.isTextEmpty(time)) {
                            if (time.equals(eBookBean.ebookupdatetime)) {
                                needDownload = false;
                            }
                        }
                    }
                }

                // With download needed and no class pattern open, a tip dialog appears whose
                // button opens the class-group screen. Otherwise an open pattern goes to
                // ClassroomActivity and a closed one straight to the class-group screen without
                // the tip.
                if (needDownload && !InteractionControler.getInstance().isOpenClassPattern()) {
                    Defines.showMsgDialogListener(mContext, R.string.message_class_control_tip,
                            false, new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Defines.dissmissCustomAlertDialog(mContext);
                                    mContext.startActivity(new Intent(mContext,
                                            ClassroomClassGroupActivity.class));
                                }
                            });

                    return;
                }
                if (InteractionControler.getInstance().isOpenClassPattern()) {
                    mContext.startActivity(new Intent(mContext, ClassroomActivity.class));
                } else {
                    mContext.startActivity(new Intent(mContext, ClassroomClassGroupActivity.class));
                }
                break;
        }
    }

    /**
     * Ignores null or empty text.
     */
    private void showMsgDialog(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }
        Defines.showMsgDialog(mContext, msg);
    }

    /**
     * Any message containing Invalid asks MainActivity for a fresh login instead of being shown.
     * Other messages show a dialog whose button closes it and, unless the text equals the backup
     * success, restore success or no-data string ignoring case, re-sets the reader to its current
     * position.
     */
    private void showTransMsgDialog(final String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }
        if (msg.contains("Invalid")) {
            ((MainActivity) mContext).showLoginAgain();
            return;
        }
        Defines.showMsgDialogListener(mContext, msg, false, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Defines.dissmissCustomAlertDialog(mContext);
                if (!msg.equalsIgnoreCase(mContext.getResources().getString(
                        R.string.dialog_backup_success))
                        && !msg.equalsIgnoreCase(mContext.getResources().getString(
                                R.string.dialog_restore_success))
                        && !msg.equalsIgnoreCase(mContext.getResources().getString(
                                R.string.dialog_backup_nodata))) {
                    if (mMUPDFReaderView != null) {
                        mMUPDFReaderView.setDisplayedViewIndex(mMUPDFReaderView.getCurrentPosition());
                    }
                }
            }
        });
    }

    /**
     * Students see the screenshot button only while checkOrderStatus(16) holds and get their
     * toolbar and title refreshed; teachers have it hidden and instead get the classroom indicator
     * set from isOpenClassPattern.
     */
    public void checkOrderStatus() {
        if (!DataLoader.getInstance().isMemberTeacher()) {
            if (InteractionControler.getInstance().checkOrderStatus(16)) {
                mConvertView.findViewById(R.id.group_screenshot).setVisibility(View.VISIBLE);
            } else {
                mConvertView.findViewById(R.id.group_screenshot).setVisibility(View.GONE);
            }
            boolean isOrder_Catalogue = InteractionControler.getInstance().checkOrderStatus(32);
            if (InteractionControler.getInstance().getOrderStatusCode() == 0)
                isOrder_Catalogue = true;
            interactionStudentToolbar(isOrder_Catalogue);
            checkClassroomMode();
        } else {
            mConvertView.findViewById(R.id.group_screenshot).setVisibility(View.GONE);
            if (InteractionControler.getInstance().isOpenClassPattern()) {
                mConvertView.findViewById(R.id.view_downbg_classroom).setVisibility(View.VISIBLE);
                mConvertView.findViewById(R.id.view_classroom).setBackgroundResource(
                        R.drawable.tb_classon);
            } else {
                mConvertView.findViewById(R.id.view_downbg_classroom).setVisibility(View.GONE);
                mConvertView.findViewById(R.id.view_classroom).setBackgroundResource(
                        R.drawable.tb_classoff);
            }
        }

    }

    /**
     * Shows the filtered print targets from mIntentList in a grid inside an AlertDialog with a
     * cancel button and a fixed English title.
     */
    @SuppressLint("InflateParams")
    private void printListShow() {
        View v = ViewGroup.inflate(mContext, R.layout.view_printapp,
                null);
        GridView gridView = (GridView) v
                .findViewById(R.id.print_app_list_gridView);
        final AlertDialog dialog = new AlertDialog.Builder(mContext).setView(v)
                .setTitle("Select app to print")
                .setPositiveButton(mContext.getResources().getString(R.string.cancel), null)
                .show();

        gridView.setAdapter(new ContentAdapter() {

            @Override
            public int getCount() {
                if (mIntentList == null || mIntentList.size() <= 0) {
                    return 0;
                }
                return mIntentList.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses convertView when given; icon and label come from the ActivityInfo stored
                // under info, so rows without it keep the layout's defaults.
                Intent intent = mIntentList.get(position);
                View view = convertView;
                if (view == null) {
                    view = ViewGroup.inflate(mContext, R.layout.lisecell_printapp,
                            null);
                }
                Bundle datas = intent.getExtras();
                if (datas != null) {
                    ActivityInfo activity = (ActivityInfo) datas.get("info");
                    if (activity != null) {
                        view.findViewById(R.id.print_ico).setBackgroundDrawable(
                                activity.applicationInfo.loadIcon(mContext.getPackageManager()));
                        ((TextView) view.findViewById(R.id.print_name)).setText(activity.applicationInfo.loadLabel(
                                mContext.getPackageManager()).toString());
                    }

                }
                return view;

            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Adds the screenshot uri as EXTRA_STREAM and grants read permission so the chosen
                // app can open the FileProvider uri, then starts it and closes the chooser.
                Intent intent = mIntentList.get(position);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, mPrintUri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mContext.startActivity(intent);
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });
    }

    /**
     * Dismisses any previous progress dialog before creating a new one, so mCustomDialog refers to
     * at most one. The content layout is set after show(), replacing the default progress view,
     * and any exception is swallowed.
     */
    private void showCustomDialog(int what) {
        try {
            if (mCustomDialog != null)
                mCustomDialog.dismiss();
            mCustomDialog = new ProgressDialog(mContext);
            mCustomDialog.setIndeterminate(false);
            mCustomDialog.setCanceledOnTouchOutside(false);
            if (what == DIALOG_NOMSG) {
                mCustomDialog.setCancelable(false);
                mCustomDialog.show();
                mCustomDialog.setContentView(R.layout.loading_custom);
            } else {
                mCustomDialog.setCancelable(true);
                mCustomDialog.show();
                mCustomDialog.setContentView(R.layout.upping_loading);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the reference after dismissing and swallows any dismiss error.
     */
    private void removeCustomDialog() {
        if (mCustomDialog != null) {
            try {
                mCustomDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The single progress dialog shown during transfers and screenshot submission, shared by
     * showCustomDialog and removeCustomDialog.
     */
    ProgressDialog mCustomDialog;

    /**
     * No effect for teachers. For students, bookmark and printer become INVISIBLE and keep their
     * space, while cloud becomes GONE and collapses.
     */
    private void interactionStudentToolbar(boolean isOrder_Catalogue) {
        if (DataLoader.getInstance().isMemberTeacher())
            return;
        mConvertView.findViewById(R.id.group_bookmark).setVisibility(
                isOrder_Catalogue ? View.VISIBLE : View.INVISIBLE);
        mConvertView.findViewById(R.id.group_printer).setVisibility(
                isOrder_Catalogue ? View.VISIBLE : View.INVISIBLE);
        mConvertView.findViewById(R.id.group_cloud)
                .setVisibility(
                        isOrder_Catalogue ? View.VISIBLE : View.GONE);
    }

    /**
     * Refreshes the classroom on/off indicator on resume for any role; before initConvertView it
     * does nothing.
     */
    public void onResume() {
        if (mConvertView == null) {
            return;
        }
        if (InteractionControler.getInstance().isOpenClassPattern()) {
            mConvertView.findViewById(R.id.view_downbg_classroom).setVisibility(View.VISIBLE);
            mConvertView.findViewById(R.id.view_classroom).setBackgroundResource(
                    R.drawable.tb_classon);
        } else {
            mConvertView.findViewById(R.id.view_downbg_classroom).setVisibility(View.GONE);
            mConvertView.findViewById(R.id.view_classroom).setBackgroundResource(
                    R.drawable.tb_classoff);
        }
    }

    /**
     * Unregisters the handlers added in initConvertView so the singletons stop delivering messages
     * to this view.
     */
    public void onDestory() {
        MessageManager.getInstance().removeHandlerListenner(mHandler);
        if (mHandlerInteraction != null) {
            InteractionControler.getInstance().removeHandlerListenner(mHandlerInteraction);
        }

    }

    /**
     * Drives both transfer chains. Backup: Check_Time_Backup, confirm, SetResource, Backup, then
     * the user-info flag is cleared. Restore: Check_Time_Restore, confirm, GetResource, Restore,
     * then the reader jumps to the last read page. Errors dismiss the progress dialog and are
     * shown and logged, except for the two recoveries below.
     */
    @Override
    public void transfersFinished(PersonalFileTransfers.TaskType type, Object result) {
        Log.e(TAG, "result =" + AppUtil.encodeToJson(result));
        if (result instanceof Error) {
            removeCustomDialog();
            // A failed backup time check does not stop the backup: it goes straight to SetResource
            // without the confirm dialog.
            if (type == PersonalFileTransfers.TaskType.TaskType_Check_Time_Backup) {
                mPersonalFileTransfers.startTask(mContext, PersonalFileTransfers.TaskType.TaskType_SetResource, this);
                return;
            }
            // During a backup, an error whose text equals the restore no-data string ignoring case
            // starts a Backup task instead of being reported.
            if (mIsBackup
                    && ((Error) result).getMessage() != null
                    && ((Error) result)
                            .getMessage()
                            .equalsIgnoreCase(
                                    mContext.getResources().getString(
                                            R.string.dialog_restore_nodata))) {
                mPersonalFileTransfers.startTask(mContext, PersonalFileTransfers.TaskType.TaskType_Backup, this);
                return;
            }
            // Blank error text is replaced by unknown_error; both paths also log the shown text
            // with code 110 to the current log file.
            if (((Error) result).getMessage() == null
                    || ((Error) result).getMessage().length() == 0) {
                showTransMsgDialog(getResources().getString(R.string.unknown_error));
                LogControler.getInstance().addLogMsg(mContext, "110",
                        DataLoader.getInstance().getLogFileName(),
                        getResources().getString(R.string.unknown_error));
            } else {
                showTransMsgDialog(((Error) result).getMessage());
                LogControler.getInstance().addLogMsg(mContext, "110",
                        DataLoader.getInstance().getLogFileName(),
                        ((Error) result).getMessage());
            }
            return;
        }
        // Computed before the switch: a String result, in any case that reaches the end, dismisses
        // the progress dialog and shows that text after the case's own step has run.
        boolean message = result instanceof String;
        switch (type) {
            case TaskType_GetResource:
                mPersonalFileTransfers.startTask(mContext, PersonalFileTransfers.TaskType.TaskType_Restore, this);
                break;
            case TaskType_Restore:
                removeCustomDialog();
                // The last read page comes from preferences for the current ebook. If a view for
                // it is cached, the reader jumps there and refreshes cached views; otherwise it
                // jumps only when the page is not -1 and below the page count, so 130 in a
                // 120-page book is ignored.
                if (mMUPDFReaderView != null && mMUPDFReaderView.getMuPDFCore() != null) {
                    int lastpage = SharedPreferencesHandler.getLastReadPage(mContext,
                            DataLoader.getInstance().getCurrentEbookcode());
                    if (mMUPDFReaderView.getViews().get(lastpage) != null) {
                        mMUPDFReaderView.setDisplayedViewIndex(lastpage);
                        MessageManager.getInstance().sendMessage(68,
                                new Object());
                        mMUPDFReaderView.notifyCacheViews(5, 2, "");
                        mMUPDFReaderView.notifyCacheViews(3, 2, "");
                    } else if (lastpage != -1
                            && lastpage < mMUPDFReaderView.getMuPDFCore().countBookPages()) {
                        mMUPDFReaderView.setDisplayedViewIndex(lastpage);
                    }
                }
                break;
            case TaskType_SetResource:
                mPersonalFileTransfers.startTask(mContext, PersonalFileTransfers.TaskType.TaskType_Backup, this);
                break;
            // A completed backup marks the ebook's user info as unchanged, which the backup tap
            // checks next time.
            case TaskType_Backup:
                SharedPreferencesHandler.setUserInfoIsChange(mContext, DataLoader.getInstance()
                        .getCurrentEbookcode(), false);
                break;
            // The String result becomes the confirm dialog text; confirming starts SetResource
            // under a new progress dialog, and the return skips the trailing message handling.
            case TaskType_Check_Time_Backup:
                removeCustomDialog();
                Defines.showMsgDialogTitleListener(mContext, R.string.backup, (String) result,
                        true, new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Defines.dissmissCustomAlertDialog(mContext);
                                showCustomDialog(1001);
                                mPersonalFileTransfers.startTask(mContext,
                                        PersonalFileTransfers.TaskType.TaskType_SetResource, ReaderPageGroupTop.this);
                            }
                        });
                return;
            case TaskType_Check_Time_Restore:
                removeCustomDialog();
                Defines.showMsgDialogTitleListener(mContext, R.string.restore, (String) result,
                        true, new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Defines.dissmissCustomAlertDialog(mContext);
                                showCustomDialog(1001);
                                mPersonalFileTransfers.startTask(mContext,
                                        PersonalFileTransfers.TaskType.TaskType_GetResource, ReaderPageGroupTop.this);
                            }
                        });
                return;

            default:
                break;
        }
        if (message) {
            removeCustomDialog();
            showTransMsgDialog((String) result);
        }
    }

}
