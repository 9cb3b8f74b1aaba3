/*
 * Response for the resource removal call; it adds only a static endpoint address to the inherited
 * fields.
 */
package com.lorrazo.hkep.db.bean.response;

/**
 * 删除资源接口 返回类
 */
public class EbookResourceRemove extends BaseResponse {

    public static String url = "https://api.publisher.example/member/zh/ebook/resource/remove";

}
