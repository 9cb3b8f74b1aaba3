/*
 * Base fragment that reuses one root layout each time its view is created, keeps the host activity
 * and screen width, shows a cancellable loading dialog, and turns task errors into alert dialogs.
 * onAttach stores the activity; onCreate then reads it for the display width, and the dialog
 * methods use it as their context. onDetach clears it again. Subclasses must assign mMainLayout
 * before onCreateView and may override the empty task callbacks and onCancelMethod.
 */
package com.lorrazo.hkep.filpclassroom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priledor.CustomAlertDialog;
import com.model.Defines;
import com.model.TaskListener;
import com.model.TaskRespoonseListener;
import com.model.TaskType;
import com.util.LogUtil;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.StartupActivity;
import com.lorrazo.hkep.db.bean.response.BaseResponse;

public class BaseFragment extends Fragment implements TaskRespoonseListener, TaskListener {
	private final static String TAG = BaseFragment.class.getSimpleName();
	private final static boolean ISLOG = true;

	/**
	 * Root view that a subclass must assign before onCreateView runs; the same instance is
	 * returned on every view creation.
	 */
	protected ViewGroup mMainLayout;
	protected int mScreenWidth;
	protected BroadcastReceiver mBroadcastReceiver;
	protected ProgressDialog mProgressDialog;
	/**
	 * Set in onAttach and cleared in onDetach, so it is null outside that span and the dialog
	 * methods must run only while the fragment is attached.
	 */
	protected Activity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Works because the fragment lifecycle calls onAttach, which sets mActivity, before
		// onCreate.
		mScreenWidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// On view recreation the kept layout may still sit in its old container, and a view that
		// has a parent cannot be added elsewhere, so that container is emptied first.
		ViewGroup view = (ViewGroup) this.mMainLayout.getParent();
		if(view != null){
			view.removeAllViews();
		} 
		this.mMainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return this.mMainLayout;
	}
	protected void onReceive(String action) {
	}
	
	public void showDialogCustom() {
		// Cancels any visible dialog first; cancel fires the cancel listener, so onCancelMethod
		// also runs at this point.
		removeDialogCustom();
		// Built once and then reused; the back key can cancel it, but a touch outside cannot.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mActivity);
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
 
			// Set after show because ProgressDialog builds its own content when first shown, and
			// that content would otherwise replace this layout.
			mProgressDialog
					.setContentView(R.layout.loading_custom);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Hook run whenever the progress dialog is cancelled, either by the back key or through
	 * removeDialogCustom; it does nothing by default.
	 */
	public void onCancelMethod() {
	}
	public void removeDialogCustom() {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.cancel();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}
	@Override
	public void taskStarted(TaskType task) {
		
	}
	@Override
	public boolean taskFinished(TaskType task, BaseResponse result) {
		return true;
	}
	@Override
	public void taskError(TaskType task, BaseResponse result) {
		// Logs the error code, or null when there is no result.
		LogUtil.e(TAG, "taskError == " + (result != null ? result.error.errorcode : null), ISLOG);
		if (result != null ) {
			// For code n301 the alert shows a fixed text instead of the server message. Its
			// confirm button restarts StartupActivity with the logout extra set to true and
			// finishes the current activity.
			if("n301".equals(result.error.errorcode)){
				// Captured in a final local so the click handler still has the activity even if
				// onDetach later clears mActivity.
				final Activity activity = mActivity;
				final CustomAlertDialog customAlertDialog = new CustomAlertDialog(
						mActivity, R.layout.view_custom_alterdialog_notitle);
				customAlertDialog.setContent(
						R.id.textview_content,
						Defines.isLanguageZh(mActivity) ? getResources().getString(
								R.string.invalid_token) : "Please login again");
				customAlertDialog.setNavbtn(R.id.textview_cancel, View.GONE);
				customAlertDialog.setPositiveButton(R.id.textview_confirm,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								customAlertDialog.disMiss();
								Intent intent = new Intent(activity, StartupActivity.class);
								intent.putExtra("logout",true);
								activity.startActivity(intent);
								activity.finish();
							}
						});
				// Every alert is also added to the shared Defines.customAlertDialogs list before
				// it is shown.
				Defines.customAlertDialogs.add(customAlertDialog);
				customAlertDialog.showDialog();
				// Returning here stops the generic alert below from also appearing.
				return;
			}
			final CustomAlertDialog customAlertDialog = new CustomAlertDialog(
					mActivity, R.layout.view_custom_alterdialog_notitle);
			customAlertDialog.setContent(
					R.id.textview_content,
					Defines.isLanguageZh(mActivity) ? result.error.errormessagezh : result.error.errormessageen);
			customAlertDialog.setNavbtn(R.id.textview_cancel, View.GONE);
			customAlertDialog.setPositiveButton(R.id.textview_confirm,
					new View.OnClickListener() {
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
	public void taskIsCanceled(TaskType task) {
		
	}
	@Override
	public void taskProgress(TaskType task, int progress, int max) {
	}
	@Override
	public void taskFinished(TaskType task, Object result) {
	}
}
