/*
 * Shows a full-screen message dialog that neither the back key nor an outside touch can close. The
 * layout is inflated in the constructor, so setContent works before showDialog. Only the close
 * group in the layout dismisses the dialog.
 */
package com.priledor;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorrazo.hkep.R;

public class VersionDialog extends AlertDialog {
	View mContentView;
	Context mContext;
	public VersionDialog(Context context) {
		super(context);
		setCancelable(false); 
		setCanceledOnTouchOutside(false);
		mContext = context;
		mContentView = ViewGroup.inflate(context, R.layout.dialog_version, null);
		mContentView.findViewById(R.id.group_close).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						disMiss();
					}
				});
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the inflated content at full size.
		setContentView(mContentView, new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
	}

	@SuppressWarnings("deprecation")
	public void getWindowParams() {
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.gravity = Gravity.CENTER;
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;

		dialogWindow.setAttributes(lp);
	}

	public void showDialog() {
		getWindowParams();
		// Repeats the constructor's non-cancelable settings before every show.
		setCancelable(false);
		setCanceledOnTouchOutside(false); 
		show();
	}

	public void disMiss() {
		dismiss();
	}
	
	/**
	 * Writes the message into tv_msg. The check only covers a missing inflated view.
	 */
	public void setContent(String msg){
		if(mContentView==null) return;
		TextView v = (TextView)mContentView.findViewById(R.id.tv_msg);
		v.setText(msg);
	}

}
