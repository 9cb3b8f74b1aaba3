/*
 * Shows a fixed-size centred dialog with two actions: a cancel button that closes it and a QR code
 * button that starts QRcodeActivity. All views and listeners are set up once in the constructor,
 * after which show and cancel only toggle the same Dialog instance.
 */
package com.priledor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.priledor.qrcode.QRcodeActivity;
import com.util.Utils;
import com.lorrazo.hkep.R;

@SuppressLint("InflateParams")
public class EpasDialog {

	private Context mContext;
	private Dialog mDialog;
	private View mContentView;
	boolean mIsSaveKey = false;

	public EpasDialog(final Context context) {
		mContext = context;
		initView(context);
	}
	
	private void initView(final Context context) {

		mContentView = LayoutInflater.from(context).inflate(R.layout.dialog_epas, null);
		mDialog = new Dialog(context, R.style.transparentFrameWindowStyle);
		mDialog.setContentView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		Window win = mDialog.getWindow();
		win.setWindowAnimations(R.style.main_menu_animstyle);
		win.setGravity(Gravity.CENTER);

		// 一些必须的初始化属性值
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.x = 0; 			// 新位置X坐标
		lp.y = -1; 			// 新位置Y坐标
		// 650 by 400 dp, converted to pixels, so the window keeps this size whatever the layout
		// holds.
		lp.width = Utils.dipToPixels(context, 650); 		// 宽度
		lp.height = Utils.dipToPixels(context, 400);// 高度
		lp.gravity = Gravity.CENTER;
		mDialog.onWindowAttributesChanged(lp);
		// A touch outside does not close it; the back key and the cancel button still do.
		mDialog.setCanceledOnTouchOutside(false);

		mContentView.findViewById(R.id.epas_cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		mContentView.findViewById(R.id.epas_qrcode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the QR code screen while leaving this dialog open behind it.
				Intent i1 = new Intent(mContext,QRcodeActivity.class);
				mContext.startActivity(i1);
			}
		});

	}

	public void show() {
		
		// Calling show while visible hides and shows the dialog again.
		cancel();
		
		if (mDialog != null && (!mDialog.isShowing())) {

			mDialog.show();

		}
	}
	
	public void cancel() {

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
	}

	public interface OnItemSelectListener {
		public void onItemClick(int pos);
	}

}
