/*
 * Response type that adds only a static endpoint address to the inherited error and data fields.
 */
package com.lorrazo.hkep.db.bean.response;

/**
 *  /user/setRoomOwner
 */
public class UserSetRoomOwner  extends  BaseResponse{

    public static  String url = "https://reader.publisher.example/fc/mobile/filpclassroom/user/setRoomOwner";
}
