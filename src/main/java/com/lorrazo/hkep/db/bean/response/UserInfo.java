/*
 * Response whose data field is a UserInfoRespsonseBean, hiding the inherited JsonElement, along
 * with a static endpoint address.
 */
package com.lorrazo.hkep.db.bean.response;

import com.lorrazo.hkep.db.bean.toBean.UserInfoRespsonseBean;

/**
 * 获取用户信息
 */
public class UserInfo extends BaseResponse {
    public static String url = "https://api.publisher.example/member/zh/oa/userinfo";

    public UserInfoRespsonseBean data;
}
