/*
 * Gives subclasses one progress dialog, created on first use and reused after, that shows a custom
 * loading layout, plus a way to cancel it if it exists.
 */
package com.priledor.sidebar;

import android.app.ProgressDialog;

import com.lorrazo.hkep.R;
import com.lorrazo.hkep.base.BaseFragmentActivity;

public class BaseShareActivity extends BaseFragmentActivity {
	ProgressDialog mProgressDialog;

	protected void showCustomDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}

		mProgressDialog.show();
		// The custom layout is set after show() so that it replaces the dialog's default content.
		mProgressDialog.setContentView(R.layout.loading_custom);
	}

	protected void removeCustomDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}
	}
}
