/*
 * Base for plain activities that nests every screen layout inside cp_activity_base, which also
 * carries a loading overlay. It implements the task listener with empty defaults, except
 * taskError, which removes the loading dialog and shows an alert. Error code "n301" leads to a
 * prompt that sends the user back to StartupActivity with "logout" set. Back key events are
 * consumed at dispatch level, and finish adds a fade transition.
 */
package com.lorrazo.hkep.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.priledor.CustomAlertDialog;
import com.model.Defines;
import com.model.TaskRespoonseListener;
import com.model.TaskType;
import com.util.LogUtil;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.StartupActivity;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.home.LoadingUtil;

public class BaseActivity extends Activity implements TaskRespoonseListener {

	public CustomAlertDialog customAlertDialog;
	public RelativeLayout main;
	public View loadingView;
	public String TAG = "BaseActivity";
	public boolean ISLOG = true;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls return the newest one.
		setIntent(intent);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Any subclass call to setContentView(int) installs the base layout and adds the requested
		// layout into main_layout. main and loadingView stay null until this runs.
		super.setContentView(R.layout.cp_activity_base);
		main = (RelativeLayout) findViewById(R.id.main_layout);
		View view = getLayoutInflater().inflate(layoutResID, null);
		try {
			main.addView(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The loading overlay starts INVISIBLE rather than GONE, so it keeps its layout space.
		loadingView = findViewById(R.id.loading_view);
		loadingView.setVisibility(View.INVISIBLE);
	}
	
	protected void onResume() {
		super.onResume();
		Log.e(TAG,"onResume-> "+this);
	}
	
	/**
	 * Returns true only for an ACTION_VIEW intent whose data URI has a non-empty access_token
	 * query parameter.
	 */
	public boolean isSSoOpen(Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if (uri != null) {
				String token = uri.getQueryParameter("access_token");
				// the query holds the token, so it is left out of the log
				Log.e(TAG, "access_token --token=" + uri.buildUpon().clearQuery().build());
				if (!TextUtils.isEmpty(token)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 重新获取数据
	 */
	public void reContentTask(final Runnable run) {
		// Only one retry dialog is kept in the field, and an earlier one is dismissed before a new
		// one is built.
		if (customAlertDialog != null) {
			customAlertDialog.disMiss();
		}
		customAlertDialog = new CustomAlertDialog(BaseActivity.this,
				R.layout.view_custom_alterdialog_title);
		customAlertDialog.setContent(R.id.textview_content, "获取系统信息失败，确认后重新连接");
		// With both navigation buttons hidden, the close view is the only way out. It dismisses
		// the dialog before running the retry.
		customAlertDialog.setNavbtn(R.id.textview_cancel, View.GONE);
		customAlertDialog.setNavbtn(R.id.textview_confirm, View.GONE);
		customAlertDialog.setPositiveButton(R.id.view_close,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						customAlertDialog.disMiss();
						run.run();
					}
				});
		customAlertDialog.showDialog();
	}

	@Override
	public void taskStarted(TaskType taskType) {
		
	}

	@Override
	public boolean taskFinished(TaskType taskType, BaseResponse response) {
		return true;
	}

	@Override
	public void taskError(TaskType taskType, BaseResponse response) {
		LogUtil.e(TAG, "taskError == " + response.error.getError(),ISLOG);
		LoadingUtil.getInstance().removeCustomDialog();
		// "n301" gets a re-login prompt. Non-Chinese locales see a fixed English string and others
		// see the invalid_token resource. Confirming skips the restart when the app's current
		// activity is already StartupActivity.
		if (response != null && "n301".equals(response.error.errorcode)) {
			CustomAlertDialog customAlertDialog = new CustomAlertDialog(this,R.layout.view_custom_alterdialog_notitle);
			customAlertDialog.setContent(R.id.textview_content,
					!Defines.isLanguageZh(getApplicationContext()) ? "Please login again" :getResources().getString(R.string.invalid_token));
			customAlertDialog.setNavbtn(R.id.textview_cancel, View.GONE);
			customAlertDialog.setPositiveButton(R.id.textview_confirm,new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customAlertDialog.disMiss();
					if (!(HKEPEbookApp.HKEPEbookAppInstance
							.app_activity instanceof StartupActivity)) {

						Intent intent = new Intent(BaseActivity.this,
								StartupActivity.class);
						intent.putExtra("logout", true);
						startActivity(intent);
						finish();
					}
				}
			});
			// Each alert is also recorded in the shared Defines.customAlertDialogs list.
			Defines.customAlertDialogs.add(customAlertDialog);
			customAlertDialog.showDialog();
		} else {
			CustomAlertDialog customAlertDialog = new CustomAlertDialog(this,R.layout.view_custom_alterdialog_notitle);
			customAlertDialog.setContent(R.id.textview_content,response.error.getError());
			customAlertDialog.setNavbtn(R.id.textview_cancel, View.GONE);
			customAlertDialog.setPositiveButton(R.id.textview_confirm,new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customAlertDialog.disMiss();
				}
			});
			Defines.customAlertDialogs.add(customAlertDialog);
			customAlertDialog.showDialog();
		}
	}

	@Override
	public void taskIsCanceled(TaskType taskType) {

	}

	protected void onDestroy() {
		super.onDestroy();
		LoadingUtil.getInstance().removeCustomDialog();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.e(TAG, "dispatchKeyEvent --=");
		// Every back key event, down or up, is consumed here, so back never reaches the default
		// handling that closes the activity. Its only effect is to hide the loading overlay when
		// that is on screen.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (loadingView != null && loadingView.isShown()) {
				loadingView.setVisibility(View.GONE);
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
