/*
 * Whiteboard background colour, its transparency and the combined result colour.
 */
package com.model.data;

public class WbbgItem {
	
	// 0~11
	public int color = 2;

	// 透明度, 0~255
	public int transparency = 0;

	// 綜合result color
	public int resultColor = 2;

}
