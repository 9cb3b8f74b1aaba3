/*
 * Progress dialog with an optional message, built through makeDialog, which loads the layout,
 * hides the message view when the text is empty, and turns off the background dim. The static
 * messageTv lets other code update the current dialog's message. onStop moves it into
 * releasedMessageTv when it belongs to this dialog, and onStart puts it back.
 */
package com.lorrazo.hkep.filpclassroom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorrazo.hkep.R;

public class CustomProgress extends Dialog{
    
    /**
     * Static and shared by all instances. It holds the message view of the most recent dialog made
     * with a non-empty message, while that dialog is showing.
     */
    public static TextView messageTv;

    /**
     * Holds this dialog's message view while the dialog is stopped, so that onStart can publish it
     * again.
     */
    private TextView releasedMessageTv;
    
    public CustomProgress(Context context) {
        super(context);
    }

    public CustomProgress(Context context, int theme) {
        super(context, theme);
    }

    public void setMessage(CharSequence txt) {
        // Works only after the content view is set, as makeDialog does; empty or null text leaves
        // the view unchanged, even if it is hidden.
        if( txt != null && txt.length() > 0 ) {
            findViewById(R.id.message).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.message)).setText(txt);
        }
    }
    
    public static CustomProgress makeDialog(Context context, CharSequence strMsg, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        CustomProgress pd = new CustomProgress(context,R.style.Custom_Progress);
        pd.setTitle("");
        pd.setContentView(R.layout.progress_custom);
        if( strMsg == null || strMsg.length() == 0){
            pd.findViewById(R.id.message).setVisibility(View.GONE);
        } else {
        	messageTv = (TextView) pd.findViewById(R.id.message);
            messageTv.setText(strMsg);
        }
        pd.setCancelable(cancelable);
        pd.setOnCancelListener(cancelListener);
        pd.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams params = pd.getWindow().getAttributes();
        // A dim amount of zero leaves the content behind the dialog undarkened.
        params.dimAmount = 0.0f;
        pd.getWindow().setAttributes(params);
        return pd;
    }

    /**
     * Empty override, so the base implementation never runs on focus changes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restores only a view this dialog released itself, so a dialog whose message was empty
        // never publishes one.
        if (releasedMessageTv != null) {
            messageTv = releasedMessageTv;
            releasedMessageTv = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the static reference only when it still points at this dialog's view; a view
        // published later by another dialog is left alone.
        if (messageTv != null && messageTv == findViewById(R.id.message)) {
            releasedMessageTv = messageTv;
            messageTv = null;
        }
    }
}
