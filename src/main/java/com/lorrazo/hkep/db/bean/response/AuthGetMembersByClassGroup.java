/*
 * Response with a static endpoint address and a MemberBean data field that hides the inherited
 * JsonElement one.
 */
package com.lorrazo.hkep.db.bean.response;

import com.lorrazo.hkep.db.bean.toBean.MemberBean;

public class AuthGetMembersByClassGroup extends BaseResponse {
  public static String url = "https://api.publisher.example/member/zh/auth/getmembersbyclassgroup";

  public MemberBean data;
}
