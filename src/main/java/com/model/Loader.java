/*
 * Downloads e-book archives in the background, resumes partial downloads and reports progress to
 * listeners. Callers go through the singleton: startDownLoad creates a LoaderTask, runs it on the
 * app's book pool and records it in a synchronized map keyed by URL. closeLoader and
 * closeAllLoader cancel tasks and drop them from that map. Each task appends bytes to a temporary
 * file, resuming from its current length with an HTTP Range request. On success it renames the
 * file to a zip. Every state change is fanned out through notifyUI to the LoaderTaskListener
 * callbacks, and the finished, canceled and error cases also remove the URL's entry from the map.
 */
package com.model;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.lorrarix.CacheHandler;
import com.util.AppUtil;
import com.util.LogUtil;
import com.util.MD5;
import com.util.Utils;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Loader{

    private static final String TAG="Loader";
    private static final Boolean isLog=true;
    /**
     * Checked only by isOutnumberLoaderMax; nothing in this class refuses a download on its own.
     */
    public static int LOADER_MAX = 100;
    private static Loader mLoader = null;
    private static Context mContext;
    private Map<String, LoaderTask> mTaskContainer;//key是url
    /**
     * Lazily creates the single instance without locking, so the first call is expected from one
     * thread.
     */
    public  static Loader getInstance() {
        if (null == mLoader) {
            mLoader = new Loader();
        }
        return mLoader;
    }

    /**
     * Creates the map on first use and wraps it with Collections.synchronizedMap, so single get,
     * put and remove calls are atomic. Iterating over keySet still needs outside locking.
     */
    public Map<String, LoaderTask> getLoaderTaskContainer() {
        if (mTaskContainer == null)
            mTaskContainer = Collections.synchronizedMap((new HashMap<String, LoaderTask>()));
        return mTaskContainer;
    }


    /**
     * Hashes the concatenated code and update date, giving the same name that onPostExecute uses
     * for the finished zip. Returns null if hashing throws.
     */
    private String getMd5Tag(String ebookCode,String ebookupdate){
        try {
            return MD5.getStringMD5String(ebookCode + ebookupdate);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }




    /**
     * Message kinds passed to notifyUI. Each one maps to one LoaderTaskListener callback.
     */
    enum LoaderType {
        LoaderType_Start,
        LoaderType_Loading,
        LoaderType_Finished,
        LoaderType_Canceled,
        LoaderType_Error
    }

    /**
     * One download of one book URL. The same instance is shared by every listener that asks for
     * that URL while it is running.
     */
    class LoaderTask extends AsyncTask {

        final static int BUFFER_SIZE = 1024;
        Context mContext;
        String mUrl;
        String mEbookcode;
        String mUpdateDate;
        /**
         * Bytes already on disk when this run started, or 0 after a full-body reset. It is added
         * to the response length to get the total size.
         */
        int mLastLength = 0;
        /**
         * Polled in the read loop and set by closeLoader to stop early. The finally block also
         * sets it, so startDownLoad can tell a finished or failed task from a live one.
         */
        public  boolean isStopLoad = false;
        ArrayList<LoaderTaskListener> mTaskListenerArray;


        public LoaderTask(Context context, String url, String EbookCode, String EbookUpdateDate) {
            mContext = context;
            mUrl = url;
            mEbookcode=EbookCode;
            mUpdateDate= EbookUpdateDate;
        }


        /**
         * Guards the list with the task's monitor because startDownLoad may add listeners while
         * notifyUI copies the list. The same listener is never added twice.
         */
        public void addLoaderTaskListener(LoaderTaskListener loadNotifyListener) {
            synchronized (this) {
                if (this.mTaskListenerArray == null)
                    this.mTaskListenerArray = new ArrayList<LoaderTaskListener>();
                if (!this.mTaskListenerArray.contains(loadNotifyListener))
                    this.mTaskListenerArray.add(loadNotifyListener);
            }
            LogUtil.e("Loader", "mTaskListenerArray ==" + this.mTaskListenerArray.size(), isLog);
        }


        /**
         * Removes this book's stale temp and old-version files, then appends to the temp file from
         * where it ends. It returns true on a complete read, an Error on an invalid length or any
         * exception, and null when stopped or when there is no stream.
         */
        @Override
        protected Object doInBackground(Object... params) {
            //把所有當前BOOK的臨時(超時的)刪掉
            CacheHandler.getInstance().deleteTimeOutTemp(mContext, mEbookcode, mUpdateDate, true);
            //所有當前BOOK的舊版本刪掉,
            CacheHandler.getInstance().deleteTimeOutTemp(mContext, mEbookcode, mUpdateDate, false);

            RandomAccessFile raf = null;
            InputStream inStream = null;
            File contentFile = null;

            try {
                // The temp name is the book code plus the MD5 of the update date, so a rerun for
                // the same version finds and resumes the same file.
                contentFile = new File(CacheHandler.getInstance().getBookDirs(mContext, null), mEbookcode + "__md5__" + MD5.getStringMD5String(mUpdateDate) + ".hkeptemp");
                if (!contentFile.exists()) {
                    contentFile.createNewFile();
                }
                raf = new RandomAccessFile(contentFile, "rw");
                // The existing length becomes the resume offset. For example, 4096 bytes on disk
                // makes the request ask for "bytes=4096-", and writing continues at offset 4096.
                int lastLength = (int) raf.length();
                raf.seek(lastLength);
                //記錄上一次下載的長度
                mLastLength = lastLength;

                int updateLength = 0;
                //每1秒更新一次UI
                long updateTime = 0;

                HttpURLConnection httpURLConnection = null;
                HashMap<String, Object> requestParam=new HashMap<String,Object>();
                requestParam.put("access_token", HKEPEbookApp.token);
                // The access token is appended to the URL as a query parameter, not sent as a
                // header.
                httpURLConnection = AppUtil.openConnection(DataLoader.addParamsToURL(mUrl, requestParam));
                //想伺服器請求從lastLength位置開始
                httpURLConnection.setRequestProperty("Range", "bytes=" + raf.length() + "-");
                httpURLConnection.setConnectTimeout(1000*30);
                httpURLConnection.setReadTimeout(1000*30);

                // This is a JVM-wide system property, so it affects later connections in the whole
                // process, not just this one.
                System.setProperty("http.keepAlive", "false");
                int responseCode = httpURLConnection.getResponseCode();
                // A 200 reply to a Range request means the server ignored the range and is sending
                // the whole file. Appending it after the existing bytes would corrupt the archive,
                // so the file is truncated first.
                if (responseCode == HttpURLConnection.HTTP_OK && lastLength > 0) {
                    // The server sent the whole file, so start the file over from byte 0.
                    raf.setLength(0);
                    raf.seek(0);
                    lastLength = 0;
                    mLastLength = 0;
                }
                inStream = httpURLConnection.getInputStream();
                if (inStream != null) {

                    // For a 206 reply this is the remaining byte count only. That is why the total
                    // below adds mLastLength.
                    int fileLength = httpURLConnection.getContentLength();
                    if (fileLength <= 0) {//請求得資料長度不合法
                        return new Error("ephhk");
                    }

                    //已下載的位置,包括上一次下載的長度
                    int progress = lastLength;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int size;

                    // Writes each chunk straight to the file, so an interrupted run leaves a valid
                    // prefix for the next resume.
                    while ((size = inStream.read(buffer)) != -1) {
                        raf.write(buffer, 0, size);
                        progress = progress + size;

                        //每1秒更新一次UI
                        long curr = System.currentTimeMillis();
                        // Throttles progress callbacks to at most about one per second. The third
                        // argument is the byte count since the previous report.
                        if (curr - updateTime > 1000) {
                            updateTime = curr;
                            {
                                // Example: with 4096 bytes resumed and a Content-Length of 6000,
                                // the total is 10096, and progress starts at 4096.
                                int total = mLastLength + fileLength;
                                Object[] args = {progress, total, progress - updateLength};
                                notifyUI(LoaderType.LoaderType_Loading, args);
                            }
                            updateLength = progress;
                        }
                        // Checked after each chunk. Returning null skips the final report and the
                        // rename, and keeps the partial file for a later resume.
                        if (isStopLoad)
                        {
                            return null;
                        }


                    }

                    {
                        int total = mLastLength + fileLength;
                        Object[] args = {progress, total, progress - updateLength};
                        notifyUI(LoaderType.LoaderType_Loading, args);
                    }

                    raf.close();
                    inStream.close();
                    return true;

                } else {
                    return null;
                }


            } catch (Exception e) {
                System.out.println("===loader==error====" + e);
                // A failed transfer discards the whole temp file, so the next attempt starts from
                // byte 0 rather than resuming.
                if(contentFile!=null&&contentFile.exists())contentFile.delete();
                return new Error(e.getMessage());

            }
            finally {
                try {
                    Log.e("Loader", "finally");
                    // Marks the task as done on every exit path, which lets startDownLoad replace
                    // it instead of waiting on it.
                    isStopLoad = true;
                    // 关闭资源
                    if (raf != null) raf.close();
                    if (inStream != null) inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel(true).
         */
        @Override
        protected void onCancelled() {
            Log.e("Loader", "onCancelled");
            super.onCancelled();
            notifyUI(LoaderType.LoaderType_Canceled, null);
        }

        @Override
        protected void onPreExecute() {
            Log.e("Loader", "onPreExecute");
            super.onPreExecute();
            notifyUI(LoaderType.LoaderType_Start, null);

        }

        /**
         * Runs on the main thread with doInBackground's result. It is also called directly by
         * closeLoader with an empty Error to send the error callback.
         */
        @Override
        protected void onPostExecute(Object o) {
            Log.e("Loader", "onPostExecute");
            super.onPostExecute(o);


            if (o instanceof Error) {
                notifyUI(LoaderType.LoaderType_Error, ((Error) o).getMessage());
            }

            else if ((Boolean) o) {
                try {
                    File tempFile = null;
                    // Renames the temp file to the MD5 of code plus update date with a .zip
                    // suffix. This is the name getMd5Tag also computes.
                    tempFile = new File(CacheHandler.getInstance().getBookDirs(mContext, mEbookcode), mEbookcode + "__md5__" + MD5.getStringMD5String(mUpdateDate) + ".hkeptemp");
                    File bookFile=new File(CacheHandler.getInstance().getBookDirs(mContext, mEbookcode), MD5.getStringMD5String(mEbookcode+mUpdateDate) +".zip");
                    tempFile.renameTo(bookFile);
                    notifyUI(LoaderType.LoaderType_Finished, mUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }


        /**
         * Copies the listener list under the lock, then calls listeners without holding it, so a
         * callback can add listeners without deadlocking.
         */
        public void notifyUI(LoaderType msgCode, Object msgData) {

            ArrayList<LoaderTaskListener> listeners;
            synchronized (this) {
                listeners = new ArrayList<LoaderTaskListener>(mTaskListenerArray);
            }
            for (LoaderTaskListener loadNotifyListener : listeners) {

                if (loadNotifyListener == null) {
                    Log.e("Loader", "notifyUI");
                    return;
                }
                LoaderTaskListener notifyListener = loadNotifyListener;

                switch (msgCode) {
                    case LoaderType_Start:
                        notifyListener.taskLoadStarted(mUrl,mEbookcode,mUpdateDate);
                        break;
                    case LoaderType_Loading: {
                        Object[] message = (Object[]) msgData;
                        int completeSize = (Integer) message[0];
                        int totalSize = (Integer) message[1];
                        int inc = (Integer) message[2];
                        String speed = "0";

                        // Converts to a float percentage and then cuts everything from the last
                        // dot. For example, 5048 of 10096 gives 50.0, reported as "50".
                        float val = ((float) completeSize / totalSize) * 100;
                        speed = String.valueOf(val);//百分比
                        //去掉小數點
                        if(!TextUtils.isEmpty(speed)&&speed.contains("."))speed = speed.substring(0, speed.lastIndexOf("."));
                        notifyListener.taskLoading(mUrl,mEbookcode,mUpdateDate, completeSize, totalSize, inc,speed);
                        break;
                    }
                    case LoaderType_Finished:
                        //移除
                        getLoaderTaskContainer().remove((String) msgData);
                        notifyListener.taskLoadFinished(mUrl, mEbookcode,mUpdateDate, msgData);
                        break;
                    case LoaderType_Canceled:
                        //移除
                        getLoaderTaskContainer().remove(msgData);
                        notifyListener.taskLoadCanceled(mUrl, mEbookcode,mUpdateDate);
                        break;
                    case LoaderType_Error:
                        //移除
                        {
                            // Uses mUrl because the error payload is the message text, not the
                            // key. It also records a download-failure entry through LogControler.
                            getLoaderTaskContainer().remove(mUrl);
                            String logMsg=(String)msgData;
                            LogControler.getInstance().addLogMsg(mContext,LogControler.LOG_MSG6,mEbookcode,"download fail");
                            // When the device has no connection, the listener gets the
                            // connectivity string resource instead of the exception message.
                            if(!Utils.isInternetAvaiable(mContext)){logMsg=mContext.getResources().getString(R.string.internet_avaiable_false);}
                            notifyListener.taskLoadError(mUrl, mEbookcode, mUpdateDate,logMsg);
                        }
                        break;
                }
            }

        }
    }
    //下載狀態回調接口

    public  interface  LoaderTaskListener
    {
        public  final boolean islListenning=true;
        public  void  taskLoadStarted(String url,String ebookcode,String updatedate);
        public  void taskLoading(String url,String ebookcode,String updatedate,int downSize,int toalSize,long incSize,String speed);
        public  void taskLoadFinished(String url,String ebookcode,String updatedate,Object object);
        public  void taskLoadCanceled(String url,String ebookcode,String updatedate);
        public  void taskLoadError(String url,String ebookcode,String updatedate,String msgLog);
    }


    /**
     * Cancels every running task and then empties the map.
     */
    public synchronized void closeAllLoader(){
        for(String key:getLoaderTaskContainer().keySet()){
            if(getLoaderTaskContainer()!=null&&getLoaderTaskContainer().get(key)!=null)
            ((LoaderTask)getLoaderTaskContainer().get(key)).cancel(true);
        }
        getLoaderTaskContainer().clear();
    }


    //關閉loader
    public boolean closeLoader(String url) {
        // Always returns true. It cancels the task, sets the stop flag for the read loop, removes
        // the map entry and fires the error callback via onPostExecute, which runs on the calling
        // thread.
        Log.e(TAG,"closeLoader"+" ::"+url);
        boolean result = true;
        if (getLoaderTaskContainer() != null && getLoaderTaskContainer().get(url) != null ) {
            LoaderTask existingLoder = getLoaderTaskContainer().get(url);
            if (existingLoder != null) {
                if(!existingLoder.isCancelled())existingLoder.cancel(true);
                existingLoder.isStopLoad=true;
                getLoaderTaskContainer().remove(url);
                //回調到主界面,設定了此接口
                existingLoder.onPostExecute(new Error(""));
                Log.e(TAG,"closeLoader"+" ::"+result);
                Log.e(TAG,"getLoaderTaskContainer().size()"+" ::"+getLoaderTaskContainer().size());
            }
        }
        return result;
    }
    //開始下载
    public synchronized void startDownLoad(LoaderTaskListener listener,Context mContext, String url,String EbookCode,String EbookUpdateDate) {
        //判断这个item的URL是否在文件表里面存在，没有在存在一个
        if (getLoaderTaskContainer().containsKey(url) && getLoaderTaskContainer().get(url) != null) {
            // An entry for this URL exists. The new listener is attached first, so it also
            // receives any error callback fired by closeLoader below.
            LoaderTask existingLoder = getLoaderTaskContainer().get(url);
            //给这个原有的下载任务再添加一次监听
            existingLoder.addLoaderTaskListener(listener);
            //该任务有没有被取消
            if (!existingLoder.isCancelled()) {
                // A task that already exited has isStopLoad set, so it is closed and replaced. A
                // task still downloading is left alone, and the caller only joins as a listener.
                if (existingLoder.isStopLoad) {
                    closeLoader(url);
                }
                else {
                    return;
                }

            }
        }
        //这个previousLoaderTask是新的下載任務
        LoaderTask previousLoaderTask = new LoaderTask(mContext, url,EbookCode,EbookUpdateDate);
        // The listener must be attached before execution so the onPreExecute start callback
        // reaches it.
        previousLoaderTask.addLoaderTaskListener(listener);
        previousLoaderTask.executeOnExecutor(HKEPEbookApp.loadBookPool);
        //加入任务队列
        getLoaderTaskContainer().put(url, previousLoaderTask);

    }
    //返回加载任务大小
    public int getLoadingTaskSize()
    {
        return getLoaderTaskContainer().size();
    }

    public boolean isOutnumberLoaderMax()
    {
        // True when one more task would pass the limit. For example, 100 entries gives 101 > 100,
        // so it returns true.
        if((getLoaderTaskContainer().size()+1)>LOADER_MAX)
        {
            return true;
        }

        return false;
    }

    /**
     * Stops the download for each book's file URL in turn. URLs with no running task are ignored
     * by closeLoader.
     */
    public synchronized void closeLoaders(ArrayList<EBookBean> ebookDownLoadArray)
    {
        for(int i=0;i<ebookDownLoadArray.size();i++)
        {
                closeLoader(ebookDownLoadArray.get(i).getEbookfileurl());
        }
    }

    /**
     * The context argument is not used. The answer reflects only whether the map holds a task for
     * the URL, which includes finished tasks not yet removed.
     */
    public boolean isLoading(Context context,String url)
    {
        if (getLoaderTaskContainer().containsKey(url) && getLoaderTaskContainer().get(url) != null)
        {
            return true;
        }

        return false;
    }
}
