package com.model.data;

/**
 * This is a plain holder, and the ranges in the comments are not enforced here.
 */
public class WbPaletteBrushItem {
	// 0:1(實線), 1:2(虛線), 2:3(長方形), 3:4(圓形), 4:5(三角形), 5:6(箭頭),
	public int shape = 0;

	// 0~10
	public int color = 1;

	// 透明度, 0~255
	public int transparency = 0;

	// 畫筆尺寸0~10, 5表示一般
	public int size = 0;

	// 綜合result color
	public int resultColor = 1;

}
