// Stand-in for PanoramaGL (renamed com.panoramagl, an OpenGL panorama viewer), for this project's
// PanoramaActivity. No OpenGL: PLView shows the panorama's images flat (a cube as a cross of
// faces) around where the camera looks.
package com.panoramagl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.panoramagl.loaders.PLILoader;
import com.panoramagl.transitions.PLITransition;

/**
 * An Activity that shows one panorama. Its content view draws the panorama flat where its camera
 * looks; dragging turns the camera unless the view is locked. A subclass may wrap the content
 * view in its own layout by overriding onContentViewCreated. A transition fades the new panorama
 * in over the old one; a loader builds a panorama off the UI thread and then starts the
 * transition. The listener hears of both.
 */
public class PLView extends Activity implements PLIView {
    private PLViewListener mListener;
    private PLPanoramaBase mPanorama;
    /** The panorama being faded out while a transition runs. */
    private PLPanoramaBase mPreviousPanorama;
    private PLITransition mTransition;
    private ValueAnimator mTransitionAnimator;
    private float mTransitionFraction = 1f;
    private boolean mLocked;
    private PanoramaView mPanoramaView;
    private ProgressBar mProgressBar;

    private final Runnable mRedraw = new Runnable() {
        @Override
        public void run() {
            if (mPanoramaView != null) {
                mPanoramaView.postInvalidate();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPanoramaView = new PanoramaView(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(onContentViewCreated(mPanoramaView), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mProgressBar = new ProgressBar(this);
        mProgressBar.setVisibility(View.GONE);
        root.addView(mProgressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }

    /** Returns the view to show; contentView is the panorama view. */
    protected View onContentViewCreated(View contentView) {
        return contentView;
    }

    @Override
    protected void onDestroy() {
        if (mTransitionAnimator != null) {
            ValueAnimator animator = mTransitionAnimator;
            mTransitionAnimator = null;
            animator.cancel();
        }
        super.onDestroy();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /** The camera of the panorama shown, or null before one is set. */
    @Override
    public PLICamera getCamera() {
        return mPanorama == null ? null : mPanorama.getCamera();
    }

    public PLPanoramaBase getPanorama() {
        return mPanorama;
    }

    public void setListener(PLViewListener listener) {
        mListener = listener;
    }

    public PLViewListener getListener() {
        return mListener;
    }

    /** While locked, touches do not move the camera. */
    public void setLocked(boolean locked) {
        mLocked = locked;
    }

    public boolean isLocked() {
        return mLocked;
    }

    /** Turns the shown panorama's camera back to 0,0, unzoomed. */
    public void reset() {
        if (mPanorama != null) {
            mPanorama.camera().reset();
        }
    }

    /**
     * Shows panorama, fading it in over transition's interval (at once with no transition). A
     * transition still running is stopped first.
     */
    public boolean startTransition(PLITransition transition, PLPanoramaBase panorama) {
        if (panorama == null) {
            return false;
        }
        stopTransition();
        if (mPanorama != null) {
            mPanorama.camera().setOnChange(null);
        }
        mPreviousPanorama = mPanorama;
        mPanorama = panorama;
        panorama.camera().setOnChange(mRedraw);
        if (transition == null) {
            mPreviousPanorama = null;
            mTransitionFraction = 1f;
            mRedraw.run();
            return true;
        }
        mTransition = transition;
        mTransitionFraction = 0f;
        if (mListener != null) {
            mListener.onDidBeginTransition(this, transition);
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration((long) (transition.getInterval() * 1000));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animation == mTransitionAnimator) {
                    mTransitionFraction = animation.getAnimatedFraction();
                    mRedraw.run();
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation != mTransitionAnimator) {
                    return;
                }
                PLITransition ended = mTransition;
                mTransitionAnimator = null;
                mTransition = null;
                mPreviousPanorama = null;
                mTransitionFraction = 1f;
                mRedraw.run();
                if (mListener != null) {
                    mListener.onDidEndTransition(PLView.this, ended);
                }
            }
        });
        mTransitionAnimator = animator;
        animator.start();
        return true;
    }

    /** Stops a running transition where it is, showing the new panorama whole. */
    public void stopTransition() {
        if (mTransitionAnimator == null) {
            return;
        }
        ValueAnimator animator = mTransitionAnimator;
        PLITransition stopped = mTransition;
        int percentage = (int) (animator.getAnimatedFraction() * 100);
        mTransitionAnimator = null;
        mTransition = null;
        mPreviousPanorama = null;
        mTransitionFraction = 1f;
        animator.cancel();
        mRedraw.run();
        if (mListener != null) {
            mListener.onDidStopTransition(this, stopped, percentage);
        }
    }

    /**
     * Runs loader off the UI thread (with a progress spinner when showProgressBar is set), then,
     * on the UI thread, reports the result and shows the panorama with transition.
     */
    public void load(final PLILoader loader, boolean showProgressBar, final PLITransition transition) {
        if (loader == null) {
            return;
        }
        if (mListener != null) {
            mListener.onDidBeginLoader(this, loader);
        }
        if (showProgressBar && mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PLPanoramaBase panorama = null;
                String error = null;
                try {
                    panorama = loader.load(context);
                } catch (Throwable e) {
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                final PLPanoramaBase loaded = panorama;
                final String loadError = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.GONE);
                        }
                        if (loaded == null) {
                            if (mListener != null) {
                                mListener.onDidErrorLoader(PLView.this, loader, loadError);
                            }
                            return;
                        }
                        if (mListener != null) {
                            mListener.onDidCompleteLoader(PLView.this, loader);
                        }
                        startTransition(transition, loaded);
                    }
                });
            }
        }).start();
    }

    /** Draws the panorama (and the one fading out under it); dragging turns the camera. */
    private class PanoramaView extends View {
        private float mLastX;
        private float mLastY;

        PanoramaView(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            if (mPreviousPanorama != null) {
                mPreviousPanorama.draw(canvas, width, height);
            }
            if (mPanorama == null) {
                return;
            }
            if (mTransitionFraction < 1f) {
                int save = canvas.saveLayerAlpha(0, 0, width, height, (int) (mTransitionFraction * 255), Canvas.ALL_SAVE_FLAG);
                mPanorama.draw(canvas, width, height);
                canvas.restoreToCount(save);
            } else {
                mPanorama.draw(canvas, width, height);
            }
        }

        /**
         * Only one-finger drags turn the camera here, and a pinch does nothing, unlike
         * PanoramaGL's view, which zooms on a pinch; zoom changes only through the camera's zoomIn
         * and zoomOut.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (mLocked || mPanorama == null || mTransitionAnimator != null || getWidth() == 0 || getHeight() == 0) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mLastX = event.getX();
                    mLastY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    PLCamera camera = mPanorama.camera();
                    camera.lookAt(camera.getPitch() + (event.getY() - mLastY) * 90f / getHeight(),
                            camera.getYaw() - (event.getX() - mLastX) * 180f / getWidth());
                    mLastX = event.getX();
                    mLastY = event.getY();
                    return true;
                default:
                    return true;
            }
        }
    }
}
