/*
 * Response for the share request; it adds only a static endpoint address to the inherited fields.
 */
package com.lorrazo.hkep.db.bean.response;

/**
 * 分享 资源 申请
 */
public class EbookShareresource extends BaseResponse {


    public static String url = "https://api.publisher.example/member/zh/ebook/shareresource";



}
