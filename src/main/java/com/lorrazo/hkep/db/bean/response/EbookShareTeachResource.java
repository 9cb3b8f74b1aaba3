/*
 * Response for the resource share call; it adds only a static endpoint address to the inherited
 * fields.
 */
package com.lorrazo.hkep.db.bean.response;

/**
 * 分享资源接口 返回类
 */
public class EbookShareTeachResource extends BaseResponse {

    public static String url = "https://api.publisher.example/member/zh/ebook/resource/share";

}
