/*
 * Writes app log messages to a text file and uploads the log folder to a server. addLogMsg builds
 * a message with device and member details and a timestamp, keeps it in mLogMsg, and overwrites
 * the log text file through saveLogMsgToTxt. uploadLog runs StartUploadLog on a new thread. That
 * method zips the log directory, sends form fields from getUpLoadLogParams and the zip as one
 * multipart POST, and deletes the zip and directory only when the JSON reply has errorcode "0".
 * The instance is a lazily created singleton, so mLogMsg and the multipart boundary are shared by
 * all callers.
 */
package com.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.lorrarix.CacheHandler;
import com.util.AppUtil;
import com.util.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class LogControler {

    /**
     * Created on first getInstance call without locking.
     */
    public static LogControler mLogControler=null;
    private final static String LOG_MSG="https://api.ebook.example/member/zh/product/saveerrorlog";
    public final static String LOG_MSG1="101";
    public final static String LOG_MSG2="102";
    public final static String LOG_MSG3="103";
    public final static String LOG_MSG4="104";
    public final static String LOG_MSG5="105";
    public final static String LOG_MSG6="106";
    public final static String LOG_MSG7="107";
    public final static String LOG_MSG8="108";
    public final static String LOG_MSG9="109";
    public final static String LOG_MSG10="110";
    public final static String LOG_MSG11="111";
    public final static String LOG_MSG12="112";
    public String mLogMsg="";
    private DateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Generated once per instance. Because the class is used as a singleton, every upload in the
     * process uses the same boundary.
     */
    private String BOUNDARY = UUID.randomUUID().toString(); //邊界標識   隨機生成
    private String PREFIX = "--" , LINEND = "\r\n";
    private String MULTIPART_FROM_DATA = "multipart/form-data";
    private String CHARSET = "UTF-8";
    private String mFileNameKey="logdetail";
    private String mFileName="LogAndroid.zip";

    /**
     * Returns the shared instance, creating it on first use.
     */
    public static LogControler getInstance()
    {
        if(mLogControler==null)
        {
            mLogControler=new LogControler();
        }

        return mLogControler;
    }

    /**
     * Runs the upload on a new thread because Android forbids network access on the main thread.
     * Any exception is only printed.
     */
    public static void uploadLog(final Activity activity)
    {
       new  Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    LogControler.getInstance().StartUploadLog(activity);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Replaces mLogMsg rather than appending to it. The result is the raw message, a bracketed
     * line of device and member fields, and a line of time#module#code#message. Any failure, for
     * example in DataLoader, is swallowed and nothing is saved.
     */
    public void addLogMsg(Context mContext,String module,String ebookCode,String logMsg)
    {
        try {
            mLogMsg=logMsg;
            mLogMsg+="[IMEI|"+android.os.Build.MODEL+"|"+ Build.VERSION.RELEASE+"|a|"+ Utils.getVersionName(mContext)+"|"+ DataLoader.getInstance().getMemberSchool().schoolcode+"|"
                    +DataLoader.getInstance().getMemberCode()+"|"+DataLoader.getInstance().getMemberName()+"|"+DataLoader.getInstance().getMemberType()+"]\n\n\n";
            String time=mFormatter.format(new Date());
            StringBuilder stringBuilder=new StringBuilder();
            stringBuilder.append(time).append("#").append(module).append("#").append(ebookCode).append("#").append(logMsg);
            mLogMsg+=stringBuilder.toString();
            mLogMsg+="\n";
            // Writes the whole of mLogMsg out, so the text file holds only this latest entry.
            saveLogMsgToTxt(mContext);
        }
        catch (Exception e)
        {

        }

    }

    public String getLogMsg()
    {
        return mLogMsg;
    }

    /**
     * Fills the map with versionName and versionCode, then every declared field of Build read by
     * reflection. A field whose value is null or cannot be read is skipped by the empty catch.
     */
    public HashMap<String,String> collectDeviceInfo(Context mContext){
        HashMap<String,String> hashMap=new HashMap<String, String>();

        try
        {
            PackageManager packageManager=mContext.getPackageManager();
            PackageInfo packageInfo=packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo!=null)
            {
                String versioName=packageInfo.versionName==null?"unknown":packageInfo.versionName;
                String versioCode=packageInfo.versionCode+"";
                hashMap.put("versionName",versioName);
                hashMap.put("versionCode",versioCode);
            }
        }catch (PackageManager.NameNotFoundException e) {}

        Field[] fields=Build.class.getDeclaredFields();
        for (Field field:fields)
        {
            try {
                field.setAccessible(true);
                hashMap.put(field.getName(), field.get(null).toString());
            }catch (Exception e)
            {

            }
        }

        return hashMap;
    }

    //上傳日誌的參數(productversion,devicetype,deviceos,devicecode,deviceconfig,logdetail)
    public HashMap<String,String> getUpLoadLogParams(Context mContext){
        // These keys become the plain-text form parts. The logdetail key carries the zip file name
        // here and is also used as the name of the file part.
        HashMap<String,String> hashMap=new HashMap<String, String>();
        try {
            hashMap.put("productversion", Utils.getVersionName(mContext));
            hashMap.put("devicetype",android.os.Build.MODEL);
            hashMap.put("deviceos",android.os.Build.VERSION.RELEASE);
            hashMap.put("devicecode",DataLoader.getInstance().getMemberName());
            Object []deviceInfo = null;
            // Reads the SD card figures when external storage is mounted and the system figures
            // otherwise. Elements 3 and 4 of either result go into deviceconfig.
            if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
                deviceInfo = Utils.readSDCard();
            } else {
                deviceInfo = Utils.readSystem();
            }

            JSONObject device_config = new JSONObject();
            device_config.put("storage", deviceInfo[3]);
            device_config.put("freespace", deviceInfo[4]);

            hashMap.put("deviceconfig",device_config.toString());
            hashMap.put(mFileNameKey, mFileName);

        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return hashMap;
    }
    /**
     * Every return in this method yields null, so callers can learn the outcome only from whether
     * the log files were removed.
     */
    public String StartUploadLog(Context mContext)
    {
        File logDirs=null;

        try {
            logDirs=CacheHandler.getInstance().getLogDirs(mContext);
            String cogDirPath=logDirs.getAbsolutePath();
            // The zip is written next to the log directory, with the directory path plus ".zip".
            String logZipPath=logDirs.getAbsolutePath()+".zip";

            File logZipFile=new File(logZipPath);
            // An empty log directory ends the upload here, before any connection is opened.
            if(new File(cogDirPath).list().length>0)
            {
                //把目錄打包成zip
                ZipOperate.startZipFolder(cogDirPath, logZipPath);
            }
            else
            {
                return null;
            }
            //获取一些参数
            HashMap<String,String> uploadLogParams=getUpLoadLogParams(mContext);
            String url=LOG_MSG;
            HttpURLConnection conn= AppUtil.openConnection(url);
            conn.setReadTimeout(1000*30);
            conn.setConnectTimeout(1000*30);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("connection","keep-alive");
            conn.setRequestProperty("Charsert",CHARSET);
            // The boundary set here must match the one written between parts and in the closing
            // marker below.
            conn.setRequestProperty("Content-Type",MULTIPART_FROM_DATA+";boundary="+BOUNDARY);
            conn.connect();
            StringBuilder sb=new StringBuilder();

            // Each parameter becomes one part: a boundary line, headers, a blank line, the value,
            // then CRLF.
            for (Map.Entry<String,String> entry:uploadLogParams.entrySet())
            {
                sb.append(PREFIX).append(BOUNDARY).append(LINEND);
                sb.append("Content-Disposition: form-data; name=\""+entry.getKey()+"\""+LINEND);
                sb.append("Content-Type: text/plain; charset="+CHARSET+LINEND);
                sb.append("Content-Transfer-Encoding: 8bit"+LINEND);
                sb.append(LINEND);
                sb.append(entry.getValue());
                sb.append(LINEND);
            }

            //申明输出到服务器的输出流
            DataOutputStream outputStream= new DataOutputStream(conn.getOutputStream());
            //逐个键值对输出到服务器
            outputStream.write(sb.toString().getBytes());

            // The file part is sent only if zipping produced the file, followed by CRLF before the
            // closing boundary.
            if(logZipFile!=null&&logZipFile.exists()) {
                StringBuilder voice_stb = new StringBuilder();
                voice_stb.append(PREFIX).append(BOUNDARY).append(LINEND);
                /**
                 * 这里重点注意：
                 * name里面的值为服务器端需要key只有这个key 才可以得到对应的文件
                 * filename是文件的名字，包含后缀名的 比如:abc.png
                 */
                voice_stb.append("Content-Disposition: form-data; name=\"" + mFileNameKey + "\"; filename=\"" + mFileName + "\"" + LINEND);
                voice_stb.append("Content-Type:  application/x-zip-compressed; charset="+CHARSET+""+LINEND);
                voice_stb.append(LINEND);
                outputStream.write(voice_stb.toString().getBytes());
                InputStream mFileInputStream=new FileInputStream(logZipFile);
                int bytes=0;
                byte[] buffer=new byte[1024*1024];
                while ((bytes=mFileInputStream.read(buffer))!=-1)
                {
                    outputStream.write(buffer,0,bytes);
                }
                mFileInputStream.close();
                outputStream.write(LINEND.getBytes());
            }

            // The closing marker is the boundary with "--" on both sides, as multipart requires.
            byte[] end_data=(PREFIX+BOUNDARY+PREFIX+LINEND).getBytes();
            outputStream.write(end_data);
            outputStream.flush();



            //得到响应码
            int res=conn.getResponseCode();
            // Reads the reply byte by byte as characters and parses it as JSON. Non-200 replies
            // leave the log files in place for a later attempt.
            if (res==200)
            {
                InputStream responseInputStream=conn.getInputStream();
                StringBuilder stringBuilder=new StringBuilder();
                int i;
                while ((i=responseInputStream.read())!=-1)
                {
                    stringBuilder.append((char)i);
                }

                JSONObject jsonObject=new JSONObject(stringBuilder.toString());
                if(jsonObject.has("errorcode"))
                {
                    String errorCode=jsonObject.optString("errorcode");
                    // Only errorcode "0", compared ignoring case, deletes the zip and the log
                    // directory. Other codes keep them.
                    if(errorCode!=null&&errorCode.equalsIgnoreCase("0"))
                    {
                        CacheHandler.getInstance().deleteZipFile(logZipPath);
                        CacheHandler.getInstance().deleteDir(cogDirPath);
                        return null;
                    }
                    else
                    {
                        return null;
                    }
                }
            }
            else
            {

                return null;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Opens the file without append mode, so each call replaces its contents with the current
     * mLogMsg. Write errors are swallowed.
     */
    public void saveLogMsgToTxt(Context mContext)
    {
        File logDirs=CacheHandler.getInstance().getLogTxt(mContext);
        try {
            FileOutputStream fileInputStream=new FileOutputStream(logDirs);
            StringBuilder objectOutputStream=new StringBuilder();
            objectOutputStream.append(mLogMsg);
            fileInputStream.write(objectOutputStream.toString().getBytes());
            fileInputStream.flush();
            fileInputStream.close();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Loads the whole log file into mLogMsg and returns it. On any error, mLogMsg keeps its
     * previous value.
     */
    public String getLogMsgForTxt(Context mContext)
    {
        File logDirs=CacheHandler.getInstance().getLogTxt(mContext);
        try {
            FileInputStream fileInputStream=new FileInputStream(logDirs);
            // The buffer is sized from the file length, and the loop keeps reading until it is
            // full, because one read may return fewer bytes.
            byte[] buffer=new byte[(int) logDirs.length()];
            int read=0;
            int n;
            while (read<buffer.length&&(n=fileInputStream.read(buffer,read,buffer.length-read))!=-1)
            {
                read+=n;
            }
            // Decodes only the bytes actually read, in the platform default charset.
            mLogMsg=new String(buffer,0,read);
            fileInputStream.close();
        }
        catch (Exception e)
        {

        }

        return mLogMsg;
    }

}
