/*
 * Provides a shared frame for the flip-classroom screens. onCreate installs a base layout as the
 * root view, and the overridden setContentView(int) adds each subclass layout into that root, so
 * subclasses must call super.onCreate before setting their own layout. It also holds one reusable
 * progress dialog, whose cancellation leads to the onCancelMethod hook, along with message-dialog
 * helpers and empty button and task-listener callbacks that subclasses may override.
 */
package com.lorrazo.hkep.filpclassroom;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.model.Defines;
import com.model.TaskListener;
import com.model.TaskType;
import com.lorrazo.hkep.R;

public class FlipClassroomBaseActivity extends FragmentActivity implements TaskListener {

	protected LinearLayout mMainLayout;
	protected ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mMainLayout has to exist before any setContentView(int) call, because that override adds
		// views into it.
		mMainLayout = (LinearLayout) ViewGroup.inflate(this, R.layout.activity_flipclassroom_base, null);
		// Passing a View uses the inherited overload, not the int override below, so the base
		// layout becomes the window's root.
		setContentView(mMainLayout);
	}

	/**
	 * Inflates the given layout into the main layout below the base content.
	 */
	@Override
	public void setContentView(int layoutResID) {
		View ll = ViewGroup.inflate(this, layoutResID, null);
		// The added layout fills its parent in both directions.
		mMainLayout.addView(ll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public View getTopBar() {
		return mMainLayout.findViewById(R.id.group_homepage_topbar);
	}

	public void setTopBarVisibility(int visibility) {
		getTopBar().setVisibility(visibility);
	}

	public void onBackClick(View view) {
		finish();
	}

	public void onShareClick(View view) {

	}

	public void onDoneClick(View view) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void showDialogCustom() {

		// Cancelling a dialog that is still showing also fires the cancel listener, so
		// onCancelMethod runs here too.
		removeDialogCustom();

		// The dialog is built once and then reused on later calls.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			// The back key can cancel the dialog, but a touch outside it cannot.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface paramDialogInterface) {

					onCancelMethod();
				}
			});
		}
		try {
			mProgressDialog.show();
			// Setting the content after show() swaps the standard progress view for the custom
			// loading layout.
			mProgressDialog.setContentView(R.layout.loading_custom);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void removeDialogCustom() {

		try {
			// Nothing happens when no dialog exists yet or when it is already hidden.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * This hook runs whenever the dialog is cancelled, whether by the user or by
	 * removeDialogCustom.
	 */
	public void onCancelMethod() {

	}

	public void showMsgIdDialog(final int textId) {

		Defines.showMsgDialog(this, textId);
	}

	public void showMsgDialog(final String msgStr) {

		Defines.showMsgDialog(this, msgStr);
	}

	@Override
	public void taskStarted(TaskType type) {

	}

	@Override
	public void taskFinished(TaskType type, Object result) {

	}

	@Override
	public void taskIsCanceled(TaskType type) {

	}

	@Override
	public void taskProgress(TaskType type, int current, int max) {

	}

}
