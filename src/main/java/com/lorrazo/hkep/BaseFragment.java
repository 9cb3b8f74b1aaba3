/*
 * Base fragment that serves a prebuilt layout, shows a reusable cancelable loading dialog, and
 * reacts to task callbacks. Subclasses assign mMainLayout before onCreateView runs and call
 * showDialogCustom and removeDialogCustom around their work. Cancelling the dialog routes to the
 * onCancelMethod hook. taskError logs the failing code and shows a one-button alert. For code
 * "n301" that alert sends the user to StartupActivity with a logout flag; for other codes it shows
 * the server's message in the chosen language.
 */
package com.lorrazo.hkep;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priledor.CustomAlertDialog;
import com.model.Defines;
import com.model.TaskRespoonseListener;
import com.model.TaskType;
import com.util.LogUtil;
import com.lorrazo.hkep.db.bean.response.BaseResponse;

public class BaseFragment extends Fragment implements TaskRespoonseListener {

	private static final String TAG = "BaseFragment";

	private static final boolean ISLOG = true;

	/**
	 * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
	 */
	protected Activity mActivity;

	/**
	 * Must be assigned by a subclass before onCreateView, which dereferences it without a null
	 * check.
	 */
	protected ViewGroup mMainLayout;

	protected ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The same view object may be returned again when the fragment's view is recreated, and a
		// view can have only one parent, so it is detached from any earlier container first;
		// removeAllViews clears every child of that container, not only this layout.
		ViewGroup viewGroup = (ViewGroup) mMainLayout.getParent();

		if (viewGroup != null) {
			viewGroup.removeAllViews();
		}
		mMainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return mMainLayout;
	}

	@Override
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
	public void onDestroy() {
		super.onDestroy();
	}

	public void showDialogCustom() {

		// Cancelling a dialog that is still showing fires its cancel listener, so onCancelMethod
		// runs for the earlier request before the new one starts.
		removeDialogCustom();

		// Created lazily once and then reused, bound to whichever activity was attached at
		// creation time.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					onCancelMethod();
				}
			});

		}

		try {
			mProgressDialog.show();
			// The custom loading layout replaces the default content only after show() has built
			// the window; exceptions from either call are printed and otherwise ignored.
			mProgressDialog.setContentView(R.layout.loading_custom);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty hook run whenever the loading dialog is cancelled, whether by the user or by
	 * removeDialogCustom.
	 */
	public void onCancelMethod() {

	}

	public void removeDialogCustom() {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void taskStarted(TaskType type) {
	}

	@Override
	public void taskIsCanceled(TaskType type) {
	}

	@Override
	public boolean taskFinished(TaskType type, BaseResponse response) {
		return true;
	}

	@Override
	public void taskError(TaskType type, BaseResponse response) {

		LogUtil.e(TAG, "taskError == " + (response == null ? null : response.error.errorcode), ISLOG);

		// Without a response there is no error code or message, so only the log line above is
		// written.
		if (response == null) {
			return;
		}

		// "n301": the session token is no longer valid, so the user is sent back to log in
		if (response != null && "n301".equals(response.error.errorcode)) {
			// Copied to a final local because the click handler runs later, possibly after
			// onDetach has cleared mActivity.
			final Activity activity = mActivity;
			final CustomAlertDialog customAlertDialog = new CustomAlertDialog(mActivity, R.layout.view_custom_alterdialog_notitle);

			boolean isEng = Defines.isLanguageZh(mActivity);
			// When Defines.isLanguageZh returns false a fixed English text is shown, otherwise the
			// invalid_token string resource.
			customAlertDialog.setContent(R.id.textview_content,
					!isEng ? "Please login again" : getResources().getString(R.string.invalid_token));

			customAlertDialog.setNavbtn(R.id.textview_cancel, View.GONE);

			customAlertDialog.setPositiveButton(R.id.textview_confirm, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					customAlertDialog.disMiss();
					// The "logout" extra is set to true, and the current activity is finished so
					// it does not stay behind StartupActivity.
					Intent intoStartUpActivity = new Intent(activity, StartupActivity.class);
					intoStartUpActivity.putExtra("logout", true);
					activity.startActivity(intoStartUpActivity);
					activity.finish();

				}
			});

			// Registered in the shared static list in Defines before being shown.
			Defines.customAlertDialogs.add(customAlertDialog);
			customAlertDialog.showDialog();
		} else {

			final CustomAlertDialog customAlertDialog = new CustomAlertDialog(mActivity, R.layout.view_custom_alterdialog_notitle);

			boolean isEng = Defines.isLanguageZh(mActivity);
			// A true result from Defines.isLanguageZh picks errormessagezh, otherwise
			// errormessageen is shown.
			customAlertDialog.setContent(R.id.textview_content,
					isEng ? response.error.errormessagezh : response.error.errormessageen);

			customAlertDialog.setNavbtn(R.id.textview_cancel, View.GONE);

			customAlertDialog.setPositiveButton(R.id.textview_confirm, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					customAlertDialog.disMiss();
				}
			});

			Defines.customAlertDialogs.add(customAlertDialog);
			customAlertDialog.showDialog();
		}
	}
}
