/*
 * A FrameLayout that inflates an audio bar with a position seek bar, a music-volume seek bar, a
 * mute toggle, a play/pause button and two time labels. Playback runs through the VoiceManager
 * singleton: startPlay moves mPlayType from None to Playing, from Playing to Pause and from Pause
 * back to Playing. The listener registered with VoiceManager feeds duration and position back into
 * the bar and resets it to None on completion. setData must come first with a JSON object carrying
 * "videoid", since startPlay does nothing without it; setData also reads the cached 0.amr file's
 * duration for the total-time label. Both the duration and the position shown are capped at 30
 * minutes.
 */
package com.lorrazo.hkep.filpclassroom.play;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrarix.CacheHandler;
import com.lorrarix.VoiceManager;
import com.lorrazo.hkep.R;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class ViewPlayProgressBar extends FrameLayout {

	//0:等待播放,1:播放中,2:暂停,3:播放结束
	final static int PlayType_None=0,PlayType_Playing=1,PlayType_Pause=2,PlayType_Finish=3;
	/**
	 * Only None, Playing and Pause are ever stored here; Finish is only passed to PlayLinstener on
	 * completion, after mPlayType has already gone back to None.
	 */
	int mPlayType=PlayType_None;
	
	ViewPlayProgressBar.PlayLinstener mPlayLinstener;
	ViewPlayProgressBar.PlayDragListener mPlayDragListener;
	SeekBar mProgressBar,mProgressBarVolume;
	Context mContext;
	View mGroupView;
	
	/**
	 * mVolumeProgress keeps the volume saved at mute time so unmuting can restore it;
	 * mProgressIndex is the last whole second written to the time label, so the label changes at
	 * most once per second.
	 */
	int mVolumeMax=100,mVolumeProgress=0,mProgressIndex=0;
	AudioManager mManager;
	JSONObject mVideoObj;
	VoiceManager.OnPlayListener mOnPlayListener;
	
	public void setPlayLinstener(ViewPlayProgressBar.PlayLinstener linstener){
		this.mPlayLinstener=linstener;
	}
	public void setPlayDragListener(ViewPlayProgressBar.PlayDragListener linstener){
		this.mPlayDragListener=linstener;
	}
	public ViewPlayProgressBar(Context context) {
		super(context);
		initViews(context);
	}
	public ViewPlayProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	boolean mIsSoundOff=false;
	/**
	 * Formats a millisecond count as minutes and seconds, e.g. 75000 gives "01:15"; the 30-minute
	 * cap keeps values below the hour, where "mm" would wrap.
	 */
	SimpleDateFormat mFormatTimeMmSs=new SimpleDateFormat("mm:ss");
	private void initViews(Context context){
		this.mContext=context;
		// Date treats the milliseconds as an offset from the epoch, so formatting in UTC shows the
		// raw offset; a local zone with a half-hour offset would add 30 minutes to every label.
		mFormatTimeMmSs.setTimeZone(TimeZone.getTimeZone("UTC"));
		mGroupView=ViewGroup.inflate(context, R.layout.view_flipclassroom_playview_progressbar, null);
		this.addView(mGroupView,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL));
		mProgressBar=(SeekBar) mGroupView.findViewById(R.id.view_progressbar);
		mProgressBarVolume=(SeekBar) mGroupView.findViewById(R.id.view_progressbar_volume);
		//设置播放进度
		mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				//拖动结束之后
				final int time=seekBar.getProgress();
				VoiceManager.getInstant().seekTo(time);
				setCurrentTime(mFormatTimeMmSs.format(new Date(time)));
				//开始播放
				if(mPlayDragListener!=null)
					mPlayDragListener.onPlay(time);
			}
			// From None, startPlay begins playback; from Playing, it switches to Pause, so a drag
			// pauses while playing and a paused bar stays paused until the drag listener acts on
			// the release position.
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				//如果未播放,那么开始播放
				if(mPlayType==PlayType_None)
					startPlay();
				
				//如果播放中的话，暂时停止。
				if(mPlayType==PlayType_Playing)
					startPlay();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		//设置声音大小
		mProgressBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// The volume bar's max is STREAM_MUSIC's max index, so progress is used directly
				// as the stream volume; flag 0 shows no system volume UI.
				AudioManager manager=(AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				manager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);

				// Any nonzero volume, including one restored by unmuting, clears the mute flag and
				// icon.
				if(progress>0){
					mIsSoundOff=false;
					mGroupView.findViewById(R.id.view_volumeview).setBackgroundResource(R.drawable.sound_on_btn);
				}
			}
		});
		//声音是否开启
		mGroupView.findViewById(R.id.group_volumeview).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Muting saves the current level and sets the bar to 0, which through
				// onProgressChanged sets the stream volume to 0; unmuting sets the saved level
				// back the same way.
				mIsSoundOff=!mIsSoundOff;
				if(mIsSoundOff){
					mVolumeProgress=mProgressBarVolume.getProgress();
					mProgressBarVolume.setProgress(0);
				}else{
					mProgressBarVolume.setProgress(mVolumeProgress);
				}
				
				mGroupView.findViewById(R.id.view_volumeview).setBackgroundResource(mIsSoundOff?R.drawable.sound_off_btn:R.drawable.sound_on_btn);
			}
		});
		
		setCurrentTime("00:00");
		setMax(100);
		setProgress(0);
		
		mManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Programmatic setProgress also fires onProgressChanged, so building the bar sets the
		// music volume to a third of the max, e.g. max 15 gives 5.
		mProgressBarVolume.setMax(mVolumeMax=mManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		mProgressBarVolume.setProgress(mVolumeMax/3);
		
		//开始播放
		mGroupView.findViewById(R.id.group_playview).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				startPlay();
			}
		});
		// Registered on the VoiceManager singleton, so every playback started through it drives
		// this bar until the bar leaves its window.
		VoiceManager.getInstant().addOnPlayListener(mOnPlayListener = new VoiceManager.OnPlayListener(){
			@Override
			public void onStart(MediaPlayer player, String path,int duration) {
				// A new playback resets the bar to the new duration and clears the second counter
				// so the label updates again from the first full second.
				setMax(duration);
				setProgress(0);
				mProgressIndex=0;
				mProgressBar.postInvalidate();
			}
			@Override
			public void onPlaying(MediaPlayer player, int position, int duration) {
				// Positions below 1000 ms leave the label as it is; positions 1000 to 1999 give
				// index 1 and one update, and so on.
				if(position>=1000){
					int index=position/1000;
					if(mProgressIndex!=index){
						mProgressIndex=index;
						setCurrentTime(mFormatTimeMmSs.format(new Date(position)));
					}
				}
				
				setMax(duration);
				// Past 30 minutes (1,800,000 ms), playback is stopped instead of moving the bar
				// beyond the capped max.
				if(position>30*60*1000){//限定0-30分钟
					VoiceManager.getInstant().stopPlay();
				}else{
					setProgress(position);
					mProgressBar.postInvalidate();
				}
			}
			@Override
			public void onCompletion(MediaPlayer player,String path,boolean isCacheMode) {
				//结束播放
				mPlayType=PlayType_None;
				mProgressIndex=0;
				mGroupView.findViewById(R.id.view_playview).setBackgroundResource(R.drawable.play_btn_audiobar);
				setProgress(0);
				setCurrentTime("00:00");
				if(mPlayLinstener!=null)
					mPlayLinstener.onPlay(PlayType_Finish);
			}
		});
	}
	
	//外部方法。
	//--------------------------------------------------
	public void setCurrentTime(String time){
		if(mGroupView==null) return;
		TextView textView=(TextView) mGroupView.findViewById(R.id.textview_time_progress);
		textView.setText(time);
	}
	public void setTotalTime(String time){
		if(mGroupView==null) return;
		TextView textView=(TextView) mGroupView.findViewById(R.id.textview_time_all);
		textView.setText(time);
	}
	public void setMax(long max){
		// Caps the max before the int cast, so a 40-minute duration of 2,400,000 ms becomes
		// 1,800,000.
		if(max>30*60*1000){//限定0-30分钟
			max=30*60*1000;
		}
		mProgressBar.setMax((int)max);
	}
	public void setProgress(long progress){
		mProgressBar.setProgress((int) progress);
	}
	public void postInvalidateProgressBar(){
		mProgressBar.postInvalidate();
	}
	public int getPlayType(){
		return mPlayType;
	}
	/**
	 * Opens the cached audio only to read its duration for the total label; if the file is missing
	 * or anything throws, the exception is swallowed and the label keeps its old text.
	 */
	public void setData(JSONObject videoObj){
		this.mVideoObj=videoObj;
		try {
			File path = CacheHandler.getInstance().getDownloadVideo(mContext, videoObj.optString("videoid"));
			File file=new File(path.getAbsoluteFile()+"/0.amr");
			MediaPlayer mPlayer=new MediaPlayer();
			if(file.exists()){
				FileInputStream is=new FileInputStream(file); 
				mPlayer.setDataSource( is.getFD() );
				mPlayer.prepare();
				long duration=mPlayer.getDuration();
				if(duration>30*60*1000){
					duration=30*60*1000;
				}
				setTotalTime(mFormatTimeMmSs.format(new Date(duration)));
				
	    		is.close();
	    		mPlayer.stop();
	    		mPlayer.release();
			}
		} catch (Exception e) {
		}
	}
	
	//下面两个方法，分别为外部销毁时调用以及内部播放控制所掉方法
	//--------------------------------------------------
	private void startPlay(){
		// Without setData there is no "videoid" to find the cached file, so taps and drags do
		// nothing.
		if(mVideoObj==null) return;
		
		if(mPlayType==PlayType_None){//开始播放
			mPlayType=PlayType_Playing;
			
			File path = CacheHandler.getInstance().getDownloadVideo(mContext, mVideoObj.optString("videoid"));
			File file=new File(path.getAbsoluteFile()+"/0.amr");
			// Playback starts from the cached 0.amr under the same directory setData reads.
			VoiceManager.getInstant().playVoice(file.getAbsolutePath(),file.getAbsolutePath(), mContext,false);
			
		}else if(mPlayType==PlayType_Playing){//暂停
			mPlayType=PlayType_Pause;
			VoiceManager.getInstant().pausePlay();
			
		}else if(mPlayType==PlayType_Pause){//继续播放
			mPlayType=PlayType_Playing;
			VoiceManager.getInstant().continueVoice();
		}
		
		//设置暂停/播放的背景
		mGroupView.findViewById(R.id.view_playview).setBackgroundResource(mPlayType==PlayType_Playing?R.drawable.pause_btn_volumebar:R.drawable.play_btn_audiobar);
		
		//回调
		if(mPlayLinstener!=null)
			mPlayLinstener.onPlay(mPlayType);
	}
	/**
	 * Stops playback on the shared VoiceManager; the listener stays registered until the bar is
	 * detached.
	 */
	public void dismiss(){
		VoiceManager.getInstant().stopPlay();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregisters from the VoiceManager singleton so it stops holding and updating this
		// detached bar.
		VoiceManager.getInstant().removeOnPlayListener(mOnPlayListener);
	}
	

	/**
	 * Receives the mPlayType value after each play, pause or resume, and PlayType_Finish on
	 * completion.
	 */
	public interface PlayLinstener{
		void onPlay(int playType);
	}
	
	/**
	 * Receives the position in milliseconds where a drag was released, after VoiceManager has
	 * already seeked there.
	 */
	public interface PlayDragListener{
		void onPlay(int seekTo);
	}
}
