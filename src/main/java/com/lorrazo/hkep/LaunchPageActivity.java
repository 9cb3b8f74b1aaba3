/*
 * Shows a splash screen whose background follows the screen orientation, checks overlay and
 * runtime permissions, and then decides where the app goes next. Each onResume calls
 * toPermissions. On API 23+ without overlay permission, a one-button dialog sends the user to the
 * system overlay settings, and the next resume checks again. With overlay permission,
 * PermissionHelper requests the runtime list, and its success or fail callback leads to initViews.
 * After a delay, an SSO launch with a stored token runs a chain of three DataLoader tasks (check
 * token, exchange access token, fetch user info) answered in taskFinished or taskError. Any other
 * launch forwards the launch intent to StartupActivity.
 */
package com.lorrazo.hkep;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.priledor.CustomAlertDialog;
import com.model.DataLoader;
import com.model.Defines;
import com.model.TaskType;
import com.util.AppUtil;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.base.BaseActivity;
import com.lorrazo.hkep.db.bean.response.AccessToken;
import com.lorrazo.hkep.db.bean.response.AuthChecktoken;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.db.bean.response.UserInfo;
import com.lorrazo.hkep.db.bean.toBean.UserInfoRespsonseBean;
import com.lorrazo.hkep.permisson.PermissionHelper;
import com.lorrazo.hkep.permisson.PermissionInterface;

import java.util.HashMap;

public class LaunchPageActivity extends BaseActivity implements PermissionInterface {


