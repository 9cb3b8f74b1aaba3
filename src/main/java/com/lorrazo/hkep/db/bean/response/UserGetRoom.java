/*
 * Response with a static endpoint address plus two static nested types. ResData wraps an RData
 * under data, and RData holds a roomid and a readyRoomIds list of strings.
 */
package com.lorrazo.hkep.db.bean.response;

import java.util.List;

/**
 * 获取课室状态
 *  /user/getroom
 */
public class UserGetRoom  extends  BaseResponse{

    public static  String url = "https://reader.publisher.example/fc/mobile/filpclassroom/user/getroom";


    public static class ResData{
        public RData data;
    }

    public static class RData{
        public String roomid;
        public List<String> readyRoomIds;
    }

}
