/*
 * Wraps a PopupWindow that shows a given content view anchored at the bottom of a parent view. The
 * window is created lazily on the first show() and reused afterwards.
 */
package com.util;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class PopWindowUtil {

    public View popView;
    public View parentV;
    PopupWindow popWindow;

    public PopWindowUtil(View pv, View v) {
        this.popView = v;
        this.parentV = pv;
    }

    public void show() {
        if (popWindow == null) {
            initPopWindow();
        }
        popWindow.showAtLocation(parentV, Gravity.BOTTOM, 0, 0);
    }

    public void hide(){
        // popWindow is created only in show(), so calling hide first throws a
        // NullPointerException.
        popWindow.dismiss();
    }

    public void initPopWindow() {
        popWindow = new PopupWindow(popView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable, here fully transparent, together with setOutsideTouchable lets a
        // touch outside the popup dismiss it.
        popWindow.setBackgroundDrawable(new ColorDrawable(0));
        popWindow.setOutsideTouchable(true);
        popWindow.setTouchable(true);
    }
}
