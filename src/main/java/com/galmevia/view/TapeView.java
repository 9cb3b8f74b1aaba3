/*
 * Shows an audio clip on a NotesView as a draggable icon. A short tap opens a TapeViewContent
 * panel on the parent, and the icon is hidden while the panel is shown. The panel lets the user
 * rename, record, play, seek, change volume, hide or delete the clip. The TapeBean holds the name,
 * positions, file name and record date, and each change is written back through NotesView update
 * methods. Recording and playback share this outer object's MediaRecorder, MediaPlayer, flags and
 * two Handlers that refresh the time once a second. Shared-preference flags refuse a new recording
 * or playback while one is already marked active.
 */
package com.galmevia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrarix.CacheHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.model.Defines;
import com.model.EventManager;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.TapeBean;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class TapeView extends LinearLayout{

	Context mContext;
	TapeBean data;
	NotesView mNotesView;
	@SuppressLint("ClickableViewAccessibility")
	public TapeView(Context context,NotesView noteView,TapeBean data){
		super(context);
		mContext = context;
		this.data = data;
		mNotesView = noteView;
		// Formatting elapsed milliseconds as a Date in UTC makes "mm:ss" show the duration itself;
		// for example 65000 ms prints 01:05, not a value shifted by the device time zone.
		mFormatTimeMmSs.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		mIconView = ViewGroup.inflate(mContext, R.layout.view_micview_icon, null);
		// The icon takes its height from NotesView.MICICON_HEIGHT and wraps its width.
		this.addView(mIconView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mNotesView.MICICON_HEIGHT));
		((View)mIconView.findViewById(R.id.view_icon)).setBackgroundResource(R.drawable.icon_tape);
		
		String name = data.getName();
		// Names longer than seven characters are cut to seven plus "...", so "Meeting notes" shows
		// as "Meeting...".
		if (!Utils.isTextEmpty(name) && name.length() > 7) {
			name = name.substring(0, 7) + "...";
		}
		((TextView)mIconView.findViewById(R.id.textview_name)).setText(name);
		// An empty name hides the label entirely instead of showing a blank line.
		mIconView.findViewById(R.id.textview_name).setVisibility(Utils.isTextEmpty(name) ? View.GONE : View.VISIBLE);
		this.clearFocus();
		
		mIsContentVisible = false;
		
		this.setOnTouchListener(new OnTouchMoveListener(mNotesView) {
			
			@Override
			public boolean upCallBack(MotionEvent event, float x, float y,boolean isMoved) {
				float dx = mNotesView.getWidth();
				float dy = mNotesView.getHeight();
				// a short tap opens the content panel, anything else moves the icon
				if(event.getEventTime()-event.getDownTime()>=150||isMoved){
					data.setContentX(x);
					data.setContentY(y);
					data.setIconX(x);
					data.setIconY(y);
					mNotesView.updateTapeXY(data);
				}else{
					// The flag prevents a second panel from being stacked on the parent while one
					// is already open.
					if(!mIsContentVisible){
						// The panel is pulled back so it fits inside the parent's right and bottom
						// edges: with a parent 1000 wide, a panel 400 wide and the icon at x=700,
						// 1000-700=300 is less than 400, so contentX becomes 600; with the icon at
						// x=500 it stays 500.
						if(dx-data.iconX<mNotesView.MICCONTENT_WIDTH_BIG) contentX = dx - mNotesView.MICCONTENT_WIDTH_BIG; else contentX = data.iconX;
						if(dy-data.iconY<mNotesView.MICCONTENT_HEIGHT_BIG) contentY = dy - mNotesView.MICCONTENT_HEIGHT_BIG; else contentY = data.iconY;

						// The panel's constructor sets mIsContentVisible and hides this icon, so
						// nothing else is needed after adding it.
						TapeViewContent contentView = new TapeViewContent(mContext,mNotesView.MICCONTENT_WIDTH_BIG,  
								LinearLayout.LayoutParams.WRAP_CONTENT);
					        
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mNotesView.MICCONTENT_WIDTH_BIG, FrameLayout.LayoutParams.WRAP_CONTENT);
							layoutParams.setMargins((int)contentX, (int)contentY, 0, 0);
							mNotesView.addView(contentView, layoutParams);
					}
				}
				return true;
			}
		});
		
		// Other code stops this tape through EventManager messages; what 7 stops recording and
		// what 8 stops playback. The handler is unregistered in onDetachedFromWindow.
		EventManager.getInstance().setHandlerListenner(mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				//暂停录音
				case 7:
					stopRecoding();
					break;
				//暂停播放
				case 8:
					stopPlaying();
					break;

				default:
					break;
				}
			}
		});
		
	}
	/**
	 * Kept so the same Handler instance can be removed from EventManager on detach.
	 */
	public Handler mHandler;
	public void setRootView(View root){
		mRootView = root;
	}
	/**
	 * Top-left margins of the most recently opened panel, computed in the icon's tap handler.
	 */
	private float contentX = 0;
	private float contentY = 0;
	public void setCurrentPage(int current){
		this.mCurrentPage = current;
	}
	View mRootView;
	/**
	 * Expanded editor for the clip; it uses the outer view's bean and media state instead of
	 * holding its own.
	 */
	public class TapeViewContent extends LinearLayout{
		float scale = 1.0F;

		@SuppressLint("ClickableViewAccessibility")
		public TapeViewContent(Context context,int width,int height) {
			super(context);
			this.setLayoutParams(new FrameLayout.LayoutParams(width,height));
			
			// mContentView belongs to the outer view, so the record and play methods always update
			// the most recently built panel.
			mIsContentVisible = true;
			mContentView = ViewGroup.inflate(context, R.layout.view_micview_content, null);
			this.addView(mContentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			// The icon is made invisible rather than removed, so its FrameLayout params stay
			// available for the panel's drag handler.
			TapeView.this.setVisibility(View.INVISIBLE);
			
			((EditText)mContentView.findViewById(R.id.edittext_name)).setTextSize((scale * 15));
			((EditText)mContentView.findViewById(R.id.edittext_name)).setText(Utils.isTextEmpty(data.getName()) ? "" : data.getName());
			((EditText)mContentView.findViewById(R.id.edittext_name)).addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					// Every edit stores the new name in the bean and persists it right away.
					data.setName(s.toString());
					mNotesView.updateTapeName(data);
				}
			});
			
			mContentView.findViewById(R.id.view_delete).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Recording and playback are stopped before removal so the recorder and player
					// are released and the shared flags are cleared.
					if (mIsRecording) stopRecoding();
					if (mIsPlaying) stopPlaying();

					mNotesView.removeTape(data);
					mNotesView.removeView(TapeView.this);
					mNotesView.removeView(TapeViewContent.this);
				}
			});

			mContentView.findViewById(R.id.view_gone).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// While recording, the first tap only stops the recording and the panel stays
					// open; a further tap hides it.
					if (mIsPlaying) stopPlaying();
					
					if (mIsRecording){
						stopRecoding();
					}else{
						mNotesView.removeView(TapeViewContent.this);
						mIsContentVisible = false;
						TapeView.this.setVisibility(View.VISIBLE);
						
						// Same seven-character cut as in the constructor, so the icon label
						// reflects any rename done in the panel.
						String name = data.getName();
						if (!Utils.isTextEmpty(name) && name.length() > 7) {
							name = name.substring(0, 7) + "...";
						}
						((TextView)mIconView.findViewById(R.id.textview_name)).setText(name);
						mIconView.findViewById(R.id.textview_name).setVisibility(Utils.isTextEmpty(name) ? View.GONE : View.VISIBLE);

					}
				}
			});
			
			mContentView.findViewById(R.id.view_record).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button toggles: it stops an active recording, otherwise it starts one
					// unless the shared preference says a recording is already marked active.
					if (mMediaRecorder != null && mIsRecording)//声音录制
						stopRecoding();
					else{
						if (SharedPreferencesHandler.getIsTapeRecording(mContext))
						{
							Toast.makeText(mContext, mContext.getResources().getString(R.string.mic_doing), Toast.LENGTH_SHORT).show();
							return;
						}
					
						startRecord();
					}
				}
			});
			

			mContentView.findViewById(R.id.view_play).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same toggle for playback, guarded by the shared playing flag.
					if (mMediaPlayer != null && mIsPlaying)//声音播放
						stopPlaying();
					else{
						//判断是否正在播放录音文件
						if (SharedPreferencesHandler.getIsTapePlaying(mContext))
						{
							Toast.makeText(mContext, mContext.getResources().getString(R.string.mic_play_doing), Toast.LENGTH_SHORT).show();
							return;
						}
						
						startPlaying();
					}
				}
			});
			
			this.setOnTouchListener(new OnTouchMoveListener(mNotesView) {
				
				@Override
				public boolean upCallBack(MotionEvent event, float x, float y,boolean isMoved) {
						// Dragging the panel moves the hidden icon, not the panel; coordinates
						// past 20 dp are shifted back by 20 dp, so with 20 dp = 40 px an x of 100
						// gives 60, while an x of 30 stays 30.
						int ix = (int) x;
						if(ix>Utils.dipToPixels(context, 20)){
							ix = (int) (x - Utils.dipToPixels(context, 20));
						}
						int iy = (int) y;
						if(iy>Utils.dipToPixels(context, 20)){
							iy = (int) (y - Utils.dipToPixels(context, 20));
						}
						// The cast requires the icon's parent to use FrameLayout.LayoutParams.
						FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)TapeView.this.getLayoutParams();
						layoutParams.setMargins(ix, iy, 0, 0);
						TapeView.this.setLayoutParams(layoutParams);
						data.setIconX(ix);
						data.setIconY(iy);
						mNotesView.updateTapeXY(data);
					
					return true;
				}
			});
			
			// Runs last because initTapeView reads mContentView, which is set earlier in this
			// constructor.
			initTapeView();
		}
		
		
	}
	

	
    int mCurrentPage = 0;
	
	View mContentView;
	View mIconView;
	
	boolean mIsContentVisible ;
	boolean mIsRecording = false;
	boolean mIsPlaying = false;
	/**
	 * mPlayType drives the playback timer, while mIsPlaying gates stopPlaying.
	 */
	int mPlayType = Play_None;// 0：停止状态／1：播放状态／2 暂停状态
	final static int Play_None = 0;
	final static int Play_Playing = 1;
	final static int Play_Pause = 2;
	
	final static int DefaultSpeedTime = 1000; // 便笔录音时间动画刷新时间
	/**
	 * 300000 ms caps the length shown on the play label.
	 */
	final static int MAX_MS_ONE = 60*5*1000; // 5分钟
	/**
	 * The recorder limit is 500 ms more, 300500 ms.
	 */
	final static int MAX_MS = MAX_MS_ONE + 500; // 精确录音时间 

	
	SeekBar mSeekBarVolume;
	SeekBar mSeekBarPlay;
	
	
	SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	SimpleDateFormat mFormatTimeMmSs = new SimpleDateFormat("mm:ss");
	
	//record handler
	MediaRecorder mMediaRecorder;
	Date mTimeStartRecord;
	Handler mRecordSpeedTimeHandler = new Handler();
	//play handler
	MediaPlayer mMediaPlayer;
	Handler mPlayTimeHandler = new Handler();
	Date mTimeStartPlay;
	/**
	 * Clip length in milliseconds, set when the panel loads a file and again when playback starts.
	 */
	int mDurection = 0;
	//for seekbar drag 
	//to temp save current mseconds for playing from temp to another playing 
	int mSeekToTag = 0;
	
	/**
	 * init Tape view
	 */
	private void initTapeView(){
		// Called from the panel constructor and again after every stopRecoding, so each call
		// rebinds the seek bars and rereads the file.
		mSeekBarVolume = (SeekBar) mContentView.findViewById(R.id.seekbar_volume);
		AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// The volume bar mirrors the music stream's range and current level.
		int MaxVolum = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
		int CurrentVolum = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC); 
		mSeekBarVolume.setMax(MaxVolum);  
		mSeekBarVolume.setProgress(CurrentVolum); 
		mSeekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				 AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE); 
				 // Moving the bar sets the system music volume and shows the platform volume UI.
				 audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI);
			}
		});
		mSeekBarPlay = (SeekBar) mContentView.findViewById(R.id.seekbar_play);
		
		String file_url = data.getMicPath();
		// With no file name, or if the mic folder lookup throws, setup stops here and the layout's
		// default groups stay as they are.
		if(Utils.isTextEmpty(file_url))return;
		File file = null;
		try {
			file = new File(CacheHandler.getInstance().getMicFolder(mContext, mNotesView.getMUPDFCore()), file_url);
		} catch (Exception e) {
			return;
		}
		// An existing file switches the panel from the record group to the play group.
		if (file.exists())
		{
			//默认已经有录音
			mContentView.findViewById(R.id.group_record).setVisibility(View.GONE);
			mContentView.findViewById(R.id.group_play).setVisibility(View.VISIBLE);
			String dateStr = mContext.getResources().getString(R.string.mic_create) + data.getMicDate();
			((TextView)mContentView.findViewById(R.id.textview_createtime_play)).setText(dateStr);
			try{
				// A throwaway MediaPlayer only measures the clip length and is released along with
				// its stream.
				FileInputStream tempPlayStream = new FileInputStream(file);
				MediaPlayer tempMediaPlayer = new MediaPlayer();
				tempMediaPlayer.setDataSource(tempPlayStream.getFD());
				tempMediaPlayer.prepare();
				mDurection = tempMediaPlayer.getDuration();
				tempMediaPlayer.release();
				tempPlayStream.close();
				// The seek bar max is the length minus 500 ms, for example 12400 gives 11900; this
				// is set before the length is capped at five minutes for the label.
				mSeekBarPlay.setMax(mDurection-500);  
				if(mDurection>MAX_MS_ONE)
					mDurection = MAX_MS_ONE;
				((TextView)mContentView.findViewById(R.id.textview_play_alltime)).setText(mFormatTimeMmSs.format(new Date(mDurection)));
			}catch(Exception e){
				e.printStackTrace();
			}
			mSeekBarPlay.setProgress(0);
			mSeekBarPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags restart playback at the chosen position; the timer's own
					// setProgress calls are not fromUser, so they do not trigger a restart.
					if(fromUser){
						mSeekToTag = progress;
						startPlaying();
					}
				}
			});
		}
	}
	
	/**
	 * 开始便记笔录音
	 */
	private void startRecord(){
		// The UI switches to its recording state before the recorder starts, and the catch block
		// reverts it.
		mContentView.findViewById(R.id.edittext_name).setVisibility(View.GONE);
		mContentView.findViewById(R.id.view_delete).setVisibility(View.INVISIBLE);
		((TextView)mContentView.findViewById(R.id.textview_tape_doing)).setVisibility(View.VISIBLE);
		mContentView.findViewById(R.id.view_record).setBackgroundResource(R.drawable.stop_btn_record);
		mContentView.findViewById(R.id.textview_createtime_record).setVisibility(View.VISIBLE);
	
		// The file is named after the current time in milliseconds plus ".amr". The path and date
		// are persisted before recording starts, so the bean points at the new file even if
		// starting fails.
		Date time = new Date();
		String fileName = time.getTime()+"";
		data.setMicDate(mFormat.format(time));
		data.setMicPath(fileName+".amr");
		mNotesView.updateTapeContent(data);
		
		String dateStr = mContext.getResources().getString(R.string.mic_create) + data.getMicDate();
		((TextView)mContentView.findViewById(R.id.textview_createtime_record)).setText(dateStr);
		((TextView)mContentView.findViewById(R.id.textview_createtime_play)).setText(dateStr);

		// Any leftover recorder is released before a new one is built.
		if(mMediaRecorder!=null)
			releaseTapeRecord();
		mMediaRecorder = new MediaRecorder();
		// MediaRecorder needs source, then format, then encoder, then output file, in this order
		// before prepare.
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mMediaRecorder.setOutputFile(CacheHandler.getInstance().getMicFolder(mContext, mNotesView.getMUPDFCore()) + "/"+data.getMicPath());
		mMediaRecorder.setMaxDuration(MAX_MS);
		// When the max duration is reached, a dialog is shown and the recording is stopped.
		mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				switch (what) {
					case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
						Defines.showMsgDialog(mContext, R.string.mic_two_minute);
						stopRecoding();
						break;
				}
			}
		});
		try{
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			mIsRecording = true;
			mTimeStartRecord = new Date();
			// The first time tick comes one second after start. The shared recording flag is set
			// only once start has succeeded.
			mRecordSpeedTimeHandler.postDelayed(mRecordSpeedTimeTask, DefaultSpeedTime); 
			SharedPreferencesHandler.saveIsTapeRecording(mContext, true);
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
			
			mContentView.findViewById(R.id.edittext_name).setVisibility(View.VISIBLE);
			mContentView.findViewById(R.id.view_delete).setVisibility(View.VISIBLE);
			((TextView)mContentView.findViewById(R.id.textview_tape_doing)).setVisibility(View.GONE);
			mContentView.findViewById(R.id.textview_createtime_record).setVisibility(View.GONE);
		}
	}
	
	/**
	 * 开始播放便记笔录音
	 */
	private void startPlaying(){
		// Any recording is stopped first, and an existing player is stopped and released, so each
		// call, including a seek, starts with a fresh player.
		stopRecoding();
		try
		{
			if(mMediaPlayer!=null){
				if (mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
				mMediaPlayer.release();
			}
			mMediaPlayer = new MediaPlayer();
			File file = new File(CacheHandler.getInstance().getMicFolder(mContext, mNotesView.getMUPDFCore()), data.micPath);
			FileInputStream tempPlayStream = new FileInputStream(file);
			mMediaPlayer.setDataSource(tempPlayStream.getFD());
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mDurection = mMediaPlayer.getDuration();
			// The pending seek position is applied after start and then cleared.
			if(mSeekToTag!=0){
				mMediaPlayer.seekTo(mSeekToTag);
				mSeekToTag = 0;
			}
			// On completion the bar resets, the timer stops and stopPlaying releases the player.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mSeekBarPlay.setProgress(0);
					mPlayTimeHandler.removeCallbacks(mPlayTimeTask);
					mPlayType = Play_None;
					stopPlaying();
				}
			});
			mPlayType = Play_Playing;
			mIsPlaying = true;
			mContentView.findViewById(R.id.view_play).setBackgroundResource(R.drawable.stop_btn_record);
			// Old callbacks are removed first so repeated starts do not stack several one-second
			// timers.
			mPlayTimeHandler.removeCallbacks(mPlayTimeTask);
			mPlayTimeHandler.postDelayed(mPlayTimeTask, DefaultSpeedTime); 
			
			//标记正在播放录音文件
			SharedPreferencesHandler.saveIsTapePlaying(mContext, true);
		}catch(Exception e){
			// Any failure, such as a missing file, resets the state; stopPlaying acts only if
			// mIsPlaying was already true.
			mPlayTimeHandler.removeCallbacks(mPlayTimeTask);
			mPlayType = Play_None;
			stopPlaying();
		}
	}
	
	/**
	 * 暂停便记笔录音
	 */
	public void stopRecoding(){
		// This does nothing unless a recording is active, so hide, delete, startPlaying and detach
		// can all call it unconditionally.
		if(mMediaRecorder==null||!mIsRecording) return;
		
		mIsRecording = false;
		try {
			// MediaRecorder.stop throws a RuntimeException when no valid data was captured, for
			// example when stopped right after starting; catching it lets the release still run.
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		mMediaRecorder.release();
		mMediaRecorder = null;
		
		mRecordSpeedTimeHandler.removeCallbacks(mRecordSpeedTimeTask);

		SharedPreferencesHandler.saveIsTapeRecording(mContext, false);
		
		// mContentView is null if no panel was ever opened.
		if(mContentView!=null){
			mContentView.findViewById(R.id.edittext_name).setVisibility(View.VISIBLE);
			mContentView.findViewById(R.id.view_delete).setVisibility(View.VISIBLE);
			((TextView)mContentView.findViewById(R.id.textview_tape_doing)).setVisibility(View.GONE);
			
			mContentView.findViewById(R.id.view_record).setBackgroundResource(R.drawable.rec_btn_record);
			mContentView.findViewById(R.id.group_record).setVisibility(View.GONE);
			mContentView.findViewById(R.id.group_play).setVisibility(View.VISIBLE);
		}
		
		// Rerunning setup loads the new file's length and the play controls.
		initTapeView();
	}
	
	/**
	 * 暂停播放便记笔录音
	 */
	public void stopPlaying(){
		if(mMediaPlayer==null||!mIsPlaying) return;
		
		mMediaPlayer.stop();
		mMediaPlayer.release();
		mMediaPlayer = null;
		mSeekBarPlay.setProgress(0);
		mPlayType = Play_None;
		mIsPlaying = false;
		((TextView)mContentView.findViewById(R.id.textview_play_time)).setText("00:00");
		mContentView.findViewById(R.id.view_play).setBackgroundResource(R.drawable.play_btn_record);
		
		SharedPreferencesHandler.saveIsTapePlaying(mContext, false);
	}
	
	Runnable mRecordSpeedTimeTask = new Runnable() {
		@Override
		public void run() {
			updateTapeRecordTime();
			// The task reposts itself every second until stopRecoding removes it.
			mRecordSpeedTimeHandler.postDelayed(mRecordSpeedTimeTask, DefaultSpeedTime); 
		}
	};
	
	private void updateTapeRecordTime() {
		if(mTimeStartRecord!=null){
			Date now = new Date();
			// Elapsed wall-clock time is shown, for example 65000 ms as "01:05".
			long dd = now.getTime() - mTimeStartRecord.getTime();
			String alltime = mFormatTimeMmSs.format(new Date(dd));
			((TextView)mContentView.findViewById(R.id.textview_time)).setText(alltime);
		}else
			mTimeStartRecord = new Date();
	}
	
	Runnable mPlayTimeTask = new Runnable() {
		@Override
		public void run() {
			// The state is read before the update because the update may clear it; the tick still
			// runs but is not reposted.
			boolean playing = mPlayType==Play_Playing;
			updatePlayTimeS();
			if(playing)
				mPlayTimeHandler.postDelayed(mPlayTimeTask, DefaultSpeedTime); 
		}
	};
	
	
	/**
	 * Each tick refreshes the label, max and progress. Reaching the end or any exception sets
	 * Play_None, and the next call then stops playback.
	 */
	private void updatePlayTimeS(){
		if(mPlayType==Play_Playing){
			try {
				Date now = new Date(mMediaPlayer.getCurrentPosition());
				String alltime = mFormatTimeMmSs.format(now);
				((TextView)mContentView.findViewById(R.id.textview_play_time)).setText(alltime);
				int allTime = mMediaPlayer.getDuration();
				mSeekBarPlay.setMax(allTime-500); 
				mSeekBarPlay.setProgress(mMediaPlayer.getCurrentPosition());
				if(allTime == mMediaPlayer.getCurrentPosition()){
					mPlayType = Play_None;
				}
			} catch (Exception e) {
				mPlayType = Play_None;
			}
		}else{
			mPlayTimeHandler.removeCallbacks(mPlayTimeTask);
			stopPlaying();
		}
	}
	
	/**
	 * Releases the recorder without stopping it and leaves the flags and shared preference
	 * unchanged.
	 */
	public void releaseTapeRecord(){
		if(mMediaRecorder!=null){
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}
	
	/**
	 * Releases the player without touching mIsPlaying, the UI or the shared playing flag.
	 */
	public void releaseTapePlay(){
		if(mMediaPlayer!=null){
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Detaching stops any recording and unregisters the EventManager handler.
		stopRecoding();
		EventManager.getInstance().removeHandlerListenner(mHandler);
	}
	
}
