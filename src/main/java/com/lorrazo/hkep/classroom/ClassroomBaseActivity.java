/*
 * Supplies a shared shell for classroom screens: onCreate installs a base layout, and
 * setContentView(int) is overridden so a subclass's own layout is inflated and added inside that
 * shell instead of replacing it. Title text, a cancelable loading dialog, message dialogs and back
 * handling all work through the same shell, and onDestroy dismisses the custom alert dialog
 * through Defines.
 */
package com.lorrazo.hkep.classroom;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.model.Defines;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.base.BaseActivity;

public class ClassroomBaseActivity extends BaseActivity {
	protected LinearLayout mMainLayout;
	protected ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before a subclass calls setContentView(int), because that override adds its
		// view into mMainLayout.
		mMainLayout = (LinearLayout) ViewGroup.inflate(this,
				R.layout.activity_classroom_base, null);
		// Passes a View, so this reaches the platform setContentView and not the int override
		// below.
		this.setContentView(mMainLayout);
	}

	@Override
	public void setContentView(int layoutResID) {
		View view = ViewGroup.inflate(this, layoutResID, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The child fills the shell's width and height; each call appends one more child.
		mMainLayout.addView(view, params);
	}

	public void onBackClick(View v) {
		finish();
	}

	public void setTitleText(int titleId) {
		TextView textView = (TextView) mMainLayout.findViewById(R.id.textview);
		textView.setText(getResources().getString(titleId));
	}

	public void setTitleText(String title) {
		TextView textView = (TextView) mMainLayout.findViewById(R.id.textview);
		textView.setText(title);
	}

	public void onImageDeleteClick(View view) {

	}

	public void showDialogCustom() {
		runOnUiThread(new Runnable() {

			public void run() {
				// Runs inline, since this code is already on the UI thread; cancelling an open
				// dialog fires its cancel listener, so onCancelMethod also runs here.
				removeDialogCustom();
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(ClassroomBaseActivity.this);
					mProgressDialog.setIndeterminate(false);
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.setCancelable(true);
					mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							onCancelMethod();
						}
					});
				}
				try {
					mProgressDialog.show();
					// Set after show() so it replaces the view the ProgressDialog builds when it
					// is first shown.
					mProgressDialog.setContentView(R.layout.loading_custom);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void removeDialogCustom() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void onCancelMethod() {

	}

	public void showMsgIdDialog(int resId) {
		Defines.showMsgDialog(this, resId);
	}

	public void showMsgDialog(String str) {
		Defines.showMsgDialog(this, str);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Defines.dissmissCustomAlertDialog(this);
	}

}
