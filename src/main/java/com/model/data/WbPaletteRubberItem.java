package com.model.data;

/**
 * Starts at 0, and nothing here checks the 0~10 range.
 */
public class WbPaletteRubberItem {

	// 橡皮擦尺寸0~10, 5表示一般
	public int size = 0;
	
}
