/*
 * Keeps one shared LoadingUtil that shows and hides a loading indicator for an activity. It
 * prefers a BaseActivity's own loadingView, and otherwise uses a ProgressDialog tied to the
 * activity that last requested one. The no-argument show and remove calls target HKEPEbookApp's
 * current app_activity, and the dialog is shown or cancelled only while its owning activity is
 * that current one. initProView builds a confirm/cancel view on the activity field set by
 * showCustomDialog; its buttons restart at StartupActivity, finish a ClassroomActivity or close
 * the XMPP connection.
 */
package com.lorrazo.hkep.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.StartupActivity;
import com.lorrazo.hkep.base.BaseActivity;
import com.lorrazo.hkep.classroom.ClassroomActivity;
import com.lorrazo.hkep.xmpp.XmppConnectionUtils;

public class LoadingUtil {
    public String TAG = "LoadingUtil";
    /**
     * Held statically and created lazily by getInstance, so every caller shares the dialog and
     * activity fields below.
     */
    public static LoadingUtil loadingUtil;
    /**
     * Activity that owns mProgressDialog. It changes only when showCustomDialog builds a new
     * dialog, and initProView also uses it.
     */
    public Activity activity;

    /** 显示自定义进度条 */
    public ProgressDialog mProgressDialog = null;
    public View mDialog;

    public static LoadingUtil getInstance() {
        if (loadingUtil == null) {
            loadingUtil = new LoadingUtil();
        }
        return loadingUtil;
    }


    /**
     * 显示自定义进度条
     */
    public void showCustomDialog() {
        showCustomDialog(HKEPEbookApp.HKEPEbookAppInstance.app_activity);
    }

    /**
     * 显示自定义进度条
     */
    public void showCustomDialog(Activity activity) {
        if(activity==null)
            return;
        try{
            // A BaseActivity with its own loadingView takes precedence, and no ProgressDialog is
            // created or shown.
            if(activity instanceof BaseActivity && ((BaseActivity)activity).loadingView!=null){
                ((BaseActivity)activity).loadingView.setVisibility(View.VISIBLE);
                return;
            }

            // A dialog is bound to the activity it was built with, so a new one replaces it
            // whenever a different activity asks.
            if (mProgressDialog == null || this.activity != activity) {
                this.activity = activity;
                mProgressDialog = new ProgressDialog(activity);
                mProgressDialog.setCanceledOnTouchOutside(false);
            }

            // Showing is skipped if the dialog is already visible, if its owner is not the current
            // app activity, or if that owner is destroyed. setContentView comes after show() to
            // swap in the custom layout.
            if (!mProgressDialog.isShowing() && this.activity == HKEPEbookApp.HKEPEbookAppInstance.app_activity) {
                if(!activity.isDestroyed()){
                    try {
                        mProgressDialog.show();
                        mProgressDialog.setContentView(R.layout.loading_custom);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 移除自定义进度条
     */
    public void removeCustomDialog() {
        try{
            removeCustomDialog(HKEPEbookApp.HKEPEbookAppInstance.app_activity);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 移除自定义进度条
     */
    public void removeCustomDialog(Activity activity) {
        if(activity==null)
            return;

        // Only the activity that owns the dialog can cancel it. A remove from another activity
        // leaves the dialog showing but still hides that activity's own loadingView below.
        if (activity != null && this.activity == activity) {
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing() && this.activity == HKEPEbookApp.HKEPEbookAppInstance.app_activity) {
                    mProgressDialog.cancel();
                }
            }
        }

        if(activity instanceof BaseActivity){
            if(((BaseActivity) activity).loadingView!=null){
                ((BaseActivity) activity).loadingView.setVisibility(View.GONE);
            }

        }
    }


    /**
     * Relies on the activity field set by an earlier showCustomDialog. id names the child view to
     * reveal, and type picks the confirm action: 6 restarts StartupActivity with a logout flag, 14
     * finishes the activity when it is a ClassroomActivity, and other values only hide the view.
     */
    public void initProView(int id, int type) {
        mDialog = ViewGroup.inflate(activity, R.layout.dialog, null);
        mDialog.setVisibility(View.GONE);

        mDialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.setVisibility(View.GONE);
                switch (type) {
                    case 6:
                        Intent intent = new Intent(activity, StartupActivity.class);
                        intent.putExtra("logout", true);
                        activity.startActivity(intent);
                        break;
                    case 14:
                        if(activity instanceof ClassroomActivity){
                            activity.finish();
                        }
                        break;
                }
            }
        });

        if(mDialog == null){
            return;
        }
        mDialog.setVisibility(View.VISIBLE);
        mDialog.findViewById(R.id.progressBar).setVisibility(View.GONE);
        mDialog.findViewById(R.id.dialog).setVisibility(View.GONE);
        ((TextView)mDialog.findViewById(R.id.textView_progressBar)).setText(activity.getString(R.string.message_openfire_connecting));

        mDialog.findViewById(id).setVisibility(View.VISIBLE);
        ((TextView)mDialog.findViewById(R.id.textView_cancel)).setText(R.string.cancel);
        // Cancel hides the view and closes the XMPP connection whose connecting message was set
        // above.
        mDialog.findViewById(R.id.textView_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mDialog!=null){
                    mDialog.setVisibility(View.GONE);
                }
                XmppConnectionUtils.closeConnection();
            }
        });

    }

}
