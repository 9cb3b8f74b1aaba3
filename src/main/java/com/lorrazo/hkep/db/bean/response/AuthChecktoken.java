/*
 * Response type that adds only a static endpoint address to the inherited error and data fields.
 */
package com.lorrazo.hkep.db.bean.response;

public class AuthChecktoken extends BaseResponse {

    public static String url = "https://api.publisher.example/member/zh/auth/checktoken";

}
