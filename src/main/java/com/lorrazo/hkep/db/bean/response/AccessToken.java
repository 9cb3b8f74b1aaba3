/*
 * Response type of the token request. StartupActivity turns its data into a Token and keeps the
 * access_token.
 */
package com.lorrazo.hkep.db.bean.response;

/**
 * Auth服务获取accesstoken
 */
public class AccessToken extends BaseResponse {

    /**
     * Token endpoint for both the password login (grant_type=password) and SSO (grant_type=mpms:sso).
     */
    public static String url = "https://api.publisher.example/member/zh/auth/accesstoken";

    /**
     * Only access_token is mapped, so any other fields in the token response are not read.
     */
    public static class Token {
        public String access_token;

        public String getAccess_token() {
            return access_token;
        }
    }
}
