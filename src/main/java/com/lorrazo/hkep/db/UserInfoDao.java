/*
 * Gives UserInfoBean rows the shared BaseDao operations, with nothing added.
 */
package com.lorrazo.hkep.db;

import android.content.Context;

import com.lorrazo.hkep.db.bean.UserInfoBean;

public class UserInfoDao extends BaseDao<UserInfoBean>{
	public UserInfoDao(Context context){
		super(context);
	}
}
