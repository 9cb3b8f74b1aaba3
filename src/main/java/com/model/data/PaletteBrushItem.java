package com.model.data;

import java.io.Serializable;

/**
 * 表示小畫面"畫筆"小工具
 * 
 */
public class PaletteBrushItem implements Serializable {

}
