/*
 * Restores old-version book data from a directory while a dialog shows the book being restored and
 * byte progress. startCopy shows the dialog and sums the file sizes to set the progress max. A
 * background thread then walks each subdirectory and matches its name to an ebook in the given map
 * to show title and cover. Each subdirectory is passed to ToolboxDBUtil.restoreData, whose
 * per-file callback adds to countSize and posts progress to the UI thread. When all entries are
 * done, the source directory is renamed on the UI thread, either to the user's cache directory or
 * with a ".ed" suffix if that directory exists, and the dialog closes.
 */
package com.lorrazo.hkep.home;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrarix.CacheHandler;
import com.priledor.CustomAlertDialog;
import com.priledor.RoundCornerProgressBar;
import com.model.ImageLoaderConfigs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.FileUtils;
import com.util.LogUtil;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.ToolboxDBUtil;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

// 复制旧版数据到当前用户目录，并在对话框中显示进度
public class CopyOldDataProViewUtil {

    /**
     * Host for the dialog and for runOnUiThread, through which the worker thread sends every view
     * update.
     */
    public Activity activity;

    public TextView tvName;
    public TextView tvFilesize;
    public TextView tvFileName;
    public RoundCornerProgressBar roundCornerProgressBar;
    public ImageView ivImg;
    public CustomAlertDialog customAlertDialog;

    public CopyOldDataProViewUtil(Activity context) {
        activity = context;
    }

    public void setProgress(long progress) {
        roundCornerProgressBar.setProgress(progress);
    }

    public void update(String name, String imgurl) {
        tvName.setText(name);
        ImageLoader.getInstance().displayImage(imgurl, ivImg, ImageLoaderConfigs.displayImageOptionsListBg);
    }

    /**
     * Builds and binds the dialog views once; later calls do nothing while customAlertDialog is
     * set, even after it has been cancelled.
     */
    public void showCustomDialog() {
        if (customAlertDialog == null) {
            customAlertDialog = new CustomAlertDialog(activity, R.layout.view_copy_old_data_progress);
            View contentview = customAlertDialog.mContentView;
            roundCornerProgressBar = (RoundCornerProgressBar) contentview.findViewById(R.id.view_progressbar);
            ivImg = (ImageView) contentview.findViewById(R.id.iv_img);
            tvName = (TextView) contentview.findViewById(R.id.tv_name);
            tvFilesize = (TextView) contentview.findViewById(R.id.tv_filesize);
            tvFileName = (TextView) contentview.findViewById(R.id.tv_file_name);
            if (!customAlertDialog.isShowing()) {
                customAlertDialog.showDialog();
            }
        }
    }

    /**
     * Cancels only a dialog that is still showing.
     */
    public void removeCustomDialog() {
        if (activity == null)
            return;

        if (customAlertDialog != null && customAlertDialog.isShowing()) {
            customAlertDialog.cancel();
        }
    }

    public String TAG = "CopyOldDataProViewUtil";
    public boolean ISLOG = true;
    /**
     * Total byte count of the source tree; it is the progress max and the denominator of the
     * "count / total" label.
     */
    public long fileSize;

    public void startCopy(final File file, final HashMap<String, JSONObject> ebookmap) {
        showCustomDialog();
        // The listener records each name's size in sizeMap and shows a running total; after the
        // call fileSize holds the returned value.
        fileSize = FileUtils.getFileSize(file, new FileUtils.FileSizeCountListener() {
            @Override
            public void countFileSize(String name, long filesize) {
                fileSize += filesize;
                LogUtil.e(TAG, "filesizse·---" + name + " ::" + fileSize, ISLOG);
                tvFilesize.setText(fileSize + "");
                sizeMap.put(name, filesize);
            }
        });
        roundCornerProgressBar.setMax(fileSize);

        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.e(TAG, "保留旧版数据·---" + HKEPEbookApp.getUserItem().memberCode, ISLOG);
                // listFiles returns null when the path is not a readable directory, in which case
                // nothing is restored but the rename step below still runs.
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        ToolboxDBUtil toolboxDBUtil = new ToolboxDBUtil(activity);
                        // Plain files at the top level are skipped; only subdirectories are
                        // restored.
                        if (files[i].isDirectory()) {

                            // 显示界面数据
                            String ebookcode = files[i].getName();
                            // The ebook code is the name before the first dot, e.g. "MATH01.bak"
                            // gives "MATH01".
                            if (ebookcode.contains(".")) {
                                ebookcode = ebookcode.substring(0, ebookcode.indexOf("."));
                            }
                            LogUtil.e(TAG, "ebookcode" + ebookcode, ISLOG);
                            final JSONObject ebook = ebookmap.get(ebookcode);
                            // A directory with no matching ebook is still restored; only the title
                            // and cover stay unchanged.
                            if (ebook != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        update(ebook.optString("ebookname") + "    " + ebook.optString("ebookmodulename"), ebook.optString("ebookcover2url"));
                                    }
                                });
                            }

                            File ebookzip = new File(file, files[i].getName());
                            LogUtil.e(TAG, "保留旧版数据·---" + ebookzip, ISLOG);
                            toolboxDBUtil.restoreData(ebookzip, new ToolboxDBUtil.DoFileListener() {
                                @Override
                                public void dofile(final File file) {
                                    // countSize is updated on the worker thread and read in the
                                    // posted runnable, so the label may show a slightly later
                                    // total than the file named.
                                    countSize += file.length();

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 显示界面进度
                                            tvFileName.setText(file.getName());
                                            tvFilesize.setText(countSize + " / " + fileSize);
                                            setProgress(countSize);
                                        }
                                    });

                                }
                            });


                        }
                    }
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // 修改文件夹目录
                        File newfile = new File(CacheHandler.getInstance().getCacheDir(activity) + "/user/" + HKEPEbookApp.getUserItem().memberCode + "/");
                        if (newfile.exists()) {
                            file.renameTo(new File(file + ".ed"));
                        } else {
                            file.renameTo(newfile);
                        }

                        removeCustomDialog();
                    }
                });
            }
        }).start();
    }

    /**
     * Running byte total across all restored files; startCopy does not reset it.
     */
    public long countSize = 0;
    public HashMap<String, Long> sizeMap = new HashMap<>();
}
