package com.lorrazo.hkep.base;

/**
 * Implemented by activities that host the overlay dialog. The type codes are listed on
 * showHkepDialog.
 */
public interface BaseInterface {

	/**
	 * 隐藏dialog
	 */
	void hideDialog();

	/**
	 * 显示dialog
	 * 
	 * @param showView
	 * @param type	6：logout，14当前在课堂连接，另外一个设备登录后，关闭课堂
	 */
	void showHkepDialog(int showView, int type);
}
