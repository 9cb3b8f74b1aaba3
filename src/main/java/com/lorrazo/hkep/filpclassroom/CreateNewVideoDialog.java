/*
 * Wraps a centred Dialog, sized to its content, that offers two choices for a new video plus a
 * close icon. The constructor inflates the layout, sets the window attributes, blocks the back key
 * and touch-outside dismissal, then wires the buttons, so the close icon is the only built-in way
 * to close it. The two option buttons only pass their own view id to the listener set through
 * setmOnViewClickListener; the dialog stays open unless that listener calls dismiss.
 */
package com.lorrazo.hkep.filpclassroom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.lorrazo.hkep.R;

/**
 * 创建新视频时的选项对话框
 */
public class CreateNewVideoDialog {
    private Context mContext;
    private Dialog  mDialog;
    private View mDialogView;
    private OnViewOnClickListener mOnViewClickListener;

    public OnViewOnClickListener getmOnViewClickListener() {
        return mOnViewClickListener;
    }

    public void setmOnViewClickListener(OnViewOnClickListener listener) {
        this.mOnViewClickListener = listener;
    }

    public CreateNewVideoDialog(Context context) {
        mContext =context;
        mDialog = new Dialog(context, R.style.Msg_Dialog);

        mDialogView = View.inflate(context, R.layout.dialog_create_new_video, null);

        WindowManager.LayoutParams lp = null;
        mDialog.setContentView(mDialogView);
        lp = mDialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Pushes the edited attributes to the window so the centring and the content-sized width
        // and height take effect.
        mDialog.onWindowAttributesChanged(lp);
        this.mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes only the first back event, the one with repeat count 0, so a single
                // back press does not close the dialog; repeated back events are not consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        
        //设置监听事件
        setOnClickListener();
    }
    
    private void setOnClickListener(){
    	//创建我的视频
    	mDialogView.findViewById(R.id.btn_create_my_video).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no listener set, the option buttons do nothing.
				if (mOnViewClickListener != null) {
					mOnViewClickListener.OnViewClick(R.id.btn_create_my_video);
				}
			}
		});
    	
    	//网站视频
    	mDialogView.findViewById(R.id.btn_vedio_from_website).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mOnViewClickListener != null) {
					mOnViewClickListener.OnViewClick(R.id.btn_vedio_from_website);
				}
			}
		});
    	
    	//取消
    	mDialogView.findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
    }

    public void show() {
        // Skipped when the dialog is already showing, so repeated calls are no-ops.
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
    
    /**
     * Receives the view id of the option button that was tapped.
     */
    interface OnViewOnClickListener{
    	void OnViewClick(int viewId);
    }
}
