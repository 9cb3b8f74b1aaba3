/*
 * Response with a static endpoint address and a networkstatus value kept as a raw JsonElement, so
 * callers check its JSON type before reading it.
 */
package com.lorrazo.hkep.db.bean.response;

import com.google.gson.JsonElement;

public class ProductGetNetworkStatus extends BaseResponse {
  public static String url = "https://api.publisher.example/member/zh/product/getnetworkstatus";

  public JsonElement networkstatus;

  public JsonElement getNetworkstatus() {
    return networkstatus;
  }

  public void setNetworkstatus(JsonElement networkstatus) {
    this.networkstatus = networkstatus;
  }
}
