/*
 * Response with a static endpoint address and a list of GroupBean entries under groups, which
 * stays null until filled.
 */
package com.lorrazo.hkep.db.bean.response;

import com.lorrazo.hkep.db.bean.toBean.GroupBean;

import java.util.ArrayList;

public class AuthGetGroupsByMember extends BaseResponse {

    public static String url = "https://api.publisher.example/member/zh/auth/getgroupsbymember";
    public ArrayList<GroupBean> groups;
}
