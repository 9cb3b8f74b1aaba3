/*
 * Drags a touched view inside the given ViewGroup by rewriting its top-left margins on each move,
 * keeping it fully inside the group's width and height. A touch in an EditText drags its nearest
 * LinearLayout ancestor instead. On release the subclass gets upCallBack with the last computed
 * position and whether the view moved more than half its width from where the press began.
 */
package com.galmevia.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public abstract class OnTouchMoveListener implements View.OnTouchListener {

    private float touchX, touchY;
    private float preTop;
    private float preLeft;
    /**
     * Last position computed during ACTION_MOVE; ACTION_UP passes these on unchanged.
     */
    private float x;
    private float y;
    private ViewGroup mViewGroup;

    public OnTouchMoveListener(ViewGroup viewgroup_p) {
        mViewGroup=viewgroup_p;
    }

    @Override
    public boolean onTouch(View view_p, MotionEvent event_p) {
        switch (event_p.getAction()) {
            case MotionEvent.ACTION_DOWN:
            touchX = event_p.getX();
            touchY = event_p.getY();
            view_p = dragTarget(view_p);
            preTop = view_p.getTop();
            preLeft = view_p.getLeft();
            break;

            case MotionEvent.ACTION_UP:
                view_p = dragTarget(view_p);
                // Both the horizontal and vertical distances are compared with half the view's
                // width.
                upCallBack(event_p, x, y, Math.abs(preLeft - view_p.getLeft()) >view_p.getWidth() / 2
                        || Math.abs(preTop - view_p.getTop()) >view_p.getWidth() /2);
                break;

            case MotionEvent.ACTION_MOVE:

                int JLOP_width=mViewGroup.getWidth();
                int JLOP_height=mViewGroup.getHeight();

                // 输入框内拖动时移动其外层的 LinearLayout
                if(view_p instanceof EditText) {
                    view_p=(View) view_p.getParent();
                    while(!(view_p instanceof LinearLayout)) {
                        view_p=(View) view_p.getParent();
                    }
                }

                // Event coordinates are relative to the moving view, so getX minus the down point
                // is the drift since the last move. Example: left 100, touchX 20, event x 35 gives
                // x 115.
                x = event_p.getX() - touchX + view_p.getLeft();
                y = event_p.getY() - touchY + view_p.getTop();

                if(JLOP_width - x < view_p.getWidth()) {
                    x = JLOP_width -view_p.getWidth();
                }

                if(JLOP_height - y <view_p.getHeight()) {
                    y = JLOP_height -view_p.getHeight();
                }

                // Checked after the right and bottom clamps, so a view larger than the group ends
                // at 0.
                if(x < 0) {
                    x=0;
                }

                if(y < 0) {
                    y=0;
                }

                // Views with other layout params are not moved, though the touch is still
                // consumed.
                if (view_p.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams) view_p.getLayoutParams();
                    lp.setMargins((int) x, (int) y, 0, 0);
                    view_p.setLayoutParams(lp);
                } else if (view_p.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) view_p.getLayoutParams();
                    lp.setMargins((int) x, (int) y, 0, 0);
                    view_p.setLayoutParams(lp);
                }

                break;

            default:
                break;
        }

        return true;
    }

    private static View dragTarget(View view_p) {
        if (view_p instanceof EditText) {
            view_p = (View) view_p.getParent();
            while (!(view_p instanceof LinearLayout)) {
                view_p = (View) view_p.getParent();
            }
        }
        return view_p;
    }

    public abstract boolean upCallBack(MotionEvent event_p, float x, float y, boolean ismove);
}
