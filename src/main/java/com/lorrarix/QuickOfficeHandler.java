/*
 * Opens learning resources by type and offers a download of an office-viewer APK. openQuickOffice
 * stores the context in mContext and checks the ebooktype/filetype pair, then either shows a
 * not-supported message or hands the URL to supportRes. supportRes opens web and local HTML pages
 * in WebViewActivity and passes other files to openResource, which dispatches on the file
 * extension. Separately, showPopup shows a confirm layout. Confirming shows a progress dialog and
 * runs QuickOfficeTask, which downloads the APK to a temp file in the cache and then renames and
 * installs it through CacheHandler. The popup, progress dialog, layout and task live on the single
 * instance from getInstnce and are shared between the UI callbacks and the task.
 */
package com.lorrarix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.model.DataLoader;
import com.model.Defines;
import com.galmevia.view.FullScreenBrowser;
import com.util.AppUtil;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.WebViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

@SuppressLint({ "DefaultLocale", "InflateParams" })
public class QuickOfficeHandler implements View.OnKeyListener {

    private LinearLayout mLinearLayout;
    public static QuickOfficeHandler mQuickOfficeHandler;
    private PopupWindow mPopupWindow;
    public Context mContext;
    private QuickOfficeTask mQuickOfficeTask;
    public boolean isLoading = false;//true,正在下载和开启
    public ProgressDialog xh_pDialog;
    private static final String TAG = "QuickOfficeHandler";
    private static final boolean ISLOG = true;

    // Lazily creates the one shared handler that owns all popup, dialog and download state.
    public static QuickOfficeHandler getInstnce() {

        if (mQuickOfficeHandler == null) {
            mQuickOfficeHandler = new QuickOfficeHandler();
        }

        return mQuickOfficeHandler;
    }

