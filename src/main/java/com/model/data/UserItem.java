/*
 * Serializable login profile for one member: account, member code, password, token, the
 * stay-logged-in flag and the counters that govern concurrent and offline login. The string fields
 * start empty except token, which starts null. Two query methods derive login decisions from the
 * counters, and the rest are plain accessors over the public fields.
 */
package com.model.data;

import java.io.Serializable;

public class UserItem implements Serializable {
	
	/**
	 * 登入帳號 tel/email
	 */
	public String userAccount = "";

	/**
	 * 會員代碼
	 */
	public String memberCode = "";

	/**
	 * 離線登入次數
	 */
	public int offline_login_count;
	
	/**
	 * 登入密碼
	 */
	public String userPassword = "";
	
	/**
	 * 是否重複登入
	 */
	public int concurrent_login;
	
	/**
	 * 離線取得可登入次數
	 */
	public int offline_login_quota;
	
	/**
	 * 是否停留登入
	 */
	public boolean isStayLoggedIn = false;
	
	/**
	 * 取得token 供檢查
	 */
	public String token;

	
	/**
	 *  是否為重複登入
	 */
	public boolean isRepeatLogin() {
		// Any positive value counts as a repeat login, not just 1.
		if (concurrent_login > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 是否可為離線登入
	 */
	public boolean isOffLineLogin() {
		// Each call uses up one offline login: the count is pre-incremented and then compared, so
		// the result is true while the new count is at most the quota. With quota 3 and count 2,
		// the call raises the count to 3 and returns true; the next call makes it 4 and returns
		// false. Calling it only to check has the same side effect.
		return ( ++offline_login_count > offline_login_quota ? false : true );
	}
	
	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getMemberCode() {
		return memberCode;
	}

	public void setMemberCode(String memberCode) {
		this.memberCode = memberCode;
	}
	
	public int getOffline_login_count() {
		return offline_login_count;
	}

	public void setOffline_login_count(int offline_login_count) {
		this.offline_login_count = offline_login_count;
	}

	public String getUserPassword() {
		return userPassword;
	}
	

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}
	
	public int getConcurrent_login() {
		return concurrent_login;
	}

	public void setConcurrent_login(int concurrent_login) {
		this.concurrent_login = concurrent_login;
	}

	public int getOffline_login_quota() {
		return offline_login_quota;
	}

	public void setOffline_login_quota(int offline_login_quota) {
		this.offline_login_quota = offline_login_quota;
	}
	

	/**
	 * 
	 * 取得是否停留登入
	 * @return 是否停留登入 boolean
	 */
	public boolean isStayLoggedIn() {
		return isStayLoggedIn;
	}
	
	public void setStayLoggedIn(boolean isStayLoggedIn) {
		this.isStayLoggedIn = isStayLoggedIn;
	}
	

	public String getToken() {
		return token;
	}


	public void setToken(String token) {
		this.token = token;
	}

}
