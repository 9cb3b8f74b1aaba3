/*
 * Response type with a static endpoint address. SharedInfo describes one sharing record: member,
 * class, grade and subject names as NameZY objects, with start and end times, student number and
 * status as strings.
 */
package com.lorrazo.hkep.db.bean.response;

import com.lorrazo.hkep.db.bean.toBean.NameZY;

public class EbookGetResourcesShared extends BaseResponse {
    public static String url = "https://api.publisher.example/member/zh/ebook/getresourceshared";

    public class SharedInfo {
        public NameZY membername;
        public String starttime;
        public String endtime;
        public String studentno;
        public String resourcestatus;
        public NameZY classname;
        public NameZY gradename;
        public NameZY subjectname;

    }

}
