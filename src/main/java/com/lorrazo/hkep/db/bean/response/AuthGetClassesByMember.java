/*
 * Response with a static endpoint address and a ClassesBean data field that hides the inherited
 * JsonElement one.
 */
package com.lorrazo.hkep.db.bean.response;

import com.lorrazo.hkep.db.bean.toBean.ClassesBean;

public class AuthGetClassesByMember extends BaseResponse {
  public static String url = "https://api.publisher.example/member/zh/auth/getclassesbymember";

  public ClassesBean data;
}
