/*
 * Static helpers for runtime permissions. Devices below API 23 are treated as having every
 * permission: checks return granted, requests do nothing and the denied list is null.
 */
package com.lorrazo.hkep.permisson;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

public class PermissionUtil {
    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { //6.0才用动态权限
            return true;
        }
        if (context.checkSelfPermission(permission)
                != PackageManager.PERMISSION_GRANTED) { //表示未授权
            return false;
        }
        return true;
    }


    public static void requestPermissions(Activity activity, String[] deniedPermissions, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // The grant outcome arrives later in the Activity's permission-result callback, tagged
        // with requestCode.
        activity.requestPermissions(deniedPermissions, requestCode);
    }


    /**
     * Returns only the entries not granted, in input order. When none are missing it returns null
     * rather than an empty array, so callers must check for null.
     */
    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        ArrayList<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        if (deniedPermissions.size() > 0) {
            String[] deniedPermissionArray = deniedPermissions.toArray(new String[deniedPermissions.size()]);
            return deniedPermissionArray;
        }
        return null;
    }
}
