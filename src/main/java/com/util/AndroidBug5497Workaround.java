/*
 * assistActivity must run after setContentView, because it takes the first child of the content
 * frame and registers a layout listener on it that stays for the life of the view. On each layout
 * pass the visible frame is compared with the last height seen, and the child's layout height is
 * changed only when that height differs, so the requestLayout it causes does not loop.
 */
package com.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * In a full-screen window adjustResize does not shrink the content when the soft keyboard opens
 * (Android issue 5497), so the keyboard covers the bottom of the page. This watches the visible
 * frame and sets the content's height to the part above the keyboard.
 */
public class AndroidBug5497Workaround {

    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass always runs the check.
     */
    private int mUsableHeightPrevious;
    private FrameLayout.LayoutParams mFrameLayoutParams;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mFrameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // The visible frame shrinks by the keyboard's height; for example, a 1920 px window with
        // an 820 px keyboard gives 1100.
        int usableHeightNow = r.bottom - r.top;
        if (usableHeightNow == mUsableHeightPrevious) {
            return;
        }
        int fullHeight = mChildOfContent.getRootView().getHeight();
        // More than a quarter of the window hidden means the keyboard is showing.
        if (fullHeight - r.bottom > fullHeight / 4) {
            mFrameLayoutParams.height = usableHeightNow;
        } else {
            mFrameLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        mChildOfContent.requestLayout();
        // The height is recorded so that the next layout pass, which this one causes, sees no
        // change and returns early.
        mUsableHeightPrevious = usableHeightNow;
    }
}