    // Inflates the prompt without a parent view, hence the InflateParams suppression, and wires
    // its two buttons. It runs before the popup is built, because showPopup wraps mLinearLayout.
    private void initBottomInFoLayout(final Context context) {
        mLinearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.office_load, null);
        mLinearLayout.findViewById(R.id.office_yes_load).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //如果正在下载和开启,就啥都不做
                if(!isLoading){
                    // Dismissing here fires the popup's dismiss listener, which cancels any
                    // previous mQuickOfficeTask before the new one is assigned below, so the
                    // download about to start is not the one cancelled.
                    if (mPopupWindow != null)
                        mPopupWindow.dismiss();

                    xh_pDialog = new ProgressDialog(context);
                    xh_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    xh_pDialog.setTitle(context.getResources().getString(R.string.book_office_downloading));
                    xh_pDialog.setIndeterminate(false);
                    xh_pDialog.setProgress(100);
                    xh_pDialog.setCancelable(false);
                    xh_pDialog.show();

                    mQuickOfficeTask = new QuickOfficeTask(context);
                    // From API 11, AsyncTask.execute runs tasks one after another on a single
                    // thread, so the thread pool executor is requested explicitly there.
                    if (Utils.getAndroidSDKVersion() >= 11) {
                        mQuickOfficeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        mQuickOfficeTask.execute();
                    }
                }
            }
        });

        mLinearLayout.findViewById(R.id.office_cancle_load).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mPopupWindow != null)
                    mPopupWindow.dismiss();
            }
        });

        mLinearLayout.setOnKeyListener(this);
    }

    // Downloads the APK in the background, reports byte progress to xh_pDialog and, on success,
    // renames and installs it. The result is Boolean true on completion, Boolean false if no
    // stream came back, or an Error carrying the exception message.
    public class QuickOfficeTask extends AsyncTask<Object, Object, Object> {

        private boolean isSuccess = false;
        private Context context;

        public QuickOfficeTask(Context context) {

            this.context = context;
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                // The .temp suffix keeps a partial download from ever having the final name; the
                // rename happens only in onPostExecute after success.
                File file = new File(CacheHandler.getInstance().getCacheDir(context), "Polaris_Office.apk" + ".temp");
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream outputStream = new FileOutputStream(file);
                HttpURLConnection connection = AppUtil.openConnection("https://files.example/int/Polaris_Office.apk");
                connection.setConnectTimeout(30000);
                connection.setRequestProperty("User Agent", "HTC ONE/1.0 (Android;4.3;1080x1920;s;46000;wifi)");
                InputStream inputStream = connection.getInputStream();
                if (inputStream != null) {
                    final int mEndPosition = connection.getContentLength();
                    int readLength = 0;
                    int startPosition = 0;
                    byte[] buffer = new byte[2048];
                    // Reads in chunks of up to 2048 bytes; startPosition is the running total of
                    // bytes written.
                    while ((readLength = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, readLength);
                        startPosition += readLength;
                        // Copied into a final local so each posted Runnable captures the total for
                        // its own iteration.
                        final int finalStartPosition = startPosition;
                        if (mLinearLayout != null) {
                            // Progress is posted to the layout's UI-thread queue because the
                            // dialog must be updated on the main thread; onProgressUpdate is
                            // called directly here, not through publishProgress.
                            mLinearLayout.post(new Runnable() {
                                public void run() {
                                    onProgressUpdate(finalStartPosition, mEndPosition);
                                }
                            });

                        }
                    }
                    outputStream.close();
                    inputStream.close();
                    connection.disconnect();
                    // 设置文件下载完成
                    isSuccess = true;
                }
            } catch (Exception e) {
                return new Error(e.getMessage());
            }
            return isSuccess == true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // 设置文件下载取消
            isSuccess = false;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (mPopupWindow != null)
                mPopupWindow.dismiss();

            if (xh_pDialog != null)
                xh_pDialog.dismiss();

            // Error results are only shown as a toast. isSuccess stays false for them because the
            // catch returns before it is set.
            if (result instanceof Error) {
                Toast.makeText(context, ((Error)result).getMessage(), Toast.LENGTH_SHORT).show();
            }
            if (isSuccess) {
                File file = new File(CacheHandler.getInstance().getCacheDir(context), "Polaris_Office.apk" + ".temp");
                file.renameTo(new File(CacheHandler.getInstance().getCacheDir(context), "Polaris_Office.apk"));
                CacheHandler.getInstance().installApp(context);
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);

            xh_pDialog.setMax((Integer)values[1]);
            xh_pDialog.setProgress((Integer)values[0]);
        }
    }

    /**
     * 支持的文件资源
     * 
     * @param fileUrl
     */
    private void supportRes(Context context, View v, String fileUrl) {
        // Routes by URL form: http or https opens WebViewActivity when online, local .htm or .html
        // opens as a file URL, and anything else goes to openResource. It uses mContext, not the
        // context parameter, so openQuickOffice must have set it first. Any exception is
        // swallowed.
        try {

            // 点击列表，加载资源；
            if (fileUrl.startsWith("http://") || fileUrl.startsWith("https://")) {

                if (Utils.isInternetAvaiable(mContext)) {
              	
                    HashMap<String, Object> extraParams = new HashMap<String, Object>();                
                    // The parameter map is empty, so only what addParamsToURL adds by itself is
                    // appended.
                    String url=DataLoader.getInstance().addParamsToURL(fileUrl, extraParams);
                    
					Intent intent = new Intent((Activity) mContext, WebViewActivity.class);
					intent.putExtra("url", url);
					((Activity) mContext).startActivity(intent);
				} else {
					Defines.showMsgDialog(mContext,R.string.internet_avaiable_false);
				}
                
            } else if (fileUrl.toLowerCase().endsWith(".htm") || fileUrl.toLowerCase().endsWith(".html")) {
                // 本地文件
                fileUrl = "file:///" + fileUrl;

                Intent intent = new Intent((Activity) mContext, WebViewActivity.class);
                intent.putExtra("url", fileUrl);
                intent.putExtra("title",fileUrl.substring(fileUrl.lastIndexOf("/") + 1));
                ((Activity) mContext).startActivity(intent);
            } else {
                openResource(mContext, fileUrl);
            }
        } catch (Exception e) {

        }
    }

    // Saves context in mContext for the later open calls. When ebooktype or filetype is null, the
    // type check is skipped and the resource is opened directly.
    public void openQuickOffice(Context context, View v, String fileUrl, String ebooktype, String filetype) {
        // true here means the resource is not supported
        boolean isSupport = true;

        LogUtil.e(TAG, "openQuickOffice ==" + fileUrl, ISLOG);
        mContext = context;

        if (ebooktype == null || filetype == null) {
            supportRes(context, v, fileUrl);
            return;
        }

        // Not-supported cases, all compared case-insensitively: an ebooktype outside this list,
        // mp3 with a filetype other than mp3, avi with one other than mp4, WS with filetype WS,
        // and oth with one other than apk. For example, avi with mp4, oth with apk, or pdf with
        // any filetype is opened.
        if (!ebooktype.equalsIgnoreCase("mp3") && !ebooktype.equalsIgnoreCase("avi") && !ebooktype.equalsIgnoreCase("img") &&
            !ebooktype.equalsIgnoreCase("WS")  && !ebooktype.equalsIgnoreCase("xls") && !ebooktype.equalsIgnoreCase("ppt") &&
            !ebooktype.equalsIgnoreCase("pdf") && !ebooktype.equalsIgnoreCase("zip") && !ebooktype.equalsIgnoreCase("txt") &&
            !ebooktype.equalsIgnoreCase("web") && !ebooktype.equalsIgnoreCase("oth") && !ebooktype.equalsIgnoreCase("gif") &&
            !ebooktype.equalsIgnoreCase("jpg") && !ebooktype.equalsIgnoreCase("jpeg") && !ebooktype.equalsIgnoreCase("png") &&
            !ebooktype.equalsIgnoreCase("doc") && !ebooktype.equalsIgnoreCase("xlsx") && !ebooktype.equalsIgnoreCase("ppts") && !ebooktype.equalsIgnoreCase("pptx")) {
            isSupport = true;
        } else if (ebooktype.equalsIgnoreCase("mp3") && !filetype.equalsIgnoreCase("mp3")) {
            isSupport = true;
        } else if (ebooktype.equalsIgnoreCase("avi") && !filetype.equalsIgnoreCase("mp4")) {
            isSupport = true;
        } else if (ebooktype.equalsIgnoreCase("WS") && filetype.equalsIgnoreCase("WS")) {
            isSupport = true;
        } else if (ebooktype.equalsIgnoreCase("oth") && !filetype.equalsIgnoreCase("apk")) {
            isSupport = true;
        } else {
            isSupport = false;
        }

        if (isSupport) {
        	Defines.showMsgDialog(mContext,R.string.tabhost_resouresnull_outline_nosupport);
        } else {
            supportRes(context, v, fileUrl);
        }
    }
    
    // Office formats and zip go to AppUtil.startResoursByType, local mp3 to WebViewActivity, local
    // pdf to AppUtil, and everything else, including remote mp3 and pdf, to FullScreenBrowser. The
    // mp3 and browser branches use mContext, so a direct caller needs an earlier openQuickOffice
    // call.
    public void openResource(Context context,String fileUrl){
    	Log.e("QuickOfficeHandler", "url --" + fileUrl);
    	 LogUtil.e(TAG, "openQuickOffice =openResource=" + fileUrl, ISLOG);
    	 // These checks lower-case the URL, but the mp3 and pdf checks below are case-sensitive,
    	 // so a local file ending in .PDF reaches FullScreenBrowser.
    	 if (fileUrl.toLowerCase().endsWith(".doc") ||
                 fileUrl.toLowerCase().endsWith(".docx") ||
                 fileUrl.toLowerCase().endsWith(".xls") ||
                 fileUrl.toLowerCase().endsWith(".xlsx") ||
                 fileUrl.toLowerCase().endsWith(".ppt") ||
                 fileUrl.toLowerCase().endsWith(".pptx") ||
                 fileUrl.toLowerCase().endsWith(".zip"))
         {
             AppUtil.startResoursByType((Activity)context, fileUrl, true);
         }
         else if (!fileUrl.startsWith("http") && fileUrl.endsWith(".mp3"))
         {
             Intent intent = new Intent((Activity) mContext, WebViewActivity.class);
             intent.putExtra("url", fileUrl);
             // The title is the last path segment; a name with no slash gets no title extra.
             if(fileUrl.contains("/"))
             {
                 intent.putExtra("title", fileUrl.substring(fileUrl.lastIndexOf("/")+1));
             }
             ((Activity) mContext).startActivity(intent);
         }
         else if (!fileUrl.startsWith("http") && fileUrl.endsWith(".pdf"))
         {
             AppUtil.startResoursByType((Activity)context, fileUrl, true);

         }
         else
         {
             {
                 Intent intent = new Intent((Activity) mContext, FullScreenBrowser.class);
                 intent.putExtra("url", fileUrl);
                 if(fileUrl.contains("/"))
                 {
                     intent.putExtra("title", fileUrl.substring(fileUrl.lastIndexOf("/")+1));
                 }
                 ((Activity) mContext).startActivity(intent);
             }
         }
    }

    // Builds a fresh prompt layout on each call and shows it centred at 420 by 250 dp,
    // non-focusable and not closed by outside touches, so only its buttons or a finished download
    // dismiss it.
    public void showPopup(Context context, View view) {
        initBottomInFoLayout(context);

        mPopupWindow = new PopupWindow(mLinearLayout, Utils.dipToPixels(context, 420), Utils.dipToPixels(context, 250));
        mPopupWindow.setFocusable(false);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        mPopupWindow.update();
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Every dismissal, including the one in onPostExecute after a finished download,
                // cancels the current task; cancelling a finished task has no effect.
                if (mQuickOfficeTask != null)
                    mQuickOfficeTask.cancel(true);
            }
        });
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            event.getAction();
        }
        return false;
    }

}
