/*
 * A bottom-anchored sliding panel whose inner area is resized by dragging an arrow handle, shown
 * or hidden by a short tap on that arrow, and narrowed from either side by dragging left and right
 * handles. The three isScale flags record which handle a touch began on. The panel's own touch
 * listener and onTouchEvent use them to decide whether a touch goes to the GestureDetector, whose
 * onScroll moves the side margins. The flags are cleared on ACTION_UP.
 */
package com.galmevia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.util.Utils;
import com.lorrazo.hkep.R;

public class BaffleView extends FrameLayout implements GestureDetector.OnGestureListener{
    private Context mContext;
    private View mMainLayout;
    private View mViewBaffle;
    private View btnArrow;
    private View btnLeft;
    private View btnRight;

    /**
     * The height to restore when the panel is shown again; the slide distance is also derived from
     * it.
     */
    private int mBaffleHeight;
    private FrameLayout.LayoutParams mMainViewLP;
    private LinearLayout.LayoutParams mBaffeViewLP;

    private int mScreenHeight;
    private int INIT_HEIGHT;
    /**
     * Offset of the finger inside the arrow at ACTION_DOWN, so the arrow keeps its grab point
     * while dragged.
     */
    private int mY;
    /**
     * Bottom padding kept while the panel is collapsed, so part of the main layout stays visible
     * above the bottom edge.
     */
    private int padding;

    private boolean isScaleV;
    private boolean isScaleL;
    private boolean isScaleR;

    private WindowManager mWm;
    private GestureDetector mGestureDetector;

    public BaffleView(Context context) {
        super(context);
        mContext = context;
        mMainLayout = ViewGroup.inflate(mContext, R.layout.baffle_view, null);
        mMainViewLP = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        addView(mMainLayout, mMainViewLP);

        btnArrow = mMainLayout.findViewById(R.id.btn_arrow);
        mViewBaffle = mMainLayout.findViewById(R.id.layout_baffle);
        btnLeft = mMainLayout.findViewById(R.id.btn_baffle_left);
        btnRight = mMainLayout.findViewById(R.id.btn_baffle_right);

        mGestureDetector = new GestureDetector(this);
        mBaffeViewLP = (LinearLayout.LayoutParams) mViewBaffle
                .getLayoutParams();

        mWm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        padding = Utils.dipToPixels(mContext,53);

        setPadding(0, 0, 0, padding);

        mScreenHeight = mWm.getDefaultDisplay().getHeight();
        // The panel starts at half the screen height, e.g. 960 px on a 1920 px tall display.
        INIT_HEIGHT = mScreenHeight / 2;
        mBaffleHeight = INIT_HEIGHT;
        mBaffeViewLP.height = mBaffleHeight;
        mViewBaffle.setLayoutParams(mBaffeViewLP);

        // 设置触摸监听
        btnArrow.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The display height is read again on each press, so a drag after a size
                        // change uses the current value.
                        mScreenHeight = mWm.getDefaultDisplay().getHeight();
                        mY = (int) event.getY();
                        isScaleV = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The new height is the distance from the arrow's bottom edge to the
                        // screen bottom. With a screen of 1920, rawY 1000, arrow height 60 and mY
                        // 20, the height is 1920 - 1000 - 60 + 20 = 880.
                        mBaffeViewLP.height = (int) (mScreenHeight - event.getRawY()
                                - btnArrow.getHeight() + mY);
                        mViewBaffle.setLayoutParams(mBaffeViewLP);
                        // The laid-out height is remembered only while the panel is visible. A
                        // drag on a hidden panel is undone back to the stored height.
                        if (mViewBaffle.getVisibility() == VISIBLE)
                            mBaffleHeight = mViewBaffle.getHeight();
                        else {
                            mBaffeViewLP.height = mBaffleHeight;
                            mViewBaffle.setLayoutParams(mBaffeViewLP);
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        // A press released within 500 ms counts as a tap and toggles the panel
                        // instead of ending a resize.
                        if (event.getEventTime() - event.getDownTime() < 500)
                            onTapUp();
                        isScaleV = true;
                        break;
                }
                // Returning true keeps the arrow receiving the rest of the gesture's move and up
                // events.
                return true;
            }
        });

        btnLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false only marks the handle; normal handling of the event carries on.
                isScaleL = true;
                return false;
            }
        });

        btnRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                isScaleR = true;
                return false;
            }
        });

        mMainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // With no handle active the panel consumes the touch itself. Otherwise it
                // declines, so the event reaches this view's onTouchEvent and its gesture
                // detector.
                return !isScaleV && !isScaleL && !isScaleR;
            }
        });
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs before the flags are cleared, so onScroll still sees which handle is
        // held on the final event.
        mGestureDetector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            isScaleV = false;
            isScaleL = false;
        isScaleR = false;
        }

        // Returning true while a handle is active keeps the move events of that gesture coming
        // here.
        return  isScaleV || isScaleL  || isScaleR;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX is the previous x minus the current x. Dragging the left handle 30 px to the
        // right gives -30 and adds 30 to leftMargin. Both margins are clamped at 0.
        if (isScaleL) {
            mMainViewLP.leftMargin -= distanceX;
            if (mMainViewLP.leftMargin <= 0)
                mMainViewLP.leftMargin = 0;
        }
        if(isScaleR){
            mMainViewLP.rightMargin += distanceX;
            if (mMainViewLP.rightMargin <= 0)
                mMainViewLP.rightMargin = 0;
        }
        mMainLayout.setLayoutParams(mMainViewLP);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    private void onTapUp() {
        if (mViewBaffle.getVisibility() == GONE) {

            // The slide runs from (mBaffleHeight - padding) below up to the resting position. For
            // example, with a height of 960 and a padding of 159 px (53 dp at 3x density), the
            // panel starts 801 px lower.
            TranslateAnimation mAnimation = new TranslateAnimation(0, 0,
                    mBaffleHeight - padding, 0);
            mAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Padding is removed and the panel made visible at the start, so it is on
                    // screen for the whole slide.
                    setPadding(0, 0, 0, 0);
                    mViewBaffle.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    btnArrow
                            .setBackgroundResource(R.drawable.down_btn_tuoshouban);
                }

            });
            mAnimation.setDuration(400);
            mMainLayout.startAnimation(mAnimation);

        } else {

            // Collapsing slides the same distance downward; the panel is hidden and the padding
            // restored only when the animation ends.
            TranslateAnimation mAnimation = new TranslateAnimation(0, 0, 0,
                    mBaffleHeight - padding);
            mAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mViewBaffle.setVisibility(GONE);
                    setPadding(0, 0, 0, padding);
                    btnArrow
                            .setBackgroundResource(R.drawable.up_btn_tuoshouban);
                }

            });
            mAnimation.setDuration(400);
            mMainLayout.startAnimation(mAnimation);

        }
    }
}
