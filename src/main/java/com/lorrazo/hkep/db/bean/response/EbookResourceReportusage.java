/*
 * Response for the usage count report; it adds only a static endpoint address to the inherited
 * fields.
 */
package com.lorrazo.hkep.db.bean.response;

/**
 * 使用次数提交接口 返回类
 */
public class EbookResourceReportusage extends BaseResponse {
    public static String url = "https://api.publisher.example/member/zh/ebook/resource/report_usage";
}
