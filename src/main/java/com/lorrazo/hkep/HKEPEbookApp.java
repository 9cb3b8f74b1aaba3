/*
 * Process-wide application object that sets up shared services at startup, tracks the current
 * activity and whether any activity is started, and reacts to interaction-controller messages and
 * network changes. onCreate publishes the instance in a static field, measures the screen, and
 * registers lifecycle callbacks that keep app_activity and count current. It also installs a
 * main-thread Handler and a connectivity receiver, both of which act through app_activity, so they
 * work on whichever activity was last created or started. The black-screen and dialog overlays
 * exist only after initWindialog runs; until then the paths that need them return early. Static
 * fields hold session data (token, user item) and screen sizes read across the app.
 */
package com.lorrazo.hkep;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorrarix.CacheHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.model.DataLoader;
import com.model.Defines;
import com.model.ImageLoaderConfigs;
import com.model.Loader;
import com.model.data.UserItem;
import com.galmevia.view.BlackScreenView;
import com.galmevia.view.FullScreenBrowser;
import com.util.FileUtils;
import com.util.LogUtil;
import com.util.SignalLampUtil;
import com.util.Utils;
import com.lorrazo.hkep.classroom.ClassroomActivity;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;
import com.lorrazo.hkep.db.bean.toBean.UserInfoRespsonseBean;
import com.lorrazo.hkep.filpclassroom.data.VideoLoader;
import com.lorrazo.hkep.xmpp.InteractionControler;
import com.lorrazo.hkep.xmpp.XmppConnectionUtils;
import com.lorrazo.hkep.xmpp.XmppService;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.co.chrisjenx.calligraphy.CalligraphyFactory;

public class HKEPEbookApp extends Application {

    static final String TAG = "HKEPEbookApp";

    /**
     * Holds the what code of the last forced-offline style message. The dialog's confirm button
     * switches on it, and the initial 100000 matches none of its cases, so it falls to the default
     * branch.
     */
    public int mMsgType = 100000;

    public static int mRealSizeWidth = 0;

    public static int mRealSizeHeight = 0;
    public Handler mHandler;
    public Activity app_activity;
    public BlackScreenView mBlackView;
    public ViewGroup mDialog;
    public WindowManager mWin;

    static final String fontEn = "fonts/arial.ttf";
    static final String fontCh = "fonts/hkzh_un.ttf";
    SignalLampUtil signalLampUtil;
    public static  HashMap<Integer,String> netStuts;
    //网络访问线程池(单线程)
    public static ExecutorService netThreadPool = Executors.newFixedThreadPool(1);
    /**
     * A fixed pool of one thread runs its tasks one at a time in submission order, with extra
     * tasks queued. loadBookPool below allows three book loads at once.
     */
    public static ExecutorService loadpagePool = Executors.newFixedThreadPool(1);
    public static ExecutorService unzipPool = Executors.newFixedThreadPool(1);
    public static ExecutorService loadBookPool = Executors.newFixedThreadPool(3);

    public static String refreshToken;
    /**
     * Net number of started minus stopped activities; zero means no activity of the app is
     * visible.
     */
    public int count = 0;

    /**
     * Assigned first thing in onCreate and null before it, so static helpers such as
     * isAppOnForeground must not run earlier.
     */
    public static HKEPEbookApp HKEPEbookAppInstance = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int currscreenWidth = 0;

    public static long loginCmsTime = 0l;
    public static long loginEbookTime = 0l;
    public static long openEbookTime = 0l;
    /**
     * Starts as an empty string but becomes null after resetUserInfo; callers test it with
     * TextUtils.isEmpty, which treats both as no session.
     */
    public static String token = "";
    public static boolean isPassSystemMessage = false;
    public static long launch_page_show_time = 1000L;
    public static boolean isFinish = false;
    public static UserInfoRespsonseBean userInfoRespsonseBean;

    /**
     * Clears all session state. A later getUserItem call then returns a fresh, empty UserItem
     * rather than null.
     */
    public static void resetUserInfo(){
        token=null;
        refreshToken= null;
        userInfoRespsonseBean = null;

        userItem=null;
    }