    private CustomAlertDialog customAlertDialog;
    private PermissionHelper mPermissionHelper;
    /**
     * Set by initViews, so a permission failure reported after the flow has begun does not start
     * the delayed navigation a second time.
     */
    boolean isStart = false; // 是否进入启动页
    /**
     * Keeps the token that HKEPEbookApp.token held before the SSO exchange overwrote it; the
     * UserInfo step puts it back when the member codes match.
     */
    public String currtoken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT means an existing instance was brought
        // forward, and this one is marked to finish.
        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        }
        // Hides the navigation bar again whenever system UI visibility changes, for example after
        // the user swipes it into view.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                //导航栏显示出来了
                Utils.hideBottomUI(getWindow().getDecorView());
            }
        });
        Utils.hideBottomUI(getWindow().getDecorView());

        Log.e(this.getClass().getSimpleName(), "Create->" + this);
        setContentView(R.layout.activity_launchpage);
        // A view holds one visibility listener, so this replaces the one set above; from here on,
        // visibility changes swap the splash background by orientation instead.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    findViewById(R.id.imageview).getLayoutParams();
                    findViewById(R.id.imageview).setBackgroundResource(R.drawable.loading_bg_h);
                } else {
                    findViewById(R.id.imageview).getLayoutParams();
                    findViewById(R.id.imageview).setBackgroundResource(R.drawable.loading_bg_v);
                }
            }
        });
        // Applies the background for the current orientation at creation, because the system calls
        // onConfigurationChanged only on a later change.
        onConfigurationChanged(getResources().getConfiguration());

        mPermissionHelper = new PermissionHelper(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.e(TAG, "onResume", ISLOG);
        // Runs on every resume, so coming back from the overlay settings screen checks the
        // permission again.
        toPermissions();
    }

    public void toPermissions() {
        LogUtil.e(TAG, "toPermissions", ISLOG);
        // Below API 23, overlay and runtime permissions need no runtime grant, so the flow goes
        // straight to initViews.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            /**
             * 6.0 请求悬浮窗权限 其它权限检查
             */
            if (!Settings.canDrawOverlays(this)) {
                //这里会转到应用设置页面
                if (customAlertDialog == null || !customAlertDialog.isShowing()) {
                    // The isShowing check stops a second dialog being built each time the activity
                    // resumes while one is still on screen.
                    LogUtil.e(TAG, "createHint", ISLOG);
                    createHint();
                }
            } else {
                // A dialog from an earlier resume may still be open once overlay permission is
                // granted, so it is closed before the runtime request starts.
                if (customAlertDialog != null && customAlertDialog.isShowing()) {
                    customAlertDialog.disMiss();
                }
                mPermissionHelper.requestPermissions();
            }
        } else {
            initViews();
        }
    }

    @NonNull
    private void createHint() {
        // Builds a dialog with the cancel button hidden; confirm is the only way out, and it
        // closes the dialog and opens the overlay settings.
        customAlertDialog = new CustomAlertDialog(this, R.layout.view_custom_alterdialog_notitle);
        customAlertDialog.setContent(R.id.textview_content, getResources().getString(R.string.app_open_permissions));
        customAlertDialog.setNavbtn(R.id.textview_cancel, View.GONE);
        customAlertDialog.setPositiveButton(R.id.textview_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customAlertDialog.disMiss();
                        getOverlayPermission();
                    }
                });
        customAlertDialog.showDialog();
    }

    @TargetApi(23)
    private void getOverlayPermission() {
        // Started without a request code, so no result comes back here; the check runs again in
        // onResume when the user returns.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        startActivity(intent);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 1000 reruns the whole permission check.
        if (requestCode == 1000) {
            toPermissions();
        }
    }

    /**
     * 权限请求回调
     *
     * @param requestCode  请求码
     * @param permissions  权限
     * @param grantResults int[]是一个int数组，如果是0为允许 -1为不允许
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // When PermissionHelper reports that it handled the result, nothing more happens here;
        // otherwise the superclass receives it.
        if (mPermissionHelper.requestPermissionsResult(requestCode, permissions, grantResults)) { //已由PermissionHelper处理
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * This code only has to differ from every other request code that reaches
     * onRequestPermissionsResult.
     */
    @Override
    public int getPermissionsRequestCode() {
        //设置权限请求requestCode,只有不跟onRequestPermissionsResult方法中的其他请求码冲突即可。
        return 10000;
    }

    @Override
    public String[] getPermissions() {
        // The list that PermissionHelper requests; every entry is asked for in one request.
        String[] im = {
                Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_CONFIGURATION,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.VIBRATE,
                Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.RECORD_AUDIO
        };
        //获取权限列表
        return im;
    }

    @Override
    public void requestPermissionsSuccess() {
        //权限请求成功
        initViews();
    }

    @Override
    public void requestPermissionsFail() {
        //权限请求失败
        if (!isStart) {
            // A denial still moves the app forward, so the splash screen never stalls on a refused
            // permission.
            initViews();
        }
    }

    private void initViews() {
        // Set first, so a failure callback arriving during or after this call finds the flow
        // already started.
        isStart = true;

        // A failure in initWindialog is only printed, so navigation still goes ahead.
        try {
            ((HKEPEbookApp) getApplication()).initWindialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        startUpPage();
    }

    public void startUpPage() {// 加载默认视图
        // The delay is read when postDelayed is called, so the 500 set inside the runnable affects
        // only later calls: the first non-SSO launch waits the current value, and later launches
        // in the same process wait 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = getIntent();// 获取启动的intent，判断有没有带参数
                if (isSSoOpen(getIntent())) {//判断是否是sso登陆认证
                    // With a stored token the user counts as logged in, so the token is verified
                    // first. taskFinished or taskError then handles navigation, which is why the
                    // runnable returns without finishing.
                    if (!TextUtils.isEmpty(HKEPEbookApp.token)) {//已登陆
                        DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_AuthChecktoken,
                                AuthChecktoken.url, AuthChecktoken.class, null, LaunchPageActivity.this, true);
                        return;
                    } else {
                        // The launch intent is reused with only its target changed, so its data
                        // URI and extras reach StartupActivity.
                        intent.setClass(LaunchPageActivity.this, StartupActivity.class);
                    }
                } else {
                    HKEPEbookApp.launch_page_show_time = 500;//非sso登陆等待短一点
                    intent.setClass(LaunchPageActivity.this, StartupActivity.class);
                }
                AppUtil.startActivity(LaunchPageActivity.this, intent);
                finish();
            }
        }, HKEPEbookApp.launch_page_show_time);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.imageview).setBackgroundResource(R.drawable.loading_bg_h);
        } else {
            findViewById(R.id.imageview).setBackgroundResource(R.drawable.loading_bg_v);
        }
    }


    @Override
    protected void onDestroy() {
        Defines.dissmissCustomAlertDialog(this);
        mPermissionHelper = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean taskFinished(TaskType taskOrMethod, BaseResponse response) {
        Intent intent;
        switch (taskOrMethod) {
            // Token check passed: the current token is copied to currtoken and the global is
            // cleared. The access_token query parameter of the launch URI is then exchanged with
            // grant_type mpms:sso.
            case TaskOrMethod_AuthChecktoken: {
                currtoken = new String(HKEPEbookApp.token);
                HKEPEbookApp.token = null;
                String mTokenString = getIntent().getData().getQueryParameter("access_token");
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("grant_type", "mpms:sso");
                hashMap.put("access_token", mTokenString);
                DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_AccessToken, AccessToken.url, AccessToken.class, hashMap, this);
                return false;
            }
            case TaskOrMethod_AccessToken:
                // The exchanged token becomes the global token before the UserInfo request is
                // started.
                AccessToken.Token tokenBean = (AccessToken.Token) AppUtil.jsonObjtoBean(response.data, AccessToken.Token.class);
                HKEPEbookApp.token = tokenBean.getAccess_token();
                DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_UserInfo, UserInfo.url, UserInfo.class, AppUtil.getHttpParams(), this);
                return false;

            case TaskOrMethod_UserInfo:
                HKEPEbookApp.userInfoRespsonseBean = AppUtil.jsonObjtoBean(response.data, UserInfoRespsonseBean.class);//设置获取门户  返回系统账户信息

                // Compares the SSO account's member code with the locally stored user's. On a
                // match, the earlier token is restored and HomePageActivity opens. Otherwise the
                // SSO token stays and the launch intent goes to StartupActivity.
                if (HKEPEbookApp.userInfoRespsonseBean.membercode.equals(HKEPEbookApp.getUserItem().memberCode)) {//加入获取门户，然后判断，
                    //比较id 相同直接进入首页
                    HKEPEbookApp.token = currtoken;
                    intent = new Intent(this, HomePageActivity.class);
                    AppUtil.startActivity(this, intent);
                    finish();

                } else {
                    intent = getIntent();
                    intent.setClass(this, StartupActivity.class);
                    AppUtil.startActivity(this, intent);
                    finish();
                }
                break;
        }
        return true;
    }

    @Override
    public void taskError(TaskType taskType, BaseResponse response) {
        // A failure in any task of the chain ends in the same fallback: the launch intent, with
        // its SSO data, is sent to StartupActivity.
        LogUtil.e(TAG, "sso token 过期", ISLOG);

        Intent intent = getIntent();
        intent.setClass(LaunchPageActivity.this, StartupActivity.class);
        AppUtil.startActivity(LaunchPageActivity.this, intent);
        LaunchPageActivity.this.finish();
    }
}
