/*
 * Holds shared constants: video-type codes 0 to 3 and a public height value, MinusHeight.
 */
package com.lorrazo.hkep.filpclassroom;

public class DefindsHandler {
	
	public static final int MinusHeight = 80;
	
	
	/**
	 * 类型：默认
	 */
	final static int VideoDefaule = 0;
	/**
	 * 类型：我的草稿
	 */
	final static int VideoMyDrafts = 1;

	/**
	 * 类型：已完成
	 */
	public final static int VideoMyFinish = 2;

	/**
	 * 类型：分享
	 */
	public final static int VideoShare = 3;
}
