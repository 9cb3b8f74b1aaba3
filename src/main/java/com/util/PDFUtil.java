/*
 * Renders every page of a PDF to JPEG files in the background and reports progress and the result
 * through a listener. cachePDFImgBg opens the document with initMuPDFCore, records the book code
 * in the shared tasks list, and then, on the HKEPEbookApp.unzipPool executor, draws each page with
 * cacheImage and writes it with saveImage. Finally it releases the core and removes the code from
 * tasks. isCachePage lets other code see whether a book is still being cached.
 */
package com.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.artifex.mupdfdemo.MuPDFCore;
import com.model.LogControler;
import com.lorrazo.hkep.HKEPEbookApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PDFUtil {
    /**
     * Shared by all callers and touched from both the pool thread and the caller's thread. A code
     * is present from just before its background job is queued until that job finishes, whether or
     * not it succeeded.
     */
    public static ArrayList<String> tasks = new ArrayList<String>();

    public static MuPDFCore initMuPDFCore(final Context mContext, String filePath, String pwd) {
        MuPDFCore mCore = null;
        try {
            // If the constructor throws, mCore stays null and null is returned; null is also
            // returned when genConfig reports failure.
            mCore = new MuPDFCore(mContext, filePath, pwd);
            if (mCore.needsPassword()) {
                String pswd = "PDF_PASSWORD_PLACEHOLDER";
                mCore.authenticatePassword(pswd);
            }

            if (!mCore.genConfig(mContext)) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mCore;
    }


    public static void cachePDFImgBg(final String ebookcode, final Context mContext, final String cachePath, final String filePath, String pwd,
                                     final CacheImgListenner cacheImgListenner) throws OutOfMemoryError {
        final MuPDFCore mCore = initMuPDFCore(mContext, filePath, pwd);
        // A document that cannot be opened ends the call silently: no listener callback is made
        // and nothing is added to tasks.
        if (mCore == null) {
            return;
        }
        final int countPDFPages = mCore.countPDFPages();

        // 后台缓存
        tasks.add(ebookcode);
        HKEPEbookApp.unzipPool.execute(new Runnable() {
            @Override
            public void run() {
                boolean caccheSuc = true;
                // cachePath is joined by plain concatenation, so it must end with a path
                // separator. Page i is written to "<cachePath>code_cache_img/<i>.abt"; for
                // example, page 0 becomes ".../code_cache_img/0.abt".
                File cacheDir = new File(cachePath + "code_cache_img/");
                if (!cacheDir.exists()) {
                    caccheSuc = cacheDir.mkdirs();
                }
                if (caccheSuc) {
                    for (int i = 0; i < countPDFPages; i++) {
                        // Progress is reported before each page is drawn, so currPage runs from 0
                        // to pageCount-1; a 10-page book reports 0 through 9. These callbacks run
                        // on the pool thread, not the UI thread.
                        if (cacheImgListenner != null) {
                            cacheImgListenner.cacheImgProgress(i, countPDFPages);
                        }
                        String filename = cachePath + "code_cache_img/" + i + ".abt";
                        File imgFile = new File(filename);
                        // The first page that fails stops the loop. Pages already written stay on
                        // disk, and the listener then receives false.
                        if (cacheImage(mContext, mCore, i, imgFile) == false) {
                            caccheSuc = false;
                            break;
                        }
                    }
                } else {
                    Log.e("PDFUtil", "缓存路径不存在");
                }
                if (cacheImgListenner != null) {
                    Log.e("PDFUtil", "完成");
                    cacheImgListenner.CacheImgListen(caccheSuc);
                }
                // The core is destroyed only after the last page is drawn, since every cacheImage
                // call uses it.
                mCore.onDestroy();
                tasks.remove(ebookcode);
            }
        });

    }

    /**
     * <p>
     * Description:保存第index页图片
     * </p>
     */
    private static boolean cacheImage(Context mContext, MuPDFCore mCore, int index, File imgFile) {
        try {
            // The bitmap takes the core's page width and height, and the whole page is drawn into
            // it at offset 0,0. Any exception here or in saveImage deletes the partial file and
            // returns false.
            Bitmap bitmap = BitmapUtil.createBitmap(mCore.getWidth(), mCore.getHeight());
            mCore.drawPage(index, bitmap, mCore.getWidth(), mCore.getHeight(), 0, 0, mCore.getWidth(), mCore.getHeight());
            saveImage(mContext, imgFile, bitmap);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PDFUtil", "cacheImage 失败 =" + imgFile.getName());
            if (imgFile != null) {
                imgFile.delete();
            }
            return false;
        }
    }

    /**
     * Saves a bitmap that is already drawn. Failures are logged with code "107" and the file is
     * deleted, but no result is returned to the caller.
     */
    public static void cacheImage(Context mContext, Bitmap bitmap, MuPDFCore mCore, File imgFile) {
        try {
            saveImage(mContext, imgFile, bitmap);
        } catch (Exception e) {
            LogControler.getInstance().addLogMsg(mContext, "107", e.getMessage(), " unzip  saveImage fail");
            if (imgFile != null) {
                imgFile.delete();
            }
            e.printStackTrace();
        }
    }

    private static void saveImage(Context mContext, File imgFile, Bitmap bitmap) throws IOException, FileNotFoundException {
        boolean isSucc = true;
        // 创建文件
        if (!imgFile.exists()) {
            imgFile.createNewFile();
        }

        // The stream opens with append set to false, so an existing image for the page is
        // overwritten.
        FileOutputStream fos = new FileOutputStream(imgFile, false);
        // Writes JPEG at quality 100. If compress returns false, the file is logged with its size
        // and deleted, but no exception is thrown, so the private cacheImage still reports success
        // for that page.
        isSucc = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.flush();
        fos.close();

        if (!isSucc) {
            LogControler.getInstance().addLogMsg(mContext, "107", imgFile.toString() + "--大小--" + imgFile.length(), " unzip  saveImage fail");
            if (imgFile != null) {
                imgFile.delete();
            }
        }
    }


    /**
     * Both methods are called from the worker thread: cacheImgProgress once per page, and
     * CacheImgListen once at the end, with true only if every page was saved.
     */
    public interface CacheImgListenner {
        void cacheImgProgress(int currPage, int pageCount);

        void CacheImgListen(boolean isFinished);
    }

    public static boolean isCachePage(String ebookcode) {
        return tasks.contains(ebookcode);
    }

}
