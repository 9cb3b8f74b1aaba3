/*
 * Records microphone audio as a series of AMR-NB segment files in a target directory, one segment
 * for each start or resume, and shows the elapsed time as mm:ss. A click on the record button
 * switches between recording and paused. Each start opens a fresh MediaRecorder and a background
 * timer that adds 100 ms per tick to one running total shared by all segments. Ticks reach the UI
 * thread, where the display and OperationHandler are updated and the 30-minute limit is enforced.
 * setTargetDir should be called before the first recording, since segment paths and the merged
 * path are built from it; mergeAmrList then joins all segments into 0.amr.
 */
package com.lorrazo.hkep.filpclassroom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.model.Defines;
import com.model.MessageManager;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.data.OperationHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * 微視頻 中間 只錄音
 */
@SuppressLint("SimpleDateFormat")
public class VideoRecordView extends FrameLayout {
    
    /**
     * Null whenever no segment is open; startRecord releases any previous recorder first, so only
     * one exists at a time.
     */
    MediaRecorder mMediaRecorder=null;//錄音組件
    TextView mTimeText;
    Context mContext;
    View mGroupView;

    /**
     * None is the state before the first recording, Recording means a segment is open, and Paused
     * follows any stop; a click in None or Paused both open a new segment.
     */
    static final int Mr_None=0;
    static final int Mr_Recording=1;
    static final int Mr_Paused=2;
    
    int mMr_Type=Mr_None;
    /**
     * Total milliseconds across all segments; it is not reset when a segment ends, so resuming
     * continues the count.
     */
    long mRecordTime=0L;
    /**
     * Latches true once the limit is reached; no code here clears it, so from then on a click only
     * repeats the limit dialog.
     */
    boolean mIsTimeOut=false;
    SimpleDateFormat mFormatTimeMmSs=new SimpleDateFormat("mm:ss");
    
    ArrayList<String> mAmrPathList=new ArrayList<String>();

    String mTargetFileName;
    String mTargetDir;
    static final String Suffix=".amr";
    /**
     * Name of the merged output; it sorts ahead of the timestamp-named segments.
     */
    static final String FinalAmrName="0.amr";
    /**
     * The timer tick in ms, and the step that setRecordTime rounds to.
     */
    static final int DefaultSpeedTime=100;
    static final String MaxTimeStr="30:00";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which formats as MaxTimeStr.
     */
    static final int Mr_MaxTime=30*60*1000;
    

