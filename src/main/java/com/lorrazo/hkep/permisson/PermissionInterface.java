/*
 * Callbacks that supply the permission list and request code and receive the outcome.
 */
package com.lorrazo.hkep.permisson;

public interface PermissionInterface {
    String[] getPermissions();
    int getPermissionsRequestCode();
    void requestPermissionsSuccess();
    void requestPermissionsFail();
}
