/*
 * Runs a runtime-permission request for one Activity through the supplied PermissionInterface.
 * requestPermissions asks only for permissions not yet granted. requestPermissionsResult must be
 * fed from the Activity's result callback, and turns the grant results into the success or fail
 * callback.
 */
package com.lorrazo.hkep.permisson;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

public class PermissionHelper {
    private Activity mActivity;
    private PermissionInterface mPermissionInterface;

    public PermissionHelper(@NonNull Activity mActivity, @NonNull PermissionInterface mPermissionInterface) {
        this.mActivity = mActivity;
        this.mPermissionInterface = mPermissionInterface;
    }

    public void requestPermissions() {
        String[] deniedPermissions = PermissionUtil.getDeniedPermissions(mActivity, mPermissionInterface.getPermissions());
        // A null array counts as success too; it comes back below API 23 or when nothing is
        // missing.
        if (deniedPermissions != null && deniedPermissions.length > 0) {
            PermissionUtil.requestPermissions(mActivity, deniedPermissions, mPermissionInterface.getPermissionsRequestCode());
        } else {
            mPermissionInterface.requestPermissionsSuccess();
        }
    }

    /**
     * Returns false for any other request code so the caller can pass the result on. An empty
     * grantResults leaves pass true and reports success.
     */
    public boolean requestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean pass = true;
        if (requestCode == mPermissionInterface.getPermissionsRequestCode()) {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    pass = false;
                    break;
                }
            }
            if (pass) {
                mPermissionInterface.requestPermissionsSuccess();
            } else {
                mPermissionInterface.requestPermissionsFail();
            }
            return true;
        }
        return false;
    }
}
