/*
 * Turns taps on the home screen's information menus into actions. Most rows pick a Chinese or
 * English PDF address using Defines.isLanguageZh and pass it to a new ExtraPDFLoader. The account
 * and website rows check the network first and then open WebViewActivity with a url extra. Both
 * menu methods return 1 only for row 1, so the caller can handle that row itself, and -1
 * otherwise. A third method asks for confirmation and then clears book caches, deleting on a
 * worker thread or inline depending on the chosen scope.
 */
package com.lorrazo.hkep.home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.lorrarix.CacheHandler;
import com.model.Defines;
import com.model.ExtraPDFLoader;
import com.model.Loader;
import com.util.Utils;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.WebViewActivity;

import java.io.File;

/**
 * 主页面 里的信息点击使用
 */
public class IreaderInformationUtil {

    /**
     * Maps a row position of the first menu to its action. A new ExtraPDFLoader is built on each
     * call and given the activity before the switch, so any PDF row can start its download
     * straight away. The intent is set only by rows 6 and 7. Positions outside 0 to 7 match no
     * case and just return -1.
     */
    public static int setNotifyClick(Activity activity, int position){
        Intent intent = null;
        ExtraPDFLoader extraPDFLoader = new ExtraPDFLoader();
        extraPDFLoader.setApplicationContext(activity);
        switch (position){
            case 0: //" 關於iReader"
                if (Defines.isLanguageZh(activity)) {
                    extraPDFLoader.startDownloadExtraPdf("http://ireader1.publisher.example/rdoc/about_iReader_c.pdf");
                }else{
                    extraPDFLoader.startDownloadExtraPdf("http://ireader1.publisher.example/rdoc/about_iReader_e.pdf");
                }
                break;
            case 1:
                // Row 1 does nothing here; returning 1 is the only thing that lets the caller tell
                // it apart from the other rows, which all end at -1.
                return 1;
            case 2:    //" 使用教學\n"
                if (Defines.isLanguageZh(activity)) {
                    extraPDFLoader.startDownloadExtraPdf("http://ireader1.publisher.example/rdoc/userguide_c.pdf");
                }else{
                    extraPDFLoader.startDownloadExtraPdf("http://ireader1.publisher.example/rdoc/userguide_e.pdf");
                }
                break;
            case 3:  //" 聯絡我們\n"
                if (Defines.isLanguageZh(activity)) {
                    extraPDFLoader.startDownloadExtraPdf("http://ireader1.publisher.example/rdoc/contact_us_c.pdf");
                }else{
                    extraPDFLoader.startDownloadExtraPdf("http://ireader1.publisher.example/rdoc/contact_us_e.pdf");
                }
                break;
            case 4:    //版權聲明
                if (Defines.isLanguageZh(activity)) {
                    extraPDFLoader.startDownloadExtraPdf("http://ireader1.publisher.example/rdoc/copyright_c.pdf");
                }else{
                    extraPDFLoader.startDownloadExtraPdf("http://ireader1.publisher.example/rdoc/copyright_e.pdf");
                }
                break;
            case 5://" 常見問題\n"
                if (Defines.isLanguageZh(activity)) {
                    extraPDFLoader.startDownloadExtraPdf("http://ireader1.publisher.example/rdoc/faq_c.pdf");
                }else{
                    extraPDFLoader.startDownloadExtraPdf("http://ireader1.publisher.example/rdoc/faq_e.pdf");
                }
                break;

            case 6: //添加 pin
                // Web rows stop here with the no-internet dialog and return -1 before any intent
                // is built, so nothing is started while offline.
                if (!Utils.isInternetAvaiable(activity)) {
                    Defines.showMsgDialog(activity,R.string.internet_avaiable_false);
                    return -1;
                }
                intent = new Intent(activity, WebViewActivity.class);
                // The session token is appended as the access_token query parameter; with
                // HKEPEbookApp.token set to abc this gives .../add_pin?access_token=abc.
                intent.putExtra("url","https://member.publisher.example/web/profile/add_pin"+((Defines.isLanguageZh(activity)) ? "" : "")+"?access_token="+ HKEPEbookApp.token);
                break;
            case 7: //網站主頁
                if (!Utils.isInternetAvaiable(activity)) {
                    Defines.showMsgDialog(activity,R.string.internet_avaiable_false);
                    return -1;
                }
                intent = new Intent(activity, WebViewActivity.class);
                // The site takes tc or en as its lang parameter, so a Chinese locale yields
                // ...?target=home&lang=tc.
                String lang = Defines.isLanguageZh(activity) ? "tc" : "en";
                intent.putExtra("url","http://www.publisher.example/_v3/index.php?target=home&lang="+lang);
                break;
        }
        // Only rows 6 and 7 reach here with an intent; the PDF rows leave it null and skip
        // startActivity.
        if(intent!=null)
            activity.startActivity(intent);
        return -1;
    }


