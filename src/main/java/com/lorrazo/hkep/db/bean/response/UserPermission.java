/*
 * Response whose data field is a list of PermissionItemBean entries, hiding the inherited
 * JsonElement, along with a static endpoint address.
 */
package com.lorrazo.hkep.db.bean.response;

import com.lorrazo.hkep.db.bean.toBean.PermissionItemBean;

import java.util.ArrayList;

public class UserPermission extends BaseResponse {

    public static String url = "https://api.publisher.example/member/zh/auth/user_permission";

    public ArrayList<PermissionItemBean> data;
}
