/*
 * Downloads video archives over HTTP into a cache directory, resuming a partly written temp file,
 * and reports each stage to listeners. startDownLoad builds a VLTask, which registers itself in a
 * shared task list, and runs it as an AsyncTask. doInBackground streams bytes into
 * videoId.hkeptemp, onPostExecute renames that file to videoId.zip on success, and every stage
 * goes through notifyUI to the task's listeners. setApplicationContext must be called before a
 * task runs, because file paths and error strings are read from that context.
 */
package com.lorrazo.hkep.filpclassroom.data;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorrarix.CacheHandler;
import com.util.AppUtil;
import com.util.MD5;
import com.util.Utils;
import com.lorrazo.hkep.R;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoLoader {


    private static VideoLoader mLoader;
    /**
     * Static and shared by every task, for cache paths, the network check and string resources.
     */
    private static Context mContext;
    private ArrayList<VLTask> mTaskList;
    /**
     * Maps the MD5 key of videoId plus updateTime to the connection, file and stream of a
     * download; it is created on the first successful connection.
     */
    private HashMap<String, LoaderItem> mLoaderMap;

    public static void setApplicationContext(Context context){
        mContext = context;
    }

    public static VideoLoader getInstance(){
        if(mLoader==null){
            mLoader = new VideoLoader();
        }
        return mLoader;
    }

    public VideoLoader(){

    }

    /**
     * Created on first use; each VLTask constructor appends itself here, which is how closeVLTask
     * reaches it.
     */
    public ArrayList<VLTask> getVLTaskList(){
        if(mTaskList==null){
            mTaskList = new ArrayList<VLTask>();
        }
        return mTaskList;
    }

    /**
     * Calls cancel(true) on each listed task, which may interrupt a running download thread; the
     * list itself is not emptied here.
     */
    public void closeVLTask() {
        if (getVLTaskList().size() == 0)
            return;

        for (VLTask task : getVLTaskList()) {
            if (task != null) {
                task.cancel(true);
            }
        }

    }

    /**
     * Hashes the plain concatenation, so videoId "v1" with updateTime "7" hashes "v17"; returns
     * null if hashing throws.
     */
    private String getMd5Tag(String videoId, String updateTime) {
        try {
            return MD5.getStringMD5String(videoId+updateTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * On API 11 and later execute() runs AsyncTasks one after another, so the thread pool executor
     * is named to let downloads run side by side.
     */
    public void startDownLoad(VLTaskListener listener,String url,String videoId, String updateTime) {
        VLTask task = new VLTask(url, videoId, updateTime);
        task.addVLTaskListener(listener);

        if( Utils.getAndroidSDKVersion()>=11){
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            task.execute();
        }
    }

    /**
     * Groups the open resources of one download so they can be found by key.
     */
    class LoaderItem {
        HttpURLConnection httpURLConnection;
        RandomAccessFile randomAccessFile;
        InputStream inputStream;
    }

    /**
     * Stage passed to notifyUI, which maps each value to one listener method.
     */
    enum LoaderType {
        LoaderType_Start,
        LoaderType_Loading,
        LoaderType_Finished,
        LoaderType_Canceled,
        LoaderType_Error
    }

    /**
     * Apart from taskLoading, these callbacks run on the main thread through AsyncTask.
     * taskLoading gets bytes now in the file, the expected file size, the bytes of the last read
     * and a whole-number percent as text.
     */
    public interface VLTaskListener {

        void taskLoadStarted(String url, String videoId, String updateTime);

        void taskLoading(String url, String videoId, String updateTime, int rawReadLength, int totalReadLength, long currentReadLength, String progress);

        void taskLoadFinished(String url, String videoId, String updateTime, Object obj);

        void taskLoadCanceled(String url, String videoId, String updateTime);

        void taskLoadError(String url, String videoId, String updateTime, String errorInfo);

    }

    /**
     * Raw AsyncTask whose result is Boolean true on a completed read or an Error carrying a
     * message.
     */
    class VLTask extends AsyncTask {

        static final int BUFFER_SIZE = 4096;
        ArrayList<VLTaskListener> mTaskListenerList;

        String mUrl;
        String mVideoId;
        String mUpdateTime;

        /**
         * Bytes already in the temp file when the request was made; added to the reply's length to
         * get the full size.
         */
        int mLastLength =0;

        public VLTask(String url,String videoId, String updateTime) {
            this.mUrl = url;
            this.mVideoId = videoId;
            this.mUpdateTime  = updateTime;

            getVLTaskList().add(this);
        }

        public void addVLTaskListener(VLTaskListener listener) {
            if (mTaskListenerList == null) {
                mTaskListenerList = new ArrayList<VLTaskListener>();
            }
            if (!mTaskListenerList.contains(listener)) {
                mTaskListenerList.add(listener);
            }
        }

        /**
         * Runs on a worker thread and writes into the same temp file a later task for this videoId
         * will resume.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            try {

                File tempFile = new File(CacheHandler.getInstance().getVideoDownloadDirs(mContext),mVideoId+".hkeptemp");
                if(!tempFile.exists()){
                    tempFile.createNewFile();
                }
                RandomAccessFile tempRandomAccessFile = new RandomAccessFile(tempFile, "rw");

                // resume from the end of the partly downloaded file
                int lastLength = (int)tempRandomAccessFile.length();
                tempRandomAccessFile.seek(lastLength);
                mLastLength = lastLength;

                System.out.println("==url==="+mUrl);

                HttpURLConnection urlConnection = AppUtil.openConnection(mUrl);

                urlConnection.setRequestProperty("User-Agent", "NetFox");
                // Asks only for the missing tail, e.g. with 1000 bytes saved the header is
                // bytes=1000-.
                urlConnection.setRequestProperty("Range", "bytes=" + lastLength + "-");

                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);

                // A system property, so it affects HTTP connections across the whole process, not
                // only this task.
                System.setProperty("http.keepAlive", "false");

                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream == null) {
                    return null;
                }
                // A 200 reply carries the whole body, so the file is started again from the beginning.
                if (lastLength > 0 && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    tempRandomAccessFile.setLength(0);
                    tempRandomAccessFile.seek(0);
                    lastLength = 0;
                    mLastLength = 0;
                }
                int contentLength = urlConnection.getContentLength();
                // An unknown length arrives as -1; zero or unknown ends the task through the error
                // path.
                if (contentLength <= 0) {
                    return new Error("hkeptemp");
                }
                if(mLoaderMap==null){
                    mLoaderMap = new HashMap<String,LoaderItem>();
                }
                LoaderItem item = new LoaderItem();
                item.httpURLConnection = urlConnection;
                item.randomAccessFile = tempRandomAccessFile;
                item.inputStream = inputStream;


                String key = getMd5Tag(mVideoId,mUpdateTime);
                mLoaderMap.put(key, item);

                byte[] buffer = new byte[BUFFER_SIZE];
                int bufferLength = 0;

                // Slot 0 holds bytes in the file, slot 1 the expected total, slot 2 the size of
                // this read; one array is reused for every update.
                Integer[] mTotalLength = new Integer[3];
                int currentLength = lastLength;
                while ((bufferLength = inputStream.read(buffer)) != -1) {
                    tempRandomAccessFile.write(buffer, 0, bufferLength);
                    currentLength += bufferLength;

                    mTotalLength[0] = currentLength;
                    // A partial reply's length covers only the tail: 1000 bytes saved plus 9000
                    // sent gives 10000.
                    mTotalLength[1] = mLastLength+contentLength;
                    mTotalLength[2] = bufferLength;


                    // Called from the worker thread, so listeners receive taskLoading off the main
                    // thread.
                    notifyUI(LoaderType.LoaderType_Loading, mTotalLength);
                }
                tempRandomAccessFile.close();
                inputStream.close();

                return true;

            } catch (Exception e) {

                System.out.println("===loader==error===="+e);

                return new Error(e.getMessage());
            }

        }

        /**
         * Runs on the main thread after cancel; after telling this task's listeners, it cancels
         * every task in the shared list, not just this one.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            notifyUI(LoaderType.LoaderType_Canceled, null);
            closeVLTask();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            notifyUI(LoaderType.LoaderType_Start, null);
        }

        /**
         * Error results go to taskLoadError; a true result renames the file and then reports the
         * URL as the finished object.
         */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (result instanceof Error) {
                notifyUI(LoaderType.LoaderType_Error, (String) ((Error) result).getMessage());
            } else {
                boolean bool = (Boolean) result;
                if (bool) {
                    try {
                        // download finished, rename the temp file to zip
                        File sourceFile = new File(CacheHandler.getInstance().getVideoDownloadDirs(mContext),mVideoId+".hkeptemp");
                        File targeFile = new File(CacheHandler.getInstance().getVideoDownloadDirs(mContext),mVideoId+".zip");
                        // Both files sit in the same directory, so the rename only swaps the
                        // .hkeptemp suffix for .zip.
                        sourceFile.renameTo(targeFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    notifyUI(LoaderType.LoaderType_Finished, mUrl);
                }
            }
        }

        /**
         * Loops over this task's listeners and calls the one method that matches the stage.
         */
        public void notifyUI(LoaderType type, Object obj) {
            for (VLTaskListener listener : mTaskListenerList) {
                switch (type) {
                    case LoaderType_Start:
                        listener.taskLoadStarted(mUrl,mVideoId, mUpdateTime);
                        break;
                    case LoaderType_Loading:
                        Integer[] ints = (Integer[])obj;
                        float floaRawLength = (float) ints[0].intValue();
                        float floatLength = (float) ints[1].intValue();
                        // 2048 of 8192 bytes gives 25.0, and cutting at the last dot leaves "25".
                        String progress = String.valueOf(floaRawLength / floatLength * 100);
                        if (!TextUtils.isEmpty(progress) && progress.contains(".")) {
                            progress = progress.substring(0, progress.lastIndexOf("."));
                        }
                        listener.taskLoading(mUrl,mVideoId, mUpdateTime,ints[0].intValue(), ints[1].intValue(),ints[2].intValue(),progress);
                        break;
                    case LoaderType_Finished:
                        listener.taskLoadFinished(mUrl,mVideoId, mUpdateTime,obj);
                        break;
                    case LoaderType_Canceled:
                        listener.taskLoadCanceled(mUrl,mVideoId, mUpdateTime);
                        break;
                    case LoaderType_Error:
                        // With no network the listener gets the localized no-connection string
                        // instead of the exception text.
                        if( Utils.isInternetAvaiable(mContext)){
                            listener.taskLoadError(mUrl,mVideoId, mUpdateTime,(String) obj);
                        }else{
                            listener.taskLoadError(mUrl,mVideoId, mUpdateTime,mContext.getResources().getString(R.string.internet_avaiable_false));
                        }

                        break;
                }
            }
        }
    }

}