    /**
     * Lazily creates the item on first use, so callers never receive null. HkepException is
     * unchecked, so the throws clause does not force callers to catch it.
     */
    public static UserItem getUserItem() throws HkepException {
        if(userItem == null){
            userItem = new UserItem();
        }
        return userItem;
    }

    public static void setUserItem(UserItem userItem) {
        HKEPEbookApp.userItem = userItem;
    }

    private static UserItem userItem;

    /**
     * Lets the connectivity receiver ignore the first broadcast it gets, which for this sticky
     * action arrives right after registration.
     */
    public boolean isFirstStart = true;

    public boolean isAppFront = true;
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.e(getClass().getSimpleName(), "Application OnCreate->" + this);
        // permitAll lifts StrictMode thread checks, so disk and network calls made on the main
        // thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        HKEPEbookAppInstance = this;
        // Hands the application context to loaders before any activity exists, so they do not hold
        // on to a short-lived activity context.
        com.model.Task.setApplicationContext(getApplicationContext());
        VideoLoader.setApplicationContext(getApplicationContext());
        ImageLoaderConfigs.initImageLoader(getApplicationContext());
        SharedPreferencesHandler.saveSSUrl(getApplicationContext(), null);
        // Runs early so the static screen sizes are filled before any activity reads them.
        updateScreenInfo();
        //重启app时删除临时压缩包
        CacheHandler.getInstance().deleteTempZipFile(getApplicationContext());
        //创建 nomedia 文件
        FileUtils.CreateNomediaFile(getApplicationContext());
        //监听应用是否在前台
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // Activities are tracked when created as well as when started, so the handler and
                // receiver target the newest one.
                app_activity = activity;
                Log.e("HKEPEbookApp",">>>>>>>>>>>>>>>>>>>切到前台  onActivityCreated::::::::::" + app_activity);
            }
            @Override
            public void onActivityStarted(Activity activity) {
                app_activity = activity;
                // count goes up on every start and down on every stop. Foreground work runs only
                // when it leaves 0, and background work only when it returns to 0.
                if(count==0){
                    Log.e("HKEPEbookApp",">>>>>>>>>>>>>>>>>>>切到前台  lifecycle:::::::"+ count);
                    isAppFront=true;
                    // signalLampUtil is assigned at the end of onCreate, before any activity can
                    // start, so it is set when this runs.
                    signalLampUtil.startSignalLampThread(HKEPEbookApp.this);
                    // Reconnects only when the network is up, a session token exists and the XMPP
                    // check reports the user online.
                    if (Utils.isInternetAvaiable(getApplicationContext()) && !TextUtils.isEmpty(HKEPEbookApp.token)&&!XmppConnectionUtils.unOnlice()) {
                        Log.e("HKEPEbookApp",">>>>>>>>>>>>>>>>>>>重新连接  reconnect:::::::"+ count);
                        InteractionControler.getInstance().reconnect(false);
                    }
                }
                count++;
            }
            @Override
            public void onActivityResumed(Activity activity) {
            }
            @Override
            public void onActivityPaused(Activity activity) {
                Log.e("HKEPEbookApp", ">>>>>>>>>>>>>>>>>>>切到后台  onActivityPaused::::::::::" + count);
            }
            @Override
            public void onActivityStopped(Activity activity) {
                // Stopping the last visible activity brings count back to 0, which marks the app
                // as backgrounded and stops the signal thread.
                count--;
                if (count == 0) {
                    isAppFront=false;
                    Log.e("HKEPEbookApp", ">>>>>>>>>>>>>>>>>>>切到后台  lifecycle::::::::::" + count);
                    signalLampUtil.stopSignalLampThread();
                }
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }
            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        setAppTypeface();
        initInteraction();
        signalLampUtil = new SignalLampUtil(this);
    }

    /**
     * Forces the resource locale to Traditional Chinese (Taiwan) or English to match the app
     * language setting, then measures the display the same way updateScreenInfo does, but from
     * DisplayMetrics.
     */
    public void updateScreenInfo2() {
        Configuration config = getResources().getConfiguration();
        DisplayMetrics dm = getResources().getDisplayMetrics();

        if (Defines.isLanguageZh(getApplicationContext())) {
            config.locale = Locale.TAIWAN;// 中国台湾
        } else {
            config.locale = Locale.ENGLISH;
        }
        getResources().updateConfiguration(config, dm);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        // screenWidth is always the shorter side and screenHeight the longer one, whatever the
        // orientation, while currscreenWidth keeps the width as currently oriented.
        screenWidth = (dm.widthPixels < dm.heightPixels) ? dm.widthPixels : dm.heightPixels;
        screenHeight = (dm.widthPixels > dm.heightPixels) ? dm.widthPixels : dm.heightPixels;

        currscreenWidth = dm.widthPixels;
    }

    public void updateScreenInfo() {
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        // From API 19 getRealSize gives the full physical display including system bars, whereas
        // getSize gives only the area available to the app.
        if (Build.VERSION.SDK_INT >= 19) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }
        // Worked example: a landscape point of (1920, 1080) gives screenWidth 1080, screenHeight
        // 1920 and currscreenWidth 1920.
        screenWidth = (point.x < point.y) ? point.x : point.y;
        screenHeight = (point.y > point.x) ? point.y : point.x;

        currscreenWidth = point.x;
        Log.e("MainApplication", "screen_width " + mRealSizeWidth);
        Log.e("MainApplication", "screen_height " + mRealSizeHeight);
        Log.e("HKEPEbookApp",
                "screenWidth --" + screenWidth + "---------screenHeight---------" + screenHeight + "-----keyHeight---------");
    }

    private boolean ISLOG = true;//log switch

    /**
     * 全局消息接受器
     */
    private void initInteraction() {
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so every case below runs on the UI thread and may touch views.
        InteractionControler.getInstance().setHandlerListenner(mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each case reads its arguments from msg.obj as an Object array; element 0 is a
                // string for the cases that use it.
                final Object obj_data[] = (Object[]) msg.obj;
                super.handleMessage(msg);
                switch (msg.what) {
                    case 3:
                        /* 如果学生，则锁定页面 */
                        checkStatus();
                        break;

                    case 4:
                        // Keeps only the book id before the first '|', e.g. "b12|7" gives "b12".
                        String tempId = ((String) obj_data[0]).split("\\|")[0];
                        LogUtil.e(TAG, DataLoader.getInstance().getCurrentXMPPBId() + "_-MessageType_UdaptePage---" + tempId, ISLOG);
                        if (Utils.isTextEmpty(tempId))
                            return;
                        // Skips the jump when the target book is already open in MainActivity.
                        if (tempId.equalsIgnoreCase(DataLoader.getInstance().getCurrentXMPPBId())
                                && app_activity instanceof MainActivity) {
                            LogUtil.e(TAG, DataLoader.getInstance().getCurrentXMPPBId() + "__MessageType_UdaptePage--当前书籍为跳转目标书籍-" + tempId, ISLOG);
                            return;
                        }
                        if (DataLoader.getInstance().isXmppEBookExist(tempId)) {//此书在列表中存在
                            final EBookBean eBookObj = DataLoader.getInstance().getEbookObj(tempId);
                            DataLoader.getInstance().bid = tempId;
                            if (!(app_activity instanceof HomePageActivity))
                                Loader.getInstance().closeLoader(eBookObj.ebookfileurl);
                            if (app_activity instanceof MainActivity)
                                app_activity.finish();
                            LogUtil.e(TAG, "MessageType_UdaptePage__" + tempId + "__" + (Integer) obj_data[1], ISLOG);
                            // The 350 ms delay lets the finish take effect. app_activity is read
                            // when the runnable runs, so the book opens from whichever activity is
                            // current by then. obj_data[1] is the target page.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DataLoader.getInstance().enterEBook(app_activity, eBookObj, (Integer) obj_data[1]);
                                }
                            }, 350);

                        }
                        break;
                    case 6:
                    case 14:
                    case 18:
                    case 21:
                        LogUtil.e(TAG, "MessageType_ForceOffline", ISLOG);
                        // These messages need the overlay dialog, which exists only after
                        // initWindialog.
                        if (mDialog == null)
                            return;
                        // Stored so the confirm button knows which action to take once the user
                        // dismisses the dialog.
                        mMsgType = msg.what;
                        showDialog(R.id.dialog);
                        ((TextView) mDialog.findViewById(R.id.textview_msg)).setText((String) obj_data[0]);
                        ((TextView) mDialog.findViewById(R.id.btn_yes)).setText(!Defines.isLanguageZh(getApplicationContext()) ? "Confirm" : getResources().getString(R.string.confirm));
                        break;
                    case 9:
                        // Only students are sent to the full-screen browser; teachers ignore the
                        // message.
                        if (DataLoader.getInstance().isMemberTeacher())
                            return;
                        Intent intent = new Intent(HKEPEbookApp.this, FullScreenBrowser.class);
                        intent.putExtra("url", (String) obj_data[0]);
                        intent.putExtra("needTitle", false);
                        intent.putExtra("isOpenCps", true);
                        app_activity.startActivity(intent);
                        break;
                    case 1:
                        // The status check runs only when the message concerns the account logged
                        // in on this device; the names are compared ignoring case.
                        if (((String) obj_data[0]).equalsIgnoreCase(XmppService.currentAccount)) {
                            checkStatus();
                        }
                        break;
                    case 20:
                        Log.e(TAG, "sMessageType_Progress_OpenWeb - - url---" + obj_data[0]);
                        break;
                    case 19:
                        InteractionControler.getInstance().isOpenClassPattern();
                        Log.e(TAG, "sMessageType_Progress_OpenWeb - - url---" + obj_data[0]);
                        break;

                    default:
                        break;
                }
            }
        }, true);
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        intentfilter.setPriority(1000);
        final BroadcastReceiver network_change_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Consumes the first broadcast after registration without acting on it.
                if (isFirstStart) {
                    isFirstStart = false;
                    return;
                }
                if (!Utils.isInternetAvaiable(HKEPEbookApp.this)) {
                    return;
                }
                // A valid session that is not flagged as a repeat login only reconnects to the
                // XMPP server. Otherwise the user is sent back to StartupActivity with the logout
                // flag. In both branches nothing happens while StartupActivity is current.
                if (!TextUtils.isEmpty(HKEPEbookApp.token) && !HKEPEbookApp.getUserItem().isRepeatLogin()) {
                    if (!(app_activity instanceof StartupActivity))
                        InteractionControler.getInstance().loginOpenFire(app_activity, null);
                } else {
                    if (!(app_activity instanceof StartupActivity)) {
                        Intent myIntent = new Intent(app_activity, StartupActivity.class);
                        myIntent.putExtra("logout", true);
                        app_activity.startActivity(myIntent);
                        app_activity.finish();
                    }
                }
            }
        };
        registerReceiver(network_change_receiver, intentfilter);
    }

    /**
     * Adds two full-screen overlay windows, the black screen and the message dialog, both hidden.
     * The handler and checkStatus show them later. Adding such windows requires the app to hold
     * the overlay permission.
     */
    public void initWindialog() {
        mWin = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams winparam = new WindowManager.LayoutParams();
        winparam.height = WindowManager.LayoutParams.MATCH_PARENT;
        winparam.width = WindowManager.LayoutParams.MATCH_PARENT;
        winparam.format = 1;
        winparam.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // Before Android O apps use TYPE_SYSTEM_ALERT; from O on, TYPE_APPLICATION_OVERLAY is the
        // type apps may use for overlays.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            winparam.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }else {
            winparam.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        mBlackView = new BlackScreenView(this);
        mBlackView.setContent(this);
        mWin.addView(mBlackView, winparam);
        mBlackView.setVisibility(View.GONE);
        mDialog = (ViewGroup) ViewGroup.inflate(this, R.layout.dialog, null);
        mWin.addView(mDialog, winparam);
        mDialog.setVisibility(View.GONE);
        mDialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mDialog.setVisibility(View.GONE);
                // Message 6 hides the black screen and logs out to StartupActivity, and 14 leaves
                // a classroom screen. Other codes such as 18 and 21 only close the dialog.
                switch (mMsgType) {
                    case 6:// 强制下线状态
                        if (mBlackView != null) {
                            mBlackView.setVisibility(View.GONE);
                        }
                        Intent intent = new Intent(app_activity, StartupActivity.class);
                        intent.putExtra("logout", true);
                        app_activity.startActivity(intent);
                        app_activity.finish();
                        break;
                    case 14:
                        if (app_activity instanceof ClassroomActivity) {
                            app_activity.finish();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Hides both panels and then shows only the one whose id is given, so a single overlay serves
     * as either the progress view or the message dialog. The cancel button is rebound on each
     * call, and it hides the overlay and closes the XMPP connection.
     */
    public void showDialog(int msgId) {
        if (mDialog == null)
            return;
        mDialog.setVisibility(View.VISIBLE);
        mDialog.findViewById(R.id.progressBar).setVisibility(View.GONE);
        mDialog.findViewById(R.id.dialog).setVisibility(View.GONE);
        ((TextView) mDialog.findViewById(R.id.textView_progressBar)).setText(getString(R.string.message_openfire_connecting));
        mDialog.findViewById(msgId).setVisibility(View.VISIBLE);
        ((TextView) mDialog.findViewById(R.id.textView_cancel)).setText(R.string.cancel);

        mDialog.findViewById(R.id.textView_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDialog != null)
                    mDialog.setVisibility(View.GONE);
                XmppConnectionUtils.closeConnection();
            }
        });
    }

    public void hideDialog() {

        if (mDialog != null) {
            mDialog.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the Calligraphy typeface for the font path that matches the current language.
     */
    public Typeface setNewTypeFace(Context context) {
        return CalligraphyFactory.getDefaultTypeface(context, getNewTypefaceName());
    }

    /**
     * Applies the language font to each TextView argument and skips any other object. A null or
     * empty argument list does nothing.
     */
    public void setNewTypeface(Context context, Object... values) {
        if (values == null || values.length == 0)
            return;
        for (Object object : values) {
            if (object instanceof TextView) {
                ((TextView) object).setTypeface(setNewTypeFace(context));
            }
        }
    }
    /**
     * 检查学生状态，是否限制页面
     */
    private void checkStatus() {
        // Teachers are never locked; for students the black screen follows the order-status check
        // with code 8, shown when set and hidden otherwise.
        if (DataLoader.getInstance().isMemberTeacher())//是老师
            return;
        if(mBlackView == null) return;
        if (InteractionControler.getInstance().checkOrderStatus(8)) {
            LogUtil.e(TAG, "Status_BlackWindow", ISLOG);
            mBlackView.setVisibility(View.VISIBLE);
            // setContent is called again each time the screen is shown, as initWindialog also does
            // after creating the view.
            mBlackView.setContent(this);
        } else
            mBlackView.setVisibility(View.GONE);
    }

    /**
     * 判断APP是否在前台
     */
    public static boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the device
        ActivityManager activityManager = (ActivityManager) HKEPEbookAppInstance.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = HKEPEbookAppInstance.getApplicationContext().getPackageName();

        // The method returns false when the system gives no process list.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    public String getNewTypefaceName() {
        // Chooses between the Chinese and the English font asset path by the language setting.
        return Defines.isLanguageZh(getApplicationContext()) ? fontCh : fontEn;
    }

    public void setAppTypeface() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "->onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        Log.e(TAG, "->onLowMemory---------------------------------------------------------------------------");
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        Log.e(TAG, "->onTerminate---------------------------------------------------------------------------");
        super.onTerminate();
        Log.e(getClass().getSimpleName(), "->" + this);
    }

    @Override
    public void onTrimMemory(int level) {
        Log.e(getClass().getSimpleName(), "->" + this);
        Log.e(TAG, "->onTrimMemory-------------------------------------------------------------------------------");
        super.onTrimMemory(level);
    }

    /**
     * Logs each registration, including the lifecycle callbacks added in onCreate, before
     * delegating to the framework.
     */
    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        Log.d(TAG, "->registerActivityLifecycleCallbacks");
        super.registerActivityLifecycleCallbacks(callback);
    }

    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        Log.d(TAG, "->registerComponentCallbacks");
        super.registerComponentCallbacks(callback);
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        Log.d(TAG, "->unregisterActivityLifecycleCallbacks");
        super.unregisterActivityLifecycleCallbacks(callback);
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        Log.d(TAG, "->unregisterComponentCallbacks");
        super.unregisterComponentCallbacks(callback);
    }
}
