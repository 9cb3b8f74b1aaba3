/*
 * Audio playback bar tied to the VoiceManager singleton. It provides a progress slider with an
 * elapsed/total time label, pause and stop buttons, and a volume panel that drives the music
 * stream through AudioManager. The constructor inflates R.layout.voice, wires the buttons and
 * registers a play listener, which onDetachedFromWindow removes. When enabled through setEnable,
 * the listener's start callback shows the bar and resets the slider to the new duration, onPlaying
 * moves the slider, and completion hides the bar. The volume VoiceSeekbar is inverted: its
 * progress is the maximum stream volume minus the current volume.
 */
package com.priledor;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrarix.VoiceManager;
import com.model.EventManager;
import com.model.MessageManager;
import com.lorrazo.hkep.MainActivity;
import com.lorrazo.hkep.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VoiceView extends FrameLayout {

	RelativeLayout mainLayout;
	String TAG = "VoiceView";
	AudioManager mManager;
	SimpleDateFormat format = new SimpleDateFormat("mm:ss");
	SeekBar mSeekBar;
	TextView mTextViewTime;
	View mGroupVolume;
	View mGroupSpeed;
	int mMaxVolume = 100;
	int mMaxSpeed = 100;
	VolumePopupWindow mPup;
	Context mContext;
	VoiceManager.OnPlayListener playListener;
	int mVolumeProgress = 0;
	int mSpeedProgress = 0;
	boolean isSoundOff = false;
	VoiceSeekbar mSeekbarVolume;
	VoiceSeekbar mSeekbarSpeed;
	String mMaxTime;
	/**
	 * Gates onStart and onCompletion of the play listener; onPlaying updates the slider and time
	 * regardless of it.
	 */
	private boolean isEnable;
	
	public VoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// UTC keeps the formatted time free of the device's zone offset, so getTime shows elapsed
		// time rather than a clock time.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));

		mManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		mVolumeProgress = mManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		mainLayout = (RelativeLayout) ViewGroup.inflate(context,
				R.layout.voice, null);
		mSeekBar = (SeekBar) mainLayout.findViewById(R.id.voice_slider);
		mTextViewTime = (TextView) mainLayout.findViewById(R.id.textview_time);
		mGroupVolume = (View) mainLayout.findViewById(R.id.group_volume);
		mGroupSpeed = (View) mainLayout.findViewById(R.id.group_speed);
		mainLayout.findViewById(R.id.btn_volume).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mGroupVolume.getVisibility() == View.GONE){
					mGroupVolume.setVisibility(View.VISIBLE);
				}else
					mGroupVolume.setVisibility(View.GONE);
			}
		});
		// The speed button is hidden and disabled; its listener below still toggles mGroupSpeed if
		// the button is ever enabled.
		mainLayout.findViewById(R.id.btn_sf).setVisibility(View.GONE);
		mainLayout.findViewById(R.id.btn_sf).setEnabled(false);
		mainLayout.findViewById(R.id.btn_sf).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mGroupSpeed .getVisibility() == View.GONE){
					mGroupSpeed .setVisibility(View.VISIBLE);
				}else
					mGroupSpeed .setVisibility(View.GONE);
			}
		});
		btnPause = mainLayout.findViewById(R.id.btn_pause);
		btnPause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// play state 1: currently playing
				if(VoiceManager.getInstant().getPalyState() == 1){
					VoiceManager.getInstant().pausePlay();
					// The icon shows what the next tap does: a play icon while paused and a pause
					// icon while playing.
					btnPause.findViewById(R.id.icon_pause).setBackgroundResource(R.drawable.play_btn_audiobar);
				}else{
					VoiceManager.getInstant().continueVoice();
					btnPause.findViewById(R.id.icon_pause).setBackgroundResource(R.drawable.pause_btn_volumebar);
				}
			}
		});
		
		addView(mainLayout, new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		VoiceManager.getInstant().addOnPlayListener(
				playListener = new VoiceManager.OnPlayListener() {
					@Override
					public void onStart(MediaPlayer mp, String path, int duration) {
						if(!isEnable)
							return ;
						// mContext is cast to MainActivity, so this view must be inflated with
						// that activity as its context.
						if(((MainActivity)mContext).isShowTopToolsBar)
							setVisibility(View.VISIBLE);
						// Posts the visibility under message code 11 through MessageManager;
						// onCompletion posts GONE with the same code.
						MessageManager.getInstance().sendMessage(11, View.VISIBLE);
						btnPause.findViewById(R.id.icon_pause).setBackgroundResource(R.drawable.pause_btn_volumebar);
						mSeekBar.setProgress(0);
						// Slider progress and max are both in milliseconds, so onPlaying can pass
						// the player position straight to setProgress.
						mSeekBar.setMax(duration);
						
						mMaxTime = getTime(duration);
						mTextViewTime.setText("00:00/" + mMaxTime);
					}

					@Override
					public void onPlaying(MediaPlayer mp, int currentPosition,
							int duration) {
						mSeekBar.setProgress(currentPosition);
						mTextViewTime.setText(getTime(currentPosition) + "/" + mMaxTime);
					}

					@Override
					public void onCompletion(MediaPlayer mp, String path, boolean isnomal) {
						if(!isEnable)
							return ;
						setVisibility(View.GONE);
						MessageManager.getInstance().sendMessage(11, View.GONE);
						
						if(mPup != null)
							mPup.dismiss();
					}
				});

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// fromUser excludes the setProgress calls made by onPlaying, so only a user drag
				// seeks the player and sends event 4.
				if (fromUser) {
					VoiceManager.getInstant().seekTo(progress);
					EventManager.getInstance().sendMessage(4, new Object());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// set onclick stop button
		mainLayout.findViewById(R.id.btn_stop).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						btnPause.findViewById(R.id.icon_pause).setBackgroundResource(R.drawable.play_btn_audiobar);
						
						VoiceManager.getInstant().stopPlay();
					}
				});
		
		// set onclick minus button
		mainLayout.findViewById(R.id.btn_minus).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// the volume bar is inverted: a higher progress means a lower volume
						if(mSeekbarVolume.getProgress() >= mMaxVolume)
							return ;
						// Reading the bar's progress first keeps mVolumeProgress in step with
						// drags made on the bar itself.
						mVolumeProgress = mSeekbarVolume.getProgress();
						mVolumeProgress++;
						mSeekbarVolume.setProgress(mVolumeProgress);
					}
				});

		// set onclick plus button
		mainLayout.findViewById(R.id.btn_plus).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Plus lowers the inverted progress, which raises the volume, and stops at
						// 0, where the volume is at its maximum.
						if(mSeekbarVolume.getProgress() <= 0)
							return ;
						mVolumeProgress = mSeekbarVolume.getProgress();
						mVolumeProgress--;
						mSeekbarVolume.setProgress(mVolumeProgress);
					}
				});


		// set onclick sound off button
		mainLayout.findViewById(R.id.btn_soundoff).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Muting sets the stream to 0 and moves the inverted bar to its maximum.
						// Unmuting sets the stream to mMaxVolume / 2 using integer division, for
						// example 7 when the maximum is 15.
						isSoundOff = !isSoundOff;
						
						if(isSoundOff){
							mManager.setStreamVolume(
									AudioManager.STREAM_MUSIC, 0,
									AudioManager.FLAG_PLAY_SOUND);
							mSeekbarVolume.setProgress(mMaxVolume);
						}else{
							mVolumeProgress = mMaxVolume/2;
							mManager.setStreamVolume(
									AudioManager.STREAM_MUSIC,
									mVolumeProgress,
									AudioManager.FLAG_PLAY_SOUND);
							mSeekbarVolume.setProgress(mVolumeProgress);
						}
					}
				});
		
		
		// The button listeners above read mSeekbarVolume only when clicked, and it is assigned
		// here before any click can arrive.
		mSeekbarVolume = (VoiceSeekbar) mainLayout.findViewById(R.id.seekbar_volume);
		mMaxVolume = mManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mSeekbarVolume.setMaxValue(mMaxVolume);
		// Example: a stream maximum of 15 and a current volume of 10 give progress 5.
		mSeekbarVolume.setProgress(mMaxVolume-mManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		mSeekbarVolume.setOnChangeValueListener(new VoiceSeekbar.OnChangeValueListener() {
			
			@Override
			public void onChangeValue(int value) {
				// Converts the inverted bar value back to a stream volume; the sound-off icon
				// shows top_voice_on only when that volume is 0.
				mManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMaxVolume-value, AudioManager.FLAG_PLAY_SOUND);
				
				mainLayout.findViewById(R.id.view_soundoff).setBackgroundResource(mMaxVolume-value == 0 ? R.drawable.top_voice_on : R.drawable.top_voice_dim);
			}
		});
		
		mSeekbarSpeed = (VoiceSeekbar) mainLayout.findViewById(R.id.seekbar_speed);
		mSeekbarSpeed.setMaxValue(mMaxSpeed);
		// mSpeedProgress is 0 at this point, so the speed bar starts at mMaxSpeed; its listener
		// only stores later values.
		mSeekbarSpeed.setProgress(mMaxSpeed-mSpeedProgress);
		mSeekbarSpeed.setOnChangeValueListener(new VoiceSeekbar.OnChangeValueListener() {
			
			@Override
			public void onChangeValue(int value) {
				mSpeedProgress = value;
			}
		});
		
	}
	
	View btnPause;
	public void stopVoice() {
		// Exceptions are swallowed. If stopPlay throws, the icon update is skipped and the icon
		// stays as it was.
		try {
			VoiceManager.getInstant().stopPlay();
			
			btnPause.findViewById(R.id.icon_pause).setBackgroundResource(R.drawable.play_btn_audiobar);
		} catch (Exception ex) {

		}
	}

	private String getTime(int ms){
		// Example: 65000 ms formats as 01:05. Only minutes and seconds are kept, so 3665000 ms
		// also gives 01:05.
		return format.format(new Date(ms));
	}

	public void setEnable(boolean b){
		isEnable = b;
	}
	
	public boolean isPlaying(){
		// play state 0: stopped
		return VoiceManager.getInstant().getPalyState() != 0;
	}
	
	//restore it status
	public void resetStatus(){
		mGroupVolume.setVisibility(View.GONE);
		mGroupSpeed.setVisibility(View.GONE);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregistering on detach stops VoiceManager from calling back into this view after it
		// leaves the window.
		if(playListener != null){
			VoiceManager.getInstant().removeOnPlayListener(playListener);
		}
	}
}
