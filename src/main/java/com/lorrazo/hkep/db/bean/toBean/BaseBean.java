/*
 * Plain holder for an error code, Chinese and English error messages and a message string. Every
 * field starts as an empty string, so the getters return "" rather than null until a caller stores
 * null.
 */
package com.lorrazo.hkep.db.bean.toBean;

public class BaseBean {

	public String errorcode = "";
	public String errormessagezh = "";
	public String errormessageen = "";
	public String msg = "";

	public String getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(String errorcode) {
		this.errorcode = errorcode;
	}

	public String getErrormessagezh() {
		return errormessagezh;
	}

	public void setErrormessagezh(String errormessagezh) {
		this.errormessagezh = errormessagezh;
	}

	public String getErrormessageen() {
		return errormessageen;
	}

	public void setErrormessageen(String errormessageen) {
		this.errormessageen = errormessageen;
	}
}
