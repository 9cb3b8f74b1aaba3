/*
 * Response fields that describe one resource: its code, extension, name, URL, type and status.
 */
package com.priledor.sidebar;

import com.lorrazo.hkep.db.bean.response.BaseResponse;

public class ResBean extends BaseResponse {
    public String resourcecode;
    public String resourceext;
    public String resourcename;
    public String resourceurl;
    public String resourcetype;
    public boolean resourcestatus;
}
