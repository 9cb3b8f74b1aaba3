package com.lorrazo.hkep.db.bean.toBean;

/**
 * One element of UserPermission.data (auth/user_permission). Its keys are read by position
 * through DataLoader's rights list, not through this bean.
 */
public class PermissionItemBean {
}
