package com.model.data;

import java.io.Serializable;

/**
 * 表示小畫面"螢光筆"小工具
 * 
 */
public class PaletteHighlighterItem implements Serializable {

}
