/*
 * Response type that adds only a static endpoint address to the inherited error and data fields.
 */
package com.lorrazo.hkep.db.bean.response;

/**
 * 设置课室状态
 *  /user/setroom
 */
public class UserSetRoom  extends  BaseResponse{

    public static  String url = "https://reader.publisher.example/fc/mobile/filpclassroom/user/setroom";
}
