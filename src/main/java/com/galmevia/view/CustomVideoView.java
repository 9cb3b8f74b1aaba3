/*
 * Plays one video file inside a FrameLayout, with a bottom control bar holding play/pause,
 * full-screen, a seek bar and elapsed/remaining time labels. setVideoPath records the path, stops
 * any earlier playback, adds a TextureView sized to the film's aspect the first time, and waits
 * for its surface. onSurfaceTextureAvailable then calls start, whose AsyncTask builds a
 * MediaPlayer off the main thread and blocks on mLock until completion or stop. mPlayer, mTask and
 * mLock are shared between that task thread and the main thread, and stop releases both. Frame
 * updates from the surface drive the seek bar, and a delayed Handler message hides the controls
 * three seconds after controlShow.
 */
package com.galmevia.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.util.Utils;
import com.lorrazo.hkep.R;

import java.util.Date;
import java.util.HashMap;

public class CustomVideoView extends FrameLayout {
    private String mPath;
    private MediaPlayer mPlayer;
    private TextureView mTextureView;
    private SurfaceTexture mSurfaceTexture;
    /**
     * True between onSurfaceTextureAvailable and onSurfaceTextureDestroyed; a later setVideoPath
     * uses it to start at once on the existing surface instead of waiting for the callback.
     */
    private boolean mIsAvailable;
    /**
     * Guards mPlayer between the task thread and stop(), and is the monitor the task waits on
     * until completion or release wakes it.
     */
    private Object mLock = new Object();
    private View mBtnContorl;
    private View mBtnMode;
    private SeekBar mSeekBar;
    private TextView mTextViewStart;
    private TextView mTextViewEnd;
    /**
     * Film size in pixels read by getVideoWH; zero means unknown, and the TextureView then fills
     * the view.
     */
    private int mVideoW;
    private int mVideoH;
    private Listener mListener;
    private AsyncTask mTask;
    private Context mContext;
    private LinearLayout mLayoutControl;
    /**
     * Last seek bar value in ms, applied to the player when the drag ends.
     */
    private int mProgress;
    /**
     * True while the user drags the seek bar, so frame updates don't move the thumb under the
     * finger.
     */
    private boolean mIsTouchSeekBar;
    /**
     * Start position in ms for the next start(); a nonzero value also makes the first frame update
     * pause playback there.
     */
    private int mSeek;
    /**
     * Time in ms of the last accepted setVideoPath, used by its 3000 ms guard.
     */
    private long mCurrentTime;
    /**
     * Message code of the hide-controls message; removing messages by this code cancels a pending
     * hide.
     */
    private final int what = 1000;
    // Hides the control bar when the delayed message arrives
    private Handler mCotrolHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == what) {
                mLayoutControl.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Inflates the control bar and pins it 35 dp tall at the bottom; the player itself is created
     * later through setVideoPath.
     */
    public CustomVideoView(Context context) {
        super(context);
        mContext = context;

        mLayoutControl = (LinearLayout) ViewGroup.inflate(context, R.layout.video_control, null);
        addView(mLayoutControl, new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dipToPixels(context, 35), Gravity.BOTTOM));
        // These lookups search this view's children, so they find the buttons only because the bar
        // was added first.
        mBtnContorl = findViewById(R.id.btn_control);
        mTextViewStart = (TextView) findViewById(R.id.textview_start_time);
        mTextViewEnd = (TextView) findViewById(R.id.textview_end_time);
        mBtnContorl.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no player (never started, stopped or finished), a tap reloads the stored
                // path from position 0; because seek is 0, the 3000 ms guard in setVideoPath can
                // drop the tap.
                if (mPlayer == null) {
                    setVideoPath(mPath, 0, false);
                } else if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    mBtnContorl.setBackgroundResource(R.drawable.video_start);
                } else {
                    mPlayer.start();
                    mBtnContorl.setBackgroundResource(R.drawable.video_pause);
                }
            }
        });
        mBtnMode = findViewById(R.id.btn_mode);
        mBtnMode.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    // The full-screen screen gets the path and the current position in ms as
                    // extras "url" and "seek", with request code 1000; mContext must be an
                    // Activity or the cast throws.
                    Intent intent = new Intent(mContext, FullScreenBrowser.class);
                    intent.putExtra("url", mPath);
                    intent.putExtra("seek", mPlayer.getCurrentPosition());
                    ((Activity) mContext).startActivityForResult(intent, 1000);
                }
            }
        });
        mSeekBar = (SeekBar) findViewById(R.id.video_slider);
        // Max 0 marks the duration as not yet known; the first frame update sets it from the
        // player.
        mSeekBar.setMax(0);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPlayer != null) {
                    mIsTouchSeekBar = false;
                    // Restarts the hide timer that onStartTrackingTouch cancelled.
                    controlShow();
                    // The max is the duration in ms, so the last value from onProgressChanged is
                    // also a position in ms for seekTo.
                    mSeekBar.setProgress(mProgress);
                    udpateText(mProgress);
                    mPlayer.seekTo(mProgress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mIsTouchSeekBar = true;
                // A pending hide is cancelled so the bar stays visible while the user drags.
                mCotrolHandler.removeMessages(what);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for the programmatic updates from frame callbacks alike,
                // so the labels follow either.
                mProgress = progress;
                udpateText(mProgress);
            }
        });

    }

    /**
     * Shows the bar and replaces any pending hide with one due 3000 ms from now, so repeated calls
     * keep pushing the hide back.
     */
    public void controlShow() {
        mLayoutControl.setVisibility(VISIBLE);
        mCotrolHandler.removeMessages(what);
        mCotrolHandler.sendEmptyMessageDelayed(what, 3000);
    }

    public void setListener(Listener l) {
        mListener = l;
    }

    /**
     * Writes elapsed time and remaining time with a leading minus; for a 90000 ms film at 30000
     * ms, the right label shows 60000 ms formatted after "-". Does nothing while no player exists.
     */
    private void udpateText(int progress) {
        if (mPlayer != null) {
            mTextViewStart.setText(Utils.generateTime(progress));
            mTextViewEnd.setText("-" + Utils.generateTime(mPlayer.getDuration() - progress));
        }
    }

    /**
     * seek is the start position in ms; isFull makes the TextureView fill the view instead of
     * keeping the film's aspect ratio.
     */
    public void setVideoPath(String path, int seek, boolean isFull) {
        System.out.println("===765==== " + path);

        Date nData = new Date();
        // Calls within 3000 ms of the last accepted one are dropped unless a seek is requested,
        // and the playing path stays.
        if (nData.getTime() - mCurrentTime < 3000 && seek == 0) {
            return;
        }
        mPath = path;

        setVisibility(VISIBLE);
        mSeek = seek;

        mCurrentTime = nData.getTime();

        // Releases any previous player and task before a new one is built on the same surface.
        stop();
        if (mTextureView == null) {
            mTextureView = new TextureView(mContext);
            if (isFull) {
                addView(mTextureView, 0);
            } else {
                // getVideoWH reads mPath, so it must follow the assignment above.
                getVideoWH();
                setBackgroundColor(Color.BLACK);
                // A film whose size can't be read fills the view, as in full screen.
                if (mVideoW == 0 || mVideoH == 0) {
                    addView(mTextureView, 0);
                } else if (getWidth() == 0) {
                    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            float r;
                            // The longer side of the film is scaled to the matching side of the
                            // view; a 1920x1080 film in a 1080-pixel-wide view gets r = 0.5625 and
                            // a 1080x607 TextureView.
                            if (mVideoW > mVideoH) {
                                r = getWidth() / (float) mVideoW;
                            } else {
                                r = getHeight() / (float) mVideoH;
                            }
                            mTextureView.setLayoutParams(new LayoutParams((int) (mVideoW * r), (int) (mVideoH * r), Gravity.CENTER));
                            addView(mTextureView, 0);
                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
                } else {
                    float r;
                    if (mVideoW > mVideoH) {
                        r = getWidth() / (float) mVideoW;
                    } else {
                        r = getHeight() / (float) mVideoH;
                    }
                    mTextureView.setLayoutParams(new LayoutParams((int) (mVideoW * r), (int) (mVideoH * r), Gravity.CENTER));
                    addView(mTextureView, 0);
                }
            }
            // Set together with the TextureView, so it is attached once per view.
            setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // An up event less than 150 ms after its down counts as a tap and toggles
                        // the bar; longer presses are consumed with no effect, since the listener
                        // returns true.
                        if (event.getEventTime() - event.getDownTime() < 150) {
                            if (mLayoutControl.isShown()) {
                                mCotrolHandler.removeMessages(what);
                                mLayoutControl.setVisibility(GONE);
                            } else {
                                controlShow();
                            }
                        }
                    }
                    return true;
                }
            });
        }

        // The surface listener is attached only the first time; on later calls an available
        // surface lets playback start at once, otherwise onSurfaceTextureAvailable starts it.
        if (mTextureView.getSurfaceTextureListener() == null) {
            mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    if (mPlayer != null) {
                        // Max 0 means the duration isn't known yet: the first frame with a player
                        // sets it and shows the controls, and later frames move the thumb and
                        // labels.
                        if (mSeekBar.getMax() > 0) {
                            if (!mIsTouchSeekBar) {
                                mSeekBar.setProgress(mPlayer.getCurrentPosition());
                                udpateText(mPlayer.getCurrentPosition());
                            }
                        } else {
                            mSeekBar.setMax(mPlayer.getDuration());
                            mTextViewEnd.setText("-" + Utils.generateTime(mPlayer.getDuration() - mPlayer.getCurrentPosition()));
                            controlShow();
                        }
                        // A nonzero start position pauses playback on the first frame after it,
                        // leaving the film still at that spot with the play icon; mSeek is cleared
                        // so this happens once.
                        if (mSeek != 0) {
                            mSeek = 0;
                            mPlayer.pause();
                            mSeekBar.setProgress(mPlayer.getCurrentPosition());
                            udpateText(mPlayer.getCurrentPosition());
                            mBtnContorl.setBackgroundResource(R.drawable.video_start);
                        }
                    }
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    mIsAvailable = false;
                    // The player stops with its surface, and onSurfaceTextureAvailable starts it
                    // again. Returning true lets the TextureView release the SurfaceTexture.
                    stop();
                    return true;
                }

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // Stored before start() because the task wraps it in a Surface for the player.
                    mSurfaceTexture = surface;
                    start();
                    mIsAvailable = true;
                }
            });
        } else if (mIsAvailable) {
            start();
        }
    }

    /**
     * Reads the film's width and height from its metadata into mVideoW and mVideoH, keeping any
     * value already nonzero; a path the retriever rejects leaves both unchanged.
     */
    public HashMap<String, Integer> getVideoWH() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        HashMap<String, Integer> wh = new HashMap<String, Integer>();
        try {
            retriever.setDataSource(mPath);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (mVideoW == 0) {
                mVideoW = Integer.parseInt(width);
            }
            if (mVideoH == 0) {
                mVideoH = Integer.parseInt(height);
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (IllegalStateException e) {

            e.printStackTrace();
        }
        return wh;

    }

    /**
     * onPreExecute runs on the main thread before the background work and shows the pause icon.
     */
    public void start() {
        mTask = new AsyncTask() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mBtnContorl.setBackgroundResource(R.drawable.video_pause);
            }

            @Override
            protected Object doInBackground(Object... params) {
                // MediaPlayer.create prepares synchronously and returns null on failure; the task
                // then ends and onPostExecute resets the controls.
                MediaPlayer player = MediaPlayer.create(mContext, Uri.parse(mPath));
                if (player == null) {
                    return null;
                }
                synchronized (mLock) {
                    // stop() may have run while the player was prepared; then it is released here.
                    if (isCancelled()) {
                        player.release();
                        return null;
                    }
                    mPlayer = player;
                    // Needs mSurfaceTexture, which onSurfaceTextureAvailable sets.
                    Surface surface = new Surface(mSurfaceTexture);
                    mPlayer.setSurface(surface);
                    mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            return false;
                        }
                    });
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Notifying wakes the wait below so doInBackground returns.
                            synchronized (mLock) {
                                mLock.notifyAll();
                            }
                            if (mListener != null) {
                                mListener.onCompletion();
                                stop();
                            }
                        }
                    });
                    try {
                        mPlayer.start();
                        // Moves to mSeek ms once playing; with 0 it stays at the beginning.
                        mPlayer.seekTo(mSeek);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                }
                // Keep the task alive until playback completes or stop() is called
                synchronized (mLock) {
                    try {
                        // Wakes on notifyAll from completion or stop(), or on the interrupt from
                        // cancel(true).
                        mLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // Runs after natural completion or a failed load, not after cancel; it releases
                // the player and shows the play icon with an unknown duration.
                stop();
                mBtnContorl.setBackgroundResource(R.drawable.video_start);
                mSeekBar.setMax(0);
            }
        };
        // The task waits as long as the film plays, so it runs on the pool, not on the serial
        // executor that every other task of the app queues on.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void stop() {
        // cancel(true) interrupts the blocked task, and a cancelled AsyncTask skips
        // onPostExecute, so the reset there does not run after this. A task still preparing its
        // player releases that player itself.
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
        synchronized (mLock) {
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
                mLock.notifyAll();
            }
        }
        // Max 0 makes the next frame update reload the duration and show the controls.
        mSeekBar.setMax(0);
    }

    /**
     * Told when a film plays to its end; right after the call the view stops itself.
     */
    public interface Listener {
        public void onCompletion();
    }
}
