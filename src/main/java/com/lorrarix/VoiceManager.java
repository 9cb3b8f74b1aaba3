/*
 * Plays .mp3 and .amr files through one shared MediaPlayer and reports start, progress, pause,
 * stop and completion to registered OnPlayListener objects; it also records AMR-NB audio in a 3GP
 * file from the microphone. mPlayState holds the play state, and mPlayToken is incremented on each
 * play and stop, so a delayed start or a completion callback can tell that it has been superseded.
 * playVoice prepares the file synchronously and posts the actual start 800 ms later. Once playback
 * starts, a DelayThread polls the position and posts it to the handler, which calls onPlaying on
 * the handler's thread. release tears everything down and clears the singleton, so the next
 * getInstant builds a fresh player.
 */
package com.lorrarix;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.util.LogUtil;
import com.lorrazo.hkep.PDFView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class VoiceManager {

	protected static final boolean ISLOG = true;
	protected static final String TAG = "VoiceManager";

	private static VoiceManager manager;

	private double mEMA = 0.0;
	private final static double EMA_FILTER = 0.6;
	private MediaRecorder mRecorder = null;
	private MediaPlayer mMediaPlayer;
	/**
	 * Values held by mPlayState; only pausePlay sets Play_Pause.
	 */
	public final static int Play_None = 0;
	public final static int Play_Ing = 1;
	public final static int Play_Pause = 2;
	private int mPlayState = Play_None;
	/**
	 * Path passed to onStart and onCompletion; it is cleared after a stop and after natural
	 * completion.
	 */
	private String mCurrentPath;
	private String mBookPath;
	/**
	 * Set to null by release, which is why each notify method checks for null.
	 */
	private ArrayList<OnPlayListener> mListenerList = new ArrayList<OnPlayListener>();

	public interface OnPlayListenerInte {

		public void onStart(MediaPlayer mp, String path, int duration);

		public void onPlaying(MediaPlayer mp, int currentPosition,
				int totalDuration);

		public void onStop();

		public void onPause();

		public void onCompletion(MediaPlayer mp, String path,
				boolean isComplete);

	}

	/**
	 * A no-op base class, so subclasses override only the callbacks they need. Listeners with
	 * isListen set to false are skipped during notification.
	 */
	public static class OnPlayListener implements OnPlayListenerInte {
		public boolean isListen = true;

		@Override
		public void onStart(MediaPlayer mp, String path, int duration) {

		}

		@Override
		public void onPlaying(MediaPlayer mp, int currentPosition,
				int totalDuration) {

		}

		@Override
		public void onStop() {

		}

		@Override
		public void onPause() {

		}

		@Override
		public void onCompletion(MediaPlayer mp, String path,
				boolean isComplete) {

		}

	}

	boolean isMute = false;

	/**
	 * The error listener returns false, which makes MediaPlayer call the completion listener as
	 * well; isError lets that completion be told apart from a real end of playback.
	 */
	private VoiceManager() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.reset();
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				isMute = false;
				isError = true;
				return false;
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				isMute = false;
				// A completion that follows an error is not reported
				if (isError) {
					isError = false;
					return;
				}
				mPlayState = Play_None;
				// A listener's onCompletion may start another clip, which increments the token and
				// sets a new path. Comparing the token afterwards keeps that new path from being
				// cleared.
				int token = mPlayToken;
				listenerCompletion(true);
				if (token == mPlayToken)
					mCurrentPath = null;
			}
		});

	}

	/**
	 * Only acts while isMute is true: a volume of 0 silences the player, and any other value
	 * restores full volume.
	 */
	public void setSituationalMode(int currentVolume) {
		if (isMute) {
			if (currentVolume == 0) {
				mMediaPlayer.setVolume(0, 0);
			} else {
				mMediaPlayer.setVolume(1, 1);
			}
		}
	}

	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	/**
	 * isLoopLitener is true during iteration, so removeOnPlayListener only mutes a listener rather
	 * than changing the list mid-loop. A muted listener stays in the list until it is removed
	 * outside a notification.
	 */
	private void listenerCompletion(boolean isComplete) {
		if (mListenerList == null) {
			return;
		}
		isLoopLitener = true;
		for (OnPlayListener listener : mListenerList) {
			if (!listener.isListen)
				continue;
			listener.onCompletion(mMediaPlayer, mCurrentPath, isComplete);
		}
		isLoopLitener = false;
	}

	/**
	 * objs[0] is the current position and objs[1] the total duration in milliseconds, both boxed
	 * from the handler message.
	 */
	private void listenPlaying(Object... objs) {
		if (mListenerList == null) {
			return;
		}
		isLoopLitener = true;
		for (OnPlayListener listener : mListenerList) {
			if (!listener.isListen)
				continue;
			listener.onPlaying(mMediaPlayer, (Integer) objs[0],
					(Integer) objs[1]);
		}
		isLoopLitener = false;
	}

	private void listenStop() {
		if (mListenerList == null) {
			return;
		}
		isLoopLitener = true;
		for (OnPlayListener listener : mListenerList) {
			if (!listener.isListen)
				continue;
			listener.onStop();
		}
		isLoopLitener = false;
	}

	private void listenStart() {
		if (mListenerList == null) {
			return;
		}
		isLoopLitener = true;
		for (OnPlayListener listener : mListenerList) {
			if (!listener.isListen)
				continue;
			listener.onStart(mMediaPlayer, mCurrentPath,
					mMediaPlayer.getDuration());
		}
		isLoopLitener = false;
	}

	private void listenPause() {
		if (mListenerList == null) {
			return;
		}
		isLoopLitener = true;
		for (OnPlayListener listener : mListenerList) {
			if (!listener.isListen)
				continue;
			listener.onPause();
		}
		isLoopLitener = false;
	}

	public static VoiceManager getInstant() {
		if (manager == null) {
			manager = new VoiceManager();
		}
		return manager;
	}

	public void addOnPlayListener(OnPlayListener listener) {
		listener.isListen = true;
		if (listener != null && !mListenerList.contains(listener)) {
			mListenerList.add(listener);
		}
	}

	public void removeOnPlayListener(OnPlayListener listener) {
		if (mListenerList == null || mListenerList.size() == 0) {
			return;
		}
		if (listener == null) {
			return;
		}

		listener.isListen = false;
		// While listeners are being notified the list must not change; the listener is only muted
		if (mListenerList.contains(listener)) {
			if (!isLoopLitener) {
				mListenerList.remove(listener);
			}
		}
	}

	public String getPlayingPath() {
		return mCurrentPath;
	}

	/**
	 * Incrementing the token cancels any pending delayed start. Listeners get onCompletion with
	 * isComplete false while mCurrentPath still holds the old path, and the path is cleared
	 * afterwards. Exceptions, such as stop() on a player in the wrong state, are swallowed.
	 */
	public void stopPlay(String path) {
		try {
			mPlayState = Play_None;
			mPlayToken++;
			mMediaPlayer.stop();
			listenerCompletion(false);
			mCurrentPath = null;
		} catch (Exception e) {
		}
	}

	public void stopPlay(String path, PDFView itemAlterView) {
		try {
			mPlayState = Play_None;
			mPlayToken++;
			mMediaPlayer.stop();
			listenerCompletion(false);
			mCurrentPath = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Sends onStop after the completion notification sent by stopPlay(String).
	 */
	public void stopPlay() {
		stopPlay(mCurrentPath);
		listenStop();
	}

	public void seekTo(int progress) {
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(progress);
		}
	}

	public int getPalyState() {
		return mPlayState;
	}

	public boolean isPlaying() {
		return mPlayState == Play_Ing;
	}

	private boolean isError = false;

	/**
	 * Incremented by each playVoice, stopPlay and playStop call; the delayed start and the
	 * completion handler compare it against the value they captured.
	 */
	private int mPlayToken = 0;

	/**
	 * The path is stored once any playing clip is stopped, and it must contain ".mp3" or ".amr" in any case.
	 * Within the delayed start, isMute refers to this parameter.
	 */
	public void playVoice(String path, String bookRoot, Context context,
			boolean isMute) {
		mBookPath = path;
		isError = false;
		// The match uses contains on the lowercased path, so "/x/Clip.MP3" passes.
		if (path == null
				|| (!path.toLowerCase().contains(".mp3") && !path
						.toLowerCase().contains(".amr"))) {
			return;
		}
		try {
			if (mMediaPlayer.isPlaying()){
				playStop();				
			}
			mCurrentPath = path;
			final int token = ++mPlayToken;
			mMediaPlayer.reset();

			File file = new File(path);
			if (!file.exists()) {
				Log.e(TAG, "playVoice::文件不存在");
				return;
			}
			FileInputStream fis = new FileInputStream(file);
			mMediaPlayer.setDataSource(fis.getFD());

			// prepare() blocks until the file is ready, so the duration is known before the
			// delayed start runs.
			mMediaPlayer.prepare();
			
			Handler h=new Handler();
			// A stop or a newer playVoice within the 800 ms changes the token, and the runnable
			// then returns without starting.
			h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(mMediaPlayer==null || token != mPlayToken){
						return;
					}
					if (!isMute) {
						AudioManager audio = (AudioManager) context
								.getSystemService(Context.AUDIO_SERVICE);
						switch (audio.getRingerMode()) {
						case AudioManager.RINGER_MODE_SILENT:
							mMediaPlayer.setVolume(0, 0);
							break;
						// Vibrate mode leaves the current volume unchanged.
						case AudioManager.RINGER_MODE_VIBRATE:
							break;
						case AudioManager.RINGER_MODE_NORMAL:
							mMediaPlayer.setVolume(1, 1);
							break;
						}

					}
					LogUtil.e(TAG, "开始播放", ISLOG);
					mMediaPlayer.start();
					listenStart();
					// The state is set after listenStart, so isPlaying() still returns false
					// inside the onStart callbacks.
					mPlayState = Play_Ing;
					startProgressThread();
				}
			}, 800);
			
			
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(TAG, "start 失败=" + e.getMessage(), ISLOG);
		}

	}

	/**
	 * Unlike stopPlay, this also stops the progress thread but keeps mCurrentPath and sends no
	 * onStop.
	 */
	public void playStop() {
		mPlayState = Play_None;
		mPlayToken++;
		mMediaPlayer.stop();
		listenerCompletion(false);
		stopProgressThread();
	}

	public int getPlayCurrentPosition() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	public int getPlayTotalTime() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.getDuration();
		}
		return 0;
	}

	/**
	 * Resumes after pausePlay and restarts the progress thread, which exits on its own once the
	 * player stops playing.
	 */
	public void continueVoice() {
		mMediaPlayer.start();
		startProgressThread();
		mPlayState = Play_Ing;
	}

	/**
	 * Sleeps for milliseconds between polls and ends when cancelled, when the position reaches
	 * total, when the player is gone or when it stops playing. With 100 ms and a total of 5000, it
	 * sends about 50 messages.
	 */
	public class DelayThread extends Thread {
		int milliseconds;
		public boolean isCancel = false;
		int total;

		public DelayThread(int i, int total) {
			milliseconds = i;
			this.total = total;
		}

		@Override
		public void run() {

			int position = 0;
			while (mMediaPlayer != null && position < total && !isCancel
					&& mMediaPlayer.isPlaying()) {
				try {
					Thread.sleep(milliseconds);
					if (isCancel) {
						return;
					}
					if (mMediaPlayer != null) {

						position = mMediaPlayer.getCurrentPosition();
						Message msg = new Message();
						msg.arg1 = position;
						msg.arg2 = total;
						handler.sendMessage(msg);

					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public DelayThread proThread = null;

	public void release() {

		Log.e(TAG, "release");
		stopProgressThread();
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		if (mListenerList != null) {
			mListenerList.clear();
			mListenerList = null;
		}

		manager = null;

	}


	/**
	 * Must run after the player is prepared, because the thread's end point is taken from
	 * getDuration.
	 */
	public void startProgressThread() {
		stopProgressThread();
		proThread = new DelayThread(100, mMediaPlayer.getDuration());
		proThread.start();
	}


	/**
	 * Cancellation is cooperative: the thread checks isCancel after each sleep, so it ends within
	 * one interval.
	 */
	public void stopProgressThread() {
		if (proThread != null) {
			proThread.isCancel = true;
			proThread = null;
		}
	}

	/**
	 * Does nothing while a recorder already exists. If prepare or start fails, the recorder is
	 * released and set back to null, so a later call can try again.
	 */
	public void startRecord(String path) {
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder
					.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder
					.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(path);

			try {
				mRecorder.prepare();
				mRecorder.start();
				mEMA = 0.0;
			} catch (IllegalStateException e) {
				mRecorder.release();
				mRecorder = null;
			} catch (IOException e) {
				mRecorder.release();
				mRecorder = null;
			}

		}
	}

	public void stopRecord() {

		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * MediaRecorder.pause and resume exist only from Android API level 24.
	 */
	public void pauseRecord() {
		if (mRecorder != null) {
			mRecorder.pause();
		}

	}

	/**
	 * Resumes a paused recording; it does not affect playback.
	 */
	public void start() {
		if (mRecorder != null) {
			mRecorder.resume();
		}
	}

	public boolean isLoopLitener = false;

	/**
	 * The progress thread ends by itself, because isPlaying becomes false.
	 */
	public void pausePlay() {
		mMediaPlayer.pause();
		mPlayState = Play_Pause;
		listenPause();
	}

	/**
	 * The no-argument Handler uses the Looper of the thread that builds this instance, so
	 * onPlaying runs on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			listenPlaying(msg.arg1, msg.arg2);
		}
	};
}
