package com.lorrazo.hkep.db.bean.response;

public class AuthLogout extends BaseResponse {

    /**
     * Endpoint for logout; it adds no fields beyond BaseResponse.
     */
    public static String url = "https://api.publisher.example/member/zh/auth/logout";

}
