/*
 * Gives a plain Activity the same dialog overlay as BaseFragmentActivity, held in mDialog.
 * initHkepDialog adds the overlay and binds cancel once, while showHkepDialog picks the visible
 * panel and binds confirm on each call.
 */
package com.lorrazo.hkep.base;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorrazo.hkep.R;
import com.lorrazo.hkep.StartupActivity;
import com.lorrazo.hkep.classroom.ClassroomActivity;
import com.lorrazo.hkep.xmpp.XmppConnectionUtils;

public class DialogViewUtil {

	/**
	 * The confirm handler reads this field, not the activity passed to initHkepDialog. It
	 * therefore has to be assigned before confirm is pressed for types 6 and 14.
	 */
	public Activity activity;

	public View mDialog;

	public void initHkepDialog(Activity activity) {
		mDialog = (ViewGroup) ViewGroup.inflate(activity, R.layout.dialog, null);
		activity.addContentView(mDialog, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mDialog.setVisibility(View.GONE);

		mDialog.findViewById(R.id.textView_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog != null)
					mDialog.setVisibility(View.GONE);
				// 取消连接
				XmppConnectionUtils.closeConnection();
			}
		});
	}

	public void setDialogProText(String message) {
		((TextView) mDialog.findViewById(R.id.textView_progressBar)).setText(R.string.message_openfire_connecting);
	}

	public void showHkepDialog(final int showView, final int type) {
		if (mDialog == null) {
			return;
		}
		mDialog.setVisibility(View.VISIBLE);
		mDialog.findViewById(R.id.progressBar).setVisibility(View.GONE);
		// Hiding both panels first means showView alone decides which one is visible.
		mDialog.findViewById(R.id.dialog).setVisibility(View.GONE);
		mDialog.findViewById(showView).setVisibility(View.VISIBLE);
		((TextView) mDialog.findViewById(R.id.textView_cancel)).setText(R.string.cancel);
		mDialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.setVisibility(View.GONE);
				// Type 6 restarts StartupActivity with "logout" and finishes the activity. Type 14
				// finishes it only when it is a ClassroomActivity. Any other type just hides the
				// overlay.
				switch (type) {
					case 6:// logout
						Intent intent = new Intent(activity, StartupActivity.class);
						intent.putExtra("logout", true);
						activity.startActivity(intent);
						activity.finish();
						break;
					case 14:
						//当前在课堂连接，另外一个设备登录后，关闭课堂
						if (activity instanceof ClassroomActivity) {
							activity.finish();
						}
						break;
				}
			}
		});
	}

	/**
	 * 隐藏dialog
	 */
	public void hideDialog() {
		if (mDialog != null) {
			mDialog.setVisibility(View.GONE);
		}
	}
}
