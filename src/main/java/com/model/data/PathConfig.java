package com.model.data;

/**
 * 管理讀取路徑 <br>
 * config -- config.json <br>
 * resourcePath -- 課程內所有功能的呼叫，比對關係 resources.json <br>
 * doubleWinPath -- 目錄新、舊ID對照表 double.json <br>
 * catalogPath -- 目錄文章 catalog.json <br>
 * exercisePath -- 練習題庫 exercise.json <br>
 * pagenamesPath -- 背景圖名稱對應表 pagenames.json <br>
 * toolsPath -- 檔案列表 tools.json <br>
 * datPath -- dat <br>
 * 
 */
public class PathConfig {
	/**
	 * Every value is a bare name with no directory part, and the JSON names keep their extension.
	 */
	public final static String configPath = "config.json";

	public final static String resourcePath = "resources.json";

	public final static String doubleWinPath = "double.json";

	public final static String catalogPath = "catalog.json";

	public final static String exercisePath = "exercise.json";

	public final static String pagenamesPath = "pagenames.json";

	public final static String toolsPath = "tools.json";

	/**
	 * This is the only entry without a .json extension.
	 */
	public final static String datPath = "dat";
}