    public static int setNotifyLoginViewClick(Activity activity, int position){
        ExtraPDFLoader extraPDFLoader = new ExtraPDFLoader();
        extraPDFLoader.setApplicationContext(activity);
        switch (position){
            case 0: //" 關於iReader"
                if (Defines.isLanguageZh(activity)) {
                    extraPDFLoader.startDownloadExtraPdf("http://ireader1.publisher.example/rdoc/about_iReader_c.pdf");
                }else{
                    extraPDFLoader.startDownloadExtraPdf("http://ireader1.publisher.example/rdoc/about_iReader_e.pdf");
                }
                break;
            case 1:
                return 1;
            case 2:  //" 聯絡我們\n"
                if (Defines.isLanguageZh(activity)) {
                    extraPDFLoader.startDownloadExtraPdf("http://ireader1.publisher.example/rdoc/contact_us_c.pdf");
                }else{
                    extraPDFLoader.startDownloadExtraPdf("http://ireader1.publisher.example/rdoc/contact_us_e.pdf");
                }
                break;
            case 3:    //版權聲明
                if (Defines.isLanguageZh(activity)) {
                    extraPDFLoader.startDownloadExtraPdf("http://ireader1.publisher.example/rdoc/copyright_c.pdf");
                }else{
                    extraPDFLoader.startDownloadExtraPdf("http://ireader1.publisher.example/rdoc/copyright_e.pdf");
                }
                break;
            case 4:    //私隱政策
                if (Defines.isLanguageZh(activity)) {
                    extraPDFLoader.startDownloadExtraPdf("https://ireader.publisher.example/doc/privacypolicy.pdf");
                }else{
                    extraPDFLoader.startDownloadExtraPdf("https://ireader.publisher.example/doc/privacypolicy.pdf");
                }
                break;
            case 5://" 常見問題\n"
                if (Defines.isLanguageZh(activity)) {
                    extraPDFLoader.startDownloadExtraPdf("http://ireader1.publisher.example/rdoc/faq_c.pdf");
                }else{
                    extraPDFLoader.startDownloadExtraPdf("http://ireader1.publisher.example/rdoc/faq_e.pdf");
                }
                break;


            case 6: //網站主頁
                if (!Utils.isInternetAvaiable(activity)) {
                    Defines.showMsgDialog(activity,R.string.internet_avaiable_false);
                    return -1;
                }
                Intent intent = new Intent(activity, WebViewActivity.class);
                String lang = Defines.isLanguageZh(activity) ? "tc" : "en";
                intent.putExtra("url","http://www.publisher.example/_v3/index.php?target=home&lang="+lang);
                activity.startActivity(intent);

                break;
        }
        return -1;
    }


    /**
     * type chooses the scope: 0 for all caches, 1 for the internal cache and 2 for the SD cache.
     * It picks both the confirmation text and what the confirm listener deletes. Any other value
     * leaves the message id at 0, and its listener shows the progress bar but deletes nothing.
     */
    public static void showDeleteBookDirDialog(final int type, final Activity activity, final Runnable deleteCallback, final View progressBar){
        int deleteStrId = 0;
        switch (type){
            case 0:
                deleteStrId = R.string.ebook_delete_all;
                break;
            case 1:
                deleteStrId = R.string.ebook_delete_phone;
                break;
            case 2:
                deleteStrId = R.string.ebook_delete_sd;
                break;
        }
        Defines.showMsgDialogListener(activity, deleteStrId, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open loaders are closed before any files are removed, and the dialog is
                // dismissed before the progress bar appears.
                Loader.getInstance().closeAllLoader();
                Defines.dissmissCustomAlertDialog(activity);

                progressBar.setVisibility(View.VISIBLE);
                switch (type){
                    case 0:
                        //删除全部缓存
                        Loader.getInstance().closeAllLoader();
                        // The full wipe runs off the UI thread and removes only the BOOK subfolder
                        // of each cache root. deleteCallback is then posted back through
                        // runOnUiThread. This branch does not hide the progress bar itself.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                File internalCacheDir = CacheHandler.getInstance().getCacheDir(activity);
                                if(internalCacheDir.exists()){
                                    CacheHandler.getInstance().deleteDir(internalCacheDir.getAbsolutePath()+"/BOOK");
                                }
                                File sdCacheDir = CacheHandler.getInstance().getCacheDirSD(activity);
                                // getCacheDirSD can return null here, so it is checked before use.
                                if(sdCacheDir!=null && sdCacheDir.exists()){
                                    CacheHandler.getInstance().deleteDir(sdCacheDir.getAbsolutePath() + "/BOOK");
                                }
                                activity.runOnUiThread(deleteCallback);

                            }
                        }).start();
                        break;
                    case 1:
                        //删除手机缓存
                        File internalCacheDir = CacheHandler.getInstance().getCacheDir(activity);
                        // Unlike type 0, types 1 and 2 delete the whole cache directory rather
                        // than just BOOK, and they run on the UI thread. They hide the progress
                        // bar themselves and never run deleteCallback.
                        if(internalCacheDir.exists()){
                            CacheHandler.getInstance().deleteDir(internalCacheDir.getAbsolutePath());
                        }
                        progressBar.setVisibility(View.GONE);
                        break;
                    case 2:
                        //删除sd缓存
                        File sdCacheDir = CacheHandler.getInstance().getCacheDirSD(activity);
                        if(sdCacheDir!=null && sdCacheDir.exists()){
                            // The toast appears only when deleteDir reports success; a failed
                            // delete just hides the progress bar.
                            if(CacheHandler.getInstance().deleteDir(sdCacheDir.getAbsolutePath())){
                                Toast.makeText(activity,"删除成功",Toast.LENGTH_SHORT).show();
                            }
                        }
                        progressBar.setVisibility(View.GONE);
                        break;
                }
            }
        });
    }

}
