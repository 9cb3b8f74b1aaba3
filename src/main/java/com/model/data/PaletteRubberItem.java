/*
 * Mutable holder for one eraser size, which starts at zero.
 */
package com.model.data;

/**
 * 表示小畫面"橡皮擦"小工具
 * 
 */
public class PaletteRubberItem {
	public int size = 0;
}
