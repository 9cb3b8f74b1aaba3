/*
 * Response that holds the activity status as a string, compared as text rather than as a number.
 */
package com.lorrazo.hkep.db.bean.response;

/**
 * 获取活动状态; status "0" means the activity has ended.
 */
public class EbookGetActiviyStatus extends BaseResponse {
    public static String url = "https://api.publisher.example/member/zh/ebook/getactivitystatus";

    public String status;
}
