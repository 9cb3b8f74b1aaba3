/*
 * Response with a static endpoint address and an ebooklist of EBookBean entries, null until
 * filled.
 */
package com.lorrazo.hkep.db.bean.response;

import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import java.util.ArrayList;

public class EbookGetBooks extends BaseResponse {

  public static String url = "https://api.publisher.example/member/zh/ebook/getbooks";

  public ArrayList<EBookBean> ebooklist;

}