    public VideoRecordView(Context context) {
        super(context);
        initViews(context);
    }
    public VideoRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }
    public void setTargetDir(String targetFileDir){
        mTargetDir=targetFileDir;
    }
    public void setTargetFileName(String targetFileName){
        mTargetFileName=targetFileName;
    }

    public String getFinalFilePath(){
        return mTargetDir+"/"+FinalAmrName;
    }
    
    private void initViews(Context context){
    	mContext=context;
        // The elapsed ms is formatted as a Date, so without UTC the local offset would be added:
        // in a +05:30 zone, 0 ms would show 30:00.
        mFormatTimeMmSs.setTimeZone(TimeZone.getTimeZone("UTC"));
        mGroupView=ViewGroup.inflate(context, R.layout.view_flipclassroom_videorecord, null);
        addView(mGroupView,new LayoutParams(
               LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,Gravity.CENTER));
        
        mTimeText=(TextView)mGroupView.findViewById(R.id.textview_time);
        mGroupView.findViewById(R.id.group_top_rec).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // The timeout check comes before the state switch, so no new segment can start
                // after the limit.
                if(mIsTimeOut) {
                    Defines.showMsgDialog(mContext, R.string.flipclassroom_record_max);
                    return;
                }
                switch(mMr_Type){
                case Mr_None:
                case Mr_Paused:
                    MessageManager.getInstance().sendMessage(60, new Object());
                    mMr_Type=Mr_Recording;
                    OperationHandler.getInstance().setIsPause(false);
                    mTimeText.setTextColor(Color.parseColor("#c24447"));
                    mGroupView.findViewById(R.id.view_top_rec).setBackgroundResource(R.drawable.top_rec_pause_on);
                    startRecord();
                    break;
                case Mr_Recording:
                    // stopRecoding already sets Paused, sets the handler flag and stops the timer;
                    // the lines after it repeat those steps and restore the idle colour and icon.
                    stopRecoding();
                    mMr_Type=Mr_Paused;
                    OperationHandler.getInstance().setIsPause(true);
                    try {
                        stopTimer();
                    } catch (Exception e) {}
                    
                    mTimeText.setTextColor(Color.parseColor("#8498b3"));
                    mGroupView.findViewById(R.id.view_top_rec).setBackgroundResource(R.drawable.bg_flip_top_rec);
                    break;
                default:
                    break;
                }
            }
        });
    }
    
    /**
     * Acts only while recording. It shows a custom-layout toast near the top left, 50 dp in for
     * Chinese and 10 dp otherwise, 20 dp down, then pauses the same way the record button does.
     */
    public void pauseRecordByImg(){//录制时暂停录制，并提示
    	if(mMr_Type==Mr_Recording){
            Toast toast=new Toast(mContext);
            if(Defines.isLanguageZh(mContext)) {
                toast.setGravity(Gravity.TOP|Gravity.LEFT, Utils.dipToPixels(mContext,50.0F), Utils.dipToPixels(mContext,20.0F));
            } else {
                toast.setGravity(Gravity.TOP|Gravity.LEFT, Utils.dipToPixels(mContext,10.0F), Utils.dipToPixels(mContext,20.0F));
            }
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(ViewGroup.inflate(mContext, R.layout.view_flipclassroom_pauserecord, null)); 
            toast.show();
            
            
			stopRecoding();
			mMr_Type=Mr_Paused;
			OperationHandler.getInstance().setIsPause(true);
			try {
		        stopTimer();
		    } catch (Exception e) {}
			
			mTimeText.setTextColor(Color.parseColor("#8498b3"));
		    mGroupView.findViewById(R.id.view_top_rec).setBackgroundResource(R.drawable.bg_flip_top_rec);
    	}
    }
    
    public void pauseRecord(){
    	
    }
    //顯示時間
    public void setTimeText(){
        // Runs on the UI thread once per tick. The text changes only on whole seconds such as
        // 1,000 or 60,000 ms, which is why mRecordTime must stay a multiple of 100. At 30:00 the
        // timeout is set and the segment is closed, but the handler still receives every tick.
        try{
            if(mRecordTime>=1000&&mRecordTime%1000==0){
                String str=mFormatTimeMmSs.format(new Date(mRecordTime));
                mTimeText.setText(str);
                if(str.equalsIgnoreCase(MaxTimeStr)||mRecordTime>Mr_MaxTime){
                    mIsTimeOut=true;
                    Defines.showMsgDialog(mContext, R.string.flipclassroom_record_max);
                    
                    stopRecoding();
                    mTimeText.setTextColor(Color.parseColor("#8498b3"));
                    mGroupView.findViewById(R.id.view_top_rec).setBackgroundResource(R.drawable.bg_flip_top_rec);
                }
            }
            //每100毫秒添加一次
            OperationHandler.getInstance().setTime(mRecordTime);
        }catch(Exception e){
        }
    }
    
    /**
     * Replaces the running total, clamps it to the limit and rounds it to the 100 ms tick, so the
     * whole-second test in setTimeText still matches after later ticks.
     */
    public void setRecordTime(long time){
        mRecordTime=time;
        // Being within 50 ms of the limit counts as reaching it: 1,799,960 becomes 1,800,000 and
        // times out.
        if(Mr_MaxTime-mRecordTime<50){
            mRecordTime=Mr_MaxTime;//最长时间
            mIsTimeOut=true;
        }
        if(mRecordTime>=Mr_MaxTime){
            mIsTimeOut=true;
        }
        long diffTime=mRecordTime%DefaultSpeedTime;
        
        // Rounds to the nearest 100, with halves going down: 1,267 has remainder 67 and becomes
        // 1,300; 1,250 has remainder 50 and becomes 1,200; 1,234 becomes 1,200.
        if(diffTime>0){//如果不是 100倍数
            if(diffTime>DefaultSpeedTime/2){
                mRecordTime=mRecordTime-diffTime+DefaultSpeedTime; 
            }else{
                mRecordTime=mRecordTime-diffTime;//不够就减掉
            }
            
        }
        try{
            if(mTimeText==null){
                mTimeText=(TextView)mGroupView.findViewById(R.id.textview_time);
            }
            if(mIsTimeOut){
                mTimeText.setText(MaxTimeStr);
            }else{
                mTimeText.setText(mFormatTimeMmSs.format(new Date(mRecordTime)));
            }
            OperationHandler.getInstance().setTime(mRecordTime);
        }catch(Exception e){
        }
        // Stops counting once the limit is reached.
        if(mIsTimeOut){
            stopTimer();
        }
    }
    
    public long getCurrentRecordTime(){
        return mRecordTime;
    }

    /**
     * Each call opens a new segment named by the current epoch milliseconds, so segments in one
     * directory sort by start time. The timer starts only after start() succeeds; on failure the
     * exception is printed and any running timer is stopped.
     */
    private void startRecord(){
    	if (mMediaRecorder != null)
    		releaseRecord();
        mMediaRecorder = new MediaRecorder();
        // MediaRecorder needs the source, then the output format, then the encoder and output file
        // before prepare(); in a different order these calls throw IllegalStateException.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置麦克风
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);// 设置音频格式(.amr)
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);// 设定录音的编码格式
        //按时间来存
        mMediaRecorder.setOutputFile(mTargetDir+"/"+new Date().getTime()+Suffix);
        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            startTimer();
        }catch (Exception e){
            e.printStackTrace();
            try {
                stopTimer();
            } catch (Exception e2) {}
        }
    }

    /**
     * Can be called when nothing is recording, because releaseRecord and stopTimer both check for
     * null.
     */
    public void stopRecoding(){
        mMr_Type=Mr_Paused;
        OperationHandler.getInstance().setIsPause(true);
        releaseRecord();//先释放，用合并
        try {
            stopTimer();
        } catch (Exception e) {}
    }

    /**
     * stop() throws if the recorder never started or captured no data; that exception is ignored
     * so release() still frees the recorder.
     */
    public void releaseRecord(){
    	if (mMediaRecorder != null) {
    		try {
				mMediaRecorder.stop();
			} catch (Exception e) {}
    		mMediaRecorder.release();
    		mMediaRecorder = null;
    	}

    }

    /**
     * Returns false when nothing was recorded or any step throws, and true otherwise. It stops
     * recording first, so the current segment is closed before it is read.
     */
    public boolean mergeAmrList(){
        if(mRecordTime==0){
            return false;
        }
        stopRecoding();
        File targetFile=null;
        RandomAccessFile randomAccessFile=null;
        FileOutputStream fileOutputStream=null;
        try {
            File dirFile=new File(mTargetDir);
            if(!dirFile.exists()){
                dirFile.mkdirs();
            }
            File[] filesArray1=dirFile.listFiles();
            // Merged in name order: an earlier 0.amr first, then the segments by their start time.
            Arrays.sort(filesArray1);
            File[] filesArray=new File[filesArray1.length];
            int index=0;
            boolean hadOriginFinalFile=false;
            String lastPath="";
            for(File f:filesArray1){
                if(f.isDirectory()){
                    continue;
                }
                if(f.getAbsolutePath().endsWith(Suffix)){
                    filesArray[index]=f;
                    index++;
                    lastPath=f.getAbsolutePath().toString();
                    
                    // The whole name: a segment's start time may itself end in "0".
                    if(lastPath.endsWith("/"+FinalAmrName)){
                        hadOriginFinalFile=true;
                    }
                }
            }
            // With no .amr file there is nothing to write; with exactly one, it is renamed to
            // 0.amr instead of copied.
            if(index==0){
                return true;
            }else if(index==1){
                if(!lastPath.endsWith("/"+FinalAmrName)){
                    File tempSourceFile=new File(lastPath);
                    int lastPathIndex=lastPath.lastIndexOf("/");
                    targetFile=new File(lastPath.substring(0,lastPathIndex+1)+FinalAmrName);
                    tempSourceFile.renameTo(targetFile);
                    tempSourceFile.delete();
                }
                return true;
            }
            // The output stream below would truncate 0.amr before it is read. So an existing 0.amr
            // is first renamed to temp.amr, and its slot in filesArray, which the sort put first,
            // is pointed at the new name; index counts the non-null entries up to that slot.
            if(hadOriginFinalFile){
                index=0;
                for(File f:filesArray){
                    if(f==null){
                        continue;
                    }
                    if(f.getAbsolutePath().toString().endsWith("/"+FinalAmrName)){
                        int lastPathIndex=f.getAbsolutePath().toString().lastIndexOf("/");
                        targetFile=new File(f.getAbsolutePath().toString().substring(0,lastPathIndex+1)+"temp.amr");
                        
                        f.renameTo(targetFile);
                        f.delete();
                        filesArray[index]=targetFile;
                        break;
                    }
                    index++;
                }
            }
            targetFile=new File(getFinalFilePath());
            fileOutputStream=new FileOutputStream(targetFile);
            int indexOfMergeFile=0;
            for(File file:filesArray) {
                if(file==null){
                    continue;
                }
                if(file.getAbsolutePath().toString().endsWith(Suffix)){
                    randomAccessFile=new RandomAccessFile(file, "r");//只读模式
                    // Each AMR-NB file starts with a 6-byte header. The first file is copied whole
                    // and every later one from offset 6, so the result holds one header followed
                    // by all frames in order.
                    if(indexOfMergeFile!=0){
                        randomAccessFile.seek(6);
                    }
                    indexOfMergeFile++;
                    byte[] bytes=new byte[8192];
                    int len=0;
                    while((len=randomAccessFile.read(bytes))!=-1){
                        fileOutputStream.write(bytes,0,len);
                    }
                    // Each source, temp.amr included, is deleted after copying, so only 0.amr is
                    // left.
                    file.delete();
                }
            }
            randomAccessFile.close();

            fileOutputStream.flush();
            fileOutputStream.close();

            return true;
        } catch (Exception e) {
        }finally{
            if(randomAccessFile!=null){
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(fileOutputStream!=null){
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (Exception e2) {
                }
            }
        }
        return false;
    }
    
    
    /**
     * Exit flag for the timer loop, set true by stopTimer and onCancelled.
     */
    boolean mIsPause=false;
    AsyncTask mTask=null;
    /**
     * Cancels any earlier task first so two loops never add ticks at once, then runs a new one on
     * the thread-pool executor. Each tick sleeps 100 ms in the background, adds 100 to mRecordTime
     * and publishes it, and onProgressUpdate calls setTimeText on the UI thread.
     */
    public void startTimer() {
        stopTimer();
        mIsPause=false;
        mTask=new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                while(!mIsPause){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mRecordTime+=100;
                    publishProgress(mRecordTime);
                }
                return null;
            }
            
            @Override
            protected void onCancelled(Object result) {
                super.onCancelled(result);
                mIsPause=true;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                setTimeText();
            }
        };
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
    }

    /**
     * The flag ends the loop after its current pass, and cancel(true) interrupts the sleep.
     * Clearing mTask lets stopTimer be called again and again without touching a finished task.
     */
    public void stopTimer() {
        mIsPause=true;
        if(mTask!=null){
            mTask.cancel(true);
            mTask=null;
        }
    }
}
