/*
 * Shows a bottom popup grid of installed apps that can view a given file, then launches the chosen
 * one with that file. show() stores the PackageManager in pm, asks findApps for activities
 * matching the file's MIME type, builds the grid with initListView and displays it through
 * PopWindowUtil. Each cell's click goes to openApp, which targets that activity and hands the
 * intent to startResoursByType. The MIME type comes from getMIMEType, which maps the file
 * extension through getMap. findApps, initListView and openApp all rely on pm, so show must run
 * first on each instance.
 */
package com.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.hkep.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OpenOtherAppUtil {

    public String TAG = "OpenOtherAppUtil";
    /**
     * Set only in show(); it is null until then, so calling findApps or initListView directly on a
     * fresh instance throws a NullPointerException.
     */
    PackageManager pm;

    public void show(final Activity ac, final File file) {
        pm = ac.getPackageManager();
        // The inflated layout must contain ll_apps, which receives the grid rows.
        View view = LayoutInflater.from(ac).inflate(R.layout.open_ohter_app_view, null);
        List<ResolveInfo> infos = findApps(ac, file);
        LinearLayout ll_apps = (LinearLayout) view.findViewById(R.id.ll_apps);
        initListView(ll_apps, infos, ac, file);
        PopWindowUtil popWindowUtil = new PopWindowUtil(ac.getWindow().getDecorView(), view);
        popWindowUtil.show();
    }


    /**
     * 获取可以支持打开的app列表
     */
    public List<ResolveInfo> findApps(Activity ac, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(getMIMEType(file));
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        List<ResolveInfo> infos2 = new ArrayList<>();
        // Each entry is moved from the query result into infos2, so the returned list keeps the
        // query's order and the original list ends up empty.
        for (Iterator<ResolveInfo> it = infos.iterator(); it.hasNext(); ) {
            ResolveInfo info = it.next();
            Log.e("MainActivity", info.activityInfo.packageName);
            it.remove();
            infos2.add(info);
            if (info.activityInfo.packageName.equals("com.lorrazo.testshare")) {
                continue;
            }
        }
        return infos2;
    }

    /**
     * 添加显示
     */
    public void initListView(LinearLayout ll, List<ResolveInfo> infos, final Activity ac,
                             final File file) {
        LinearLayout itemll = null;
        // The loop runs one step past the app list so that the final cell is the extra "更多" item.
        // With 5 apps there are 6 cells, laid out as a row of 4 and a row of 2.
        for (int i = 0; i < infos.size() + 1; i++) {
            // Every fourth cell starts a new horizontal row; because i starts at 0, itemll is
            // always set before the first addView.
            if (i % 4 == 0) {
                itemll = new LinearLayout(ac);
                itemll.setOrientation(LinearLayout.HORIZONTAL);
                ll.addView(itemll);
            }
            Log.e(TAG, "infos --" + infos.size());
            View v = null;
            if (i == infos.size()) {
                // The trailing cell gets only a fixed icon and label, with no click listener.
                v = LayoutInflater.from(ac).inflate(R.layout.ll_item, null);
                ImageView iv_img = (ImageView) v.findViewById(R.id.iv_img);
                TextView tv_lable = (TextView) v.findViewById(R.id.tv_lable);
                iv_img.setBackgroundResource(R.drawable.hkep_ico);
                tv_lable.setText("更多");
            } else {
                final ResolveInfo rlinfo = infos.get(i);
                v = LayoutInflater.from(ac).inflate(R.layout.ll_item, null);
                ImageView iv_img = (ImageView) v.findViewById(R.id.iv_img);
                TextView tv_lable = (TextView) v.findViewById(R.id.tv_lable);
                iv_img.setImageDrawable(pm.getApplicationIcon(rlinfo.activityInfo.applicationInfo));
                tv_lable.setText((String) rlinfo.loadLabel(pm));
                // rlinfo is a separate final variable in each iteration, so each listener opens
                // the app of its own cell.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openApp(rlinfo, ac, file);
                    }
                });
                Log.e(TAG, "infos -loadLabel-" + (String) rlinfo.loadLabel(pm));
            }
            itemll.addView(v);
        }
    }

    /**
     * 打开app
     */
    public void openApp(ResolveInfo info, Activity ac, File file) {

        // The explicit component sends the launch straight to the picked activity instead of
        // through the system chooser; data and type are added later by startResoursByType.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName,
                info.activityInfo.name));
        startResoursByType(intent, ac, file, true);
    }

    /**
     * 使用第三方应用打开
     */
    public static void startResoursByType(Intent intent, Activity activity, File f, boolean isFrist) {
        try {
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= 24) {//7.0及以上时使用此方法
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", f);
            } else {
                uri = Uri.fromFile(f);
            }
            intent.setDataAndType(uri, getMIMEType(f));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The grant flags give the receiving app access to the content URI for this launch.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

    public static String getMap(String keys) {
        // The table is rebuilt on every call. Its keys are lower-case extensions, and the empty
        // key covers names that end in a dot.
        Map<String, String> szMap = new HashMap<String, String>();
        szMap.put("rar", "application/x-rar-compressed");
        szMap.put("jpg", "image/jpeg");
        szMap.put("zip", "application/zip");
        szMap.put("pdf", "application/pdf");
        szMap.put("doc", "application/msword");
        szMap.put("docx", "application/msword");
        szMap.put("xls", "application/vnd.ms-excel");
        szMap.put("xlsx", "application/vnd.ms-excel");
        szMap.put("ppt", "application/vnd.ms-powerpoint");
        szMap.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        szMap.put("wps", "application/msword");
        szMap.put("et", "application/vnd.ms-excel");
        szMap.put("html", "text/html");
        szMap.put("htm", "text/html");
        szMap.put("txt", "text/html");
        szMap.put("mp3", "audio/mpeg");
        szMap.put("mp4", "video/mp4");
        szMap.put("3gp", "video/3gpp");
        szMap.put("wav", "audio/x-wav");
        szMap.put("avi", "video/x-msvideo");
        szMap.put("flv", "flv-application/octet-stream");
        szMap.put("", "*/*");
        if (!szMap.containsKey(keys)) {      //使用一个默认值;
            return "*/*";
        }
        String value = szMap.get(keys.toLowerCase());
        return value;
    }

    /**
     * 获取类型
     */
    public static String getMIMEType(File file) {
        String name = file.getName();
        StringBuilder buffer = new StringBuilder();
        String keys = "*/*";
        int start = name.lastIndexOf(".");
        if (start < 0) {
            return keys;
        } else {
            start++;
            for (int i = start; i < name.length(); i++) {
                buffer.append(name.charAt(i));
            }
            String end = buffer.toString().toLowerCase();
            keys = getMap(end);
            return keys;
        }
    }

}
