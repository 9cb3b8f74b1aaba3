/*
 * Formats the current time as a dash-separated string and parses timestamp text into epoch
 * milliseconds. The parse pattern is chosen by the text: if it contains a T, an ISO-style pattern
 * with a zone offset is used; otherwise a space-separated date and time pattern is used.
 */
package com.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

    private static final String TAG = "TimeUtils";
    private static final boolean ISLOG = false;

    /**
     * 获得当前年月日时分秒
     */
    public static String getFormatDateTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date curDate = new Date();
        return formatter.format(curDate);
    }
    public static long dateToStamp(String time) {
        LogUtil.e(TAG, "dateToStamp  --" + time, ISLOG);
        String sdf;
        if (time.contains("T"))
           sdf =  "yyyy-MM-dd'T'HH:mm:ssX";
        else
            sdf =  "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat simpleDateFormat;
        try {
            // If building the formatter throws, the T pattern without the zone letter is used
            // instead.
            simpleDateFormat = new SimpleDateFormat(sdf);
        } catch (Exception e) {
            e.printStackTrace();
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        }
        // Stays 0 when parsing fails, so unparseable text yields 0 rather than an exception.
        long ts = 0;
        try {
            Date date = simpleDateFormat.parse(time);
            ts = date.getTime();
            LogUtil.e(TAG, "ts  --" + ts, ISLOG);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ts;
    }
}
