/*
 * FragmentActivity base that handles task errors and offers two overlays laid over the content
 * through addContentView: a BlackScreenView and an inflated dialog layout. Each overlay exists
 * only after its init method runs. showHkepDialog reuses the dialog overlay: it shows one of its
 * child panels and rebinds the cancel and confirm buttons. Cancel also closes the XMPP connection,
 * and confirm with type 6 logs out.
 */
package com.lorrazo.hkep.base;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priledor.CustomAlertDialog;
import com.model.Defines;
import com.model.TaskRespoonseListener;
import com.model.TaskType;
import com.galmevia.view.BlackScreenView;
import com.util.LogUtil;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.StartupActivity;
import com.lorrazo.hkep.db.bean.response.BaseResponse;
import com.lorrazo.hkep.xmpp.XmppConnectionUtils;

public class BaseFragmentActivity extends FragmentActivity implements TaskRespoonseListener, BaseInterface {

	public String TAG = "BaseFragmentActivity";
	
	public boolean ISLOG = true;

	public BlackScreenView mBlackView;
	public ViewGroup mDialog;

	/**
	 * Added full screen on top of the current content and hidden until shown. The type 6 confirm
	 * path in showHkepDialog hides it, so it must have been created first.
	 */
	public void initBlackView() {
		mBlackView = new BlackScreenView(this);
		mBlackView.setContent(this);
		addContentView(mBlackView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		mBlackView.setVisibility(View.GONE);
	}

	@Override
	public void taskStarted(TaskType taskType) {

	}

	@Override
	public boolean taskFinished(TaskType taskType, BaseResponse response) {
		return true;
	}

	@Override
	public void taskIsCanceled(TaskType taskType) {

	}

	@Override
	public void taskError(TaskType taskType, BaseResponse response) {
		LogUtil.e(TAG, "taskError == " + response.error.errorcode, ISLOG);
		// Any error other than "n301" shows errormessageen or errormessagezh, depending on the app
		// language.
		if (response != null
				&& "n301".equals(response.error.errorcode)) {
			showLoginAgain();
		} else {
			final CustomAlertDialog dialog = new CustomAlertDialog(this,R.layout.view_custom_alterdialog_notitle);
			dialog.setContent(
							R.id.textview_content,
							!Defines.isLanguageZh(getApplicationContext()) ? response.error.errormessageen
									: response.error.errormessagezh);
			dialog.setNavbtn(R.id.textview_cancel, View.GONE);
			dialog.setPositiveButton(R.id.textview_confirm,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.disMiss();
						}
					});
			Defines.customAlertDialogs.add(dialog);
			dialog.showDialog();
		}
	}

	/**
	 * Unlike the BaseActivity version, confirming always starts StartupActivity with "logout" and
	 * finishes this activity, with no check of the app's current activity.
	 */
	public void showLoginAgain(){
		final CustomAlertDialog dialog = new CustomAlertDialog(
				BaseFragmentActivity.this,
				R.layout.view_custom_alterdialog_notitle);
		dialog.setContent(
				R.id.textview_content,
				!Defines.isLanguageZh(getApplicationContext()) ? "Please login again"
						:getResources().getString(R.string.invalid_token));
		dialog.setNavbtn(R.id.textview_cancel, View.GONE);
		dialog.setPositiveButton(R.id.textview_confirm,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.disMiss();

						Intent intent = new Intent(
								BaseFragmentActivity.this,
								StartupActivity.class);
						intent.putExtra("logout", true);
						startActivity(intent);
						finish();
					}
				});
		Defines.customAlertDialogs.add(dialog);
		dialog.showDialog();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	
	/**
	 * Each call inflates and adds another overlay and points mDialog at the newest one.
	 */
	public void initHkepDialog() {
		mDialog = (ViewGroup) ViewGroup.inflate(this, R.layout.dialog, null);
		addContentView(mDialog, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		mDialog.setVisibility(View.GONE);
	}

	/**
	 * 隐藏dialog
	 */
	 @Override
	public void hideDialog() {
		if (mDialog != null) {
			mDialog.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示dialog
	 * 
	 * @param showView
	 * @param type
	 */
	 @Override
	public void showHkepDialog(final int showView, final int type) {
		// Does nothing until initHkepDialog has run.
		if (mDialog == null) {
			return;
		}
		mDialog.setVisibility(View.VISIBLE);
		// The progress and dialog panels are both hidden before showView is made visible, so
		// passing one of their ids picks which panel appears.
		mDialog.findViewById(R.id.progressBar).setVisibility(View.GONE);
		mDialog.findViewById(R.id.dialog).setVisibility(View.GONE);
		((TextView) mDialog.findViewById(R.id.textView_progressBar))
				.setText(getString(R.string.message_openfire_connecting));
		mDialog.findViewById(showView).setVisibility(View.VISIBLE);
		((TextView) mDialog.findViewById(R.id.textView_cancel))
				.setText(R.string.cancel);
		// Both listeners are set again on every call, so the type of the latest call decides what
		// confirm does. Any type other than 6 only hides the overlay.
		mDialog.findViewById(R.id.textView_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mDialog != null) {
							mDialog.setVisibility(View.GONE);
						}
						XmppConnectionUtils.closeConnection();
					}
				});
		mDialog.findViewById(R.id.btn_yes).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.setVisibility(View.GONE);
						if (type == 6) {
							mBlackView.setVisibility(View.GONE);
							Intent intent = new Intent(
									BaseFragmentActivity.this,
									StartupActivity.class);
							intent.putExtra("logout", true);
							startActivity(intent);
							finish();
						}
					}
				});
	}
}
