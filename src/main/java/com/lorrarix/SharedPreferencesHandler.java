/*
 * Stores app-wide and per-user settings in Android SharedPreferences through static save/get
 * pairs, and every setter writes synchronously with commit(). Two files are used. One is the
 * shared file named HKEP_APP, which holds the last user, the server URL, network state, home
 * filters, the book list and change flags. The other is a per-user file whose name getUSER_INFO
 * builds from the current user's memberCode, or the shared file when no user is set. Per-user
 * calls therefore act on whichever user is current at call time. onHomepageRemove resets reading
 * state, the current book, home filters and the student list on logout.
 */
package com.lorrarix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.model.data.PaletteRubberItem;
import com.model.data.UserItem;
import com.model.data.toolbox.ToolboxItem;
import com.util.AppUtil;
import com.util.Utils;
import com.lorrazo.hkep.HKEPEbookApp;

import org.json.JSONArray;

public class SharedPreferencesHandler {


	/**
	 * Name of the shared preferences file for values that do not depend on the user, and also the
	 * prefix of every per-user file name.
	 */
	static final String HKEP_APP = "HKEP_APP";

	/**
	 * 用戶信息
	 * */

	public static String getUSER_INFO(Context context){
		// The user comes from application-wide state, so the chosen file follows that user as soon
		// as it changes; calls made before login, or after the user is cleared, read and write the
		// shared file instead.
		UserItem userItem = HKEPEbookApp.getUserItem();
		if(userItem==null){
			return HKEP_APP;
		}
		// Example: a memberCode of "S123" gives the file name "HKEP_APPS123", so each member gets
		// a separate file and their values never mix.
		String user_info_prefix = HKEP_APP+ userItem.memberCode; //HKEP_APP+membercode
		return user_info_prefix;
	}

	/**
	 * UserItem是否更改
	 */
	public static void setUserInfoIsChange(Context context, String key, boolean isChange) {
		// Change flags live in the shared file, so a flag set while one user is current is still
		// visible after switching users.
		SharedPreferences sp = context.getSharedPreferences(HKEP_APP, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("userInfoIsChange_"+key, isChange);
		editor.commit();

	}

	public static Boolean getUserInfoIsChange(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(HKEP_APP, Context.MODE_PRIVATE);
		// Defaults to false when no flag was ever written for this key.
		return sp.getBoolean("userInfoIsChange_"+key, false);
	}

	/**
	 * setLoginTime
	 */
	public static void setLoginTime(Context context, long loginDate) {
		// Login time is kept per user in the file chosen by getUSER_INFO.
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putLong("LoginTime", loginDate);
		editor.commit();

	}

	public static long getLoginTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		// 0 means no login time has been recorded for the current user.
		long prvLoginDate = sp.getLong("LoginTime", 0);
		return prvLoginDate;
	}

	/**
	 * 用戶登录成功信息
	 * */
	public static void saveAuthLoginResult(Context context, String result) {
		// The raw login response string is kept per user; callers parse it themselves.
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("loginResult", result);
		editor.commit();
	}

	public static String getAuthLoginResult(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		// Null when this user has no saved login result.
		String s = sp.getString("loginResult", null);
		return s;
	}

	/**
	 * 保存ss的地址
	 * */
	public static void saveSSUrl(Context context, String url) {
		// The URL is written to the shared file, so it is the same for all users.
		SharedPreferences sp = context.getSharedPreferences(HKEP_APP, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("ssurl", url);
		editor.commit();
	}

	public static String getSSUrl(Context context) {
		SharedPreferences sp = context.getSharedPreferences(HKEP_APP, Context.MODE_PRIVATE);
		String url = sp.getString("ssurl", null);
		return url;
	}

	/**
	 * 存储书签
	 */
	public static void setBookMark(Context context, String epasKey, String bookMark) {
		// Bookmarks go to the per-user file, under "BookMark_" plus the book key, so two users can
		// bookmark the same book differently.
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("BookMark_"+epasKey, bookMark);
		editor.commit();
		// After the bookmark is stored, the book's key is marked as changed in the shared file, so
		// getUserInfoIsChange(context, epasKey) returns true until something sets it back to
		// false.
		setUserInfoIsChange(context, epasKey, true);
	}

	/**
	 * 获取书签
	 */
	public static String getBookMark(Context context, String epasKey) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		String prvBookMark = sp.getString("BookMark_"+epasKey, null);
		return prvBookMark;
	}

	/**
	 * 用户信息的上传的最后修改日期
	 */
	public static void setUploadModifiedTime(Context context, String userModifiedTime) {
		// The time is kept as the caller's string, not parsed, and stored per user.
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("UploadModifiedTime", userModifiedTime);
		editor.commit();
	}

	public static String getUploadModifiedTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		// Defaults to the string "0", not null, so a user who has never uploaded still gets a
		// comparable value.
		String preModifiedTime = sp.getString("UploadModifiedTime", "0");
		return preModifiedTime;
	}

	/**
	 * 上次登录的帐户信息
	 */
	public static void saveUserLast(Context context, UserItem userItem) {
		// The last logged-in account is kept in the shared file, so it can be read before any user
		// is current.
		SharedPreferences sp = context.getSharedPreferences(HKEP_APP, Context.MODE_PRIVATE);
		if (userItem == null) {
			// A null user is replaced by an empty UserItem, so a JSON record is still written
			// rather than the save being skipped.
			userItem = new UserItem();
		}
		Editor editor = sp.edit();
		// The user is serialised to JSON with AppUtil and read back with AppUtil.toBean in
		// getUserLast.
		editor.putString("login_user", AppUtil.encodeToJson(userItem));
		editor.commit();
	}

	public static UserItem getUserLast(Context context) {
		SharedPreferences sp = context.getSharedPreferences(HKEP_APP, Context.MODE_PRIVATE);
		UserItem userItem = null;
		userItem = AppUtil.toBean(sp.getString("login_user", null), UserItem.class);
		// A stored record without a memberCode counts as no user, so callers get null both when
		// nothing was saved and when an empty record was saved.
		if (userItem == null || Utils.isTextEmpty(userItem.memberCode)) {
			return null;
		}
		return userItem;
	}


	/**
	 * 登录时获取的离线时间
	 */
	public static void saveOutLineTimeFromLogin(Context context, int outLineTime) {
		// The offline time received at login is stored per user as an int.
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("outlinefromlogin", outLineTime);
		editor.commit();
	}

	public static Integer getOutLineTimeFromLogin(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		// 0 when no offline time was stored for this user.
		int outLineTime = sp.getInt("outlinefromlogin", 0);
		return outLineTime;
	}


	/**
	 * 最后看的电子书
	 */
	public static void saveLastReadEBook(Context context, String bookJson) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// The key "lastebook_" has no suffix, so each user keeps exactly one last-read book, and
		// every save replaces the previous one.
		editor.putString("lastebook_", bookJson);
		editor.commit();
	}

	public static String getLastReadEBook(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		String bookJson = sp.getString("lastebook_", null);
		return bookJson;
	}


	/**
	 * 最后一次阅读的页数
	 */
	public static void setLastReadPage(Context context, String key, int page) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// The page is stored under "lastReadPage_" plus the caller's key in the per-user file, so
		// each book and user pair has its own page.
		editor.putInt("lastReadPage_"+key, page);
		editor.commit();
	}

	public static int getLastReadPage(Context context, String key) {
		// A null context returns page 0 instead of reaching getSharedPreferences.
		if (context == null) {
			return 0;
		}
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		int page = sp.getInt("lastReadPage_"+key, 0);
		return page;
	}


	/**
	 * 登出账户首页剩余操作
	 */
	public static void onHomepageRemove(Context context) {
		// 删除电子书相关缓存
		removeEBook(context);
		// removeEBook, removeEBookRefer and saveStudentList write through getUSER_INFO, so this
		// sequence must run while the departing user is still current; otherwise the resets would
		// land in the shared file and leave the user's own file untouched.
		removeEBookRefer(context);
		// 其他缓存
		removeSubjectTypeCache(context);
		// The student list is blanked with an empty string rather than removed, so getStudentList
		// returns "" afterwards, not its null default.
		saveStudentList(context, "");
	}

	public static void removeEBook(Context context) {
		// Resets the three reader flags to false, which matches the defaults their getters return
		// for a new user.
		saveIsDoublePage(context, false);
		saveIsTapeRecording(context, false);
		saveIsTapePlaying(context, false);
	}

	public static void removeEBookRefer(Context context) {
		// Writes an empty string, so getEBookReferObj then returns "" rather than null.
		saveEBookReferObj(context, "");
	}

	public static void removeSubjectTypeCache(Context context) {
		// "All" is also the default of both getters, so after the reset the home filters read the
		// same as on a fresh install; both live in the shared file.
		saveHomeSubjectCode(context, "All");
		saveHomeTypeCode(context, "All");
	}


	/**
	 * 最后的有网状态
	 */
	public static void saveNetStatue(Context context, String netStatue) {
		// The last known network status is shared across users.
		SharedPreferences sp = context.getSharedPreferences(HKEP_APP, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("netstatue", netStatue);
		editor.commit();
	}

	public static String getNetStatue(Context context) {
		SharedPreferences sp = context.getSharedPreferences(HKEP_APP, Context.MODE_PRIVATE);
		// Null until a status has been saved.
		String netStatue = sp.getString("netstatue", null);
		return netStatue;
	}



	/**
	 * 保存首页当前主题
	 */
	public static void saveHomeSubjectCode(Context context, String key) {
		// The home subject filter is stored in the shared file, not per user.
		SharedPreferences sp = context.getSharedPreferences(HKEP_APP, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("subject", key);
		editor.commit();
	}

	public static String getHomeSubjectCode(Context context) {
		SharedPreferences sp = context.getSharedPreferences(HKEP_APP, Context.MODE_PRIVATE);
		// "All" is returned when no subject has been chosen.
		String map = sp.getString("subject", "All");
		return map;
	}

	/**
	 * 保存首页当前版本
	 */
	public static void saveHomeTypeCode(Context context, String str) {
		SharedPreferences sp = context.getSharedPreferences(HKEP_APP, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("type", str);
		editor.commit();
	}

	public static String getHomeTypeCode(Context context) {
		SharedPreferences sp = context.getSharedPreferences(HKEP_APP, Context.MODE_PRIVATE);
		// "All" is returned when no type has been chosen, matching the value
		// removeSubjectTypeCache writes.
		String str = sp.getString("type", "All");
		return str;
	}

	/**
	 * 保存首页当前语言
	 */
	public static void saveHomeLanguage(Context context, int key) {
		SharedPreferences sp = context.getSharedPreferences(HKEP_APP, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("language", key);
		editor.commit();
	}

	public static int getHomeLanguage(Context context) {
		SharedPreferences sp = context.getSharedPreferences(HKEP_APP, Context.MODE_PRIVATE);
		// 0 is returned when no language has been chosen.
		int key = sp.getInt("language", 0);
		return key;
	}


	/**
	 * 书的双単页面状态
	 */
	public static void saveIsDoublePage(Context context, boolean isDoublePage) {
		// Page layout mode is stored per user; false is the default for single-page display.
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("isDoublePage", isDoublePage);
		editor.commit();
	}

	public static boolean getIsDoublePage(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		boolean isDoublePage = sp.getBoolean("isDoublePage", false);
		return isDoublePage;
	}

	/**
	 * 存录音状态
	 */
	public static void saveIsTapeRecording(Context context, boolean isTapeRecording) {
		// The recording flag is per user and is cleared on logout by removeEBook.
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("isTapeRecording", isTapeRecording);
		editor.commit();
	}

	public static boolean getIsTapeRecording(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		boolean res = sp.getBoolean("isTapeRecording", false);
		return res;
	}

	/**
	 * 存播放状态
	 */
	public static void saveIsTapePlaying(Context context, boolean isTapePlaying) {
		// The playing flag is per user and is cleared on logout by removeEBook.
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("isTapePlaying", isTapePlaying);
		editor.commit();
	}

	public static boolean getIsTapePlaying(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		return sp.getBoolean("isTapePlaying", false);
	}

	/**
	 * 保存阅读的历史记录
	 */
	public static void saveEpasHistory(Context context, String history) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// History is stored as raw JSON text; getEpasHistory parses it back into an array.
		editor.putString("history", history);
		editor.commit();
	}

	public static JSONArray getEpasHistory(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		String historyString = sp.getString("history", null);

		// A missing or empty string yields a new empty array without attempting to parse.
		if (historyString == null || historyString.length() == 0) {
			return new JSONArray();
		}

		JSONArray history = null;
		try {
			// Parse errors are caught and ignored, leaving history null; the next check then
			// replaces it with an empty array, so callers always get a non-null JSONArray.
			history = new JSONArray(historyString);
		} catch (Exception e) {
		}
		if (history == null) {
			history = new JSONArray();
		}
		return history;
	}

	/**
	 * epasKey
	 */
	public static void saveEpasKey(Context context, String epasKey) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// The key is stored under "epaskey_" plus itself, so getEpasKey returns the same string
		// once saved and null before, which lets callers test whether a book key was recorded for
		// this user.
		editor.putString("epaskey_"+epasKey, epasKey);
		editor.commit();
	}

	public static String getEpasKey(Context context, String epasKey) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		String pKey = sp.getString("epaskey_"+epasKey, null);
		return pKey;
	}

	/**
	 * 工具栏的视图状态
	 */
	public static void setToolboxState(Context context, int state,String key) {
		// Each toolbox setter writes one int under a fixed preference name in the per-user file;
		// getToolbox reads these names back.
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("state", state);
		editor.commit();
	}

	/**
	 * 工具栏笔刷透明度
	 */
	public static void setToolBoxBrushTransparency(Context context, int transparency,String key) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("brushTransparency", transparency);
		editor.commit();
	}

	/**
	 * 工具栏荧光笔透明度
	 */
	public static void setToolBoxHighlighterTransparency(Context context, int transparency,String key) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("highlighterTransparency", transparency);
		editor.commit();
	}

	/**
	 * 工具栏各种按钮的形状
	 */
	public static void setToolBoxShape(Context context, int shape,String key) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("shape", shape);
		editor.commit();
	}

	/**
	 * 工具栏笔刷的颜色
	 */
	public static void setToolBoxColorBrush(Context context, int shape,String key) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("colorBrush", shape);
		editor.commit();
	}

	/**
	 * 工具栏荧光笔的颜色
	 */
	public static void setToolBoxcolorHighlight(Context context, int shape,String key) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("colorHighlight", shape);
		editor.commit();
	}

	/**
	 * 工具栏笔刷的尺寸
	 */
	public static void setToolBoxSizeBrush(Context context, int shape,String key) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("sizeBrush", shape);
		editor.commit();
	}

	/**
	 * 工具栏荧光笔的尺寸
	 */
	public static void setToolBoxSizeHighlight(Context context, int shape,String key) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("sizeHighlight", shape);
		editor.commit();
	}

	/**
	 * 工具栏橡皮擦的尺寸
	 */
	public static void setToolBoxSizeRubber(Context context, int shape,String key) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("sizeRubber", shape);
		editor.commit();
	}

	/**
	 * 获取工具栏数据
	 */
	public static void getToolbox(Context context, ToolboxItem toolboxItem,String key) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		// Defaults apply when nothing has been saved: 2001 for state, 0 for shape and all sizes, 4
		// for both colours, and 100 for brush transparency.
		toolboxItem.state = sp.getInt("state", 2001);
		toolboxItem.shape = sp.getInt("shape", 0);
		toolboxItem.colorBrush = sp.getInt("colorBrush", 4);
		toolboxItem.colorHighlight = sp.getInt("colorHighlight", 4);
		toolboxItem.sizeBrush = sp.getInt("sizeBrush", 0);
		toolboxItem.sizeHighlight = sp.getInt("sizeHighlight", 0);
		toolboxItem.sizeRubber = sp.getInt("sizeRubber", 0);
		toolboxItem.brushTransparency = sp.getInt("brushTransparency", 100);
	}


	/**
	 * 橡皮擦尺寸
	 */
	public static void savePaletteRubber(Context context, PaletteRubberItem paletteRubberItem) {
		// The rubber size is stored per user under the name "size".
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		if (paletteRubberItem == null) {
			// A null item is replaced by a freshly constructed PaletteRubberItem, so the stored
			// size is whatever that constructor leaves in size.
			paletteRubberItem = new PaletteRubberItem();
		}
		Editor editor = sp.edit();
		editor.putInt("size", paletteRubberItem.size);
		editor.commit();
	}

	public static PaletteRubberItem getPaletteRubber(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		PaletteRubberItem paletteRubberItem = null;
		// Always returns a new, non-null item; its size is 0 when nothing was saved.
		paletteRubberItem = new PaletteRubberItem();
		paletteRubberItem.size = sp.getInt("size", 0);
		return paletteRubberItem;
	}


	/**
	 * 工具栏样式
	 */
	public static void saveToolboxStyle(Context context, int style) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("style", style);
		editor.commit();
	}

	public static int getToolboxStyle(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		// 2001 is the default here, the same value getToolbox uses for state.
		int toolbox_style = sp.getInt("style", 2001);
		return toolbox_style;
	}

	/**
	 * 保存书籍列表
	 */
	public static void saveBookList(Context context, String bookList) {
		// The book list goes to the shared file, so it is the same for every user.
		SharedPreferences sp = context.getSharedPreferences(HKEP_APP, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("booklist", bookList);
		editor.commit();
	}

	public static String getEBookList(Context context) {
		SharedPreferences sp = context.getSharedPreferences(HKEP_APP, Context.MODE_PRIVATE);
		// Defaults to an empty string rather than null, unlike most string getters in this class.
		String userJson = sp.getString("booklist", "");
		return userJson;
	}


	/**
	 * 保存当前书
	 */
	public static void saveEBookReferObj(Context context, String eBookRefer) {
		// The current book reference is per user and is reset to "" on logout by removeEBookRefer.
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("ebookRefer", eBookRefer);
		editor.commit();
	}

	public static String getEBookReferObj(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		String bookRefer = sp.getString("ebookRefer", null);
		return bookRefer;
	}



	/**
	 * 保存当前书的packList
	 */
	public static void saveEBookPackList(Context context, String packList) {
		// The pack list of the current book is stored per user as the caller's string.
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("ebookPackList", packList);
		editor.commit();
	}

	public static String getEBookPackList(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		String list = sp.getString("ebookPackList", null);
		return list;
	}


	/**当前房间里面所有的学生列表*/
	public static String getCurrRoomStudentIds(Context context,String key){
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		// Null when no room student IDs have been saved for this user.
		return sp.getString("RoomStudentIds", null);
	}

	public static void saveCurrRoomStudentIds(Context context, String ids){
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("RoomStudentIds", ids);
		editor.commit();
	}

	/**当前房间*/
	public static String getCurrRoom(Context context){
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		// Defaults to an empty string when no room has been saved.
		return sp.getString("roomId", "");
	}

	/**保存当前房间*/
	public static void saveCurrRoom(Context context, String room){
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("roomId", room);
		editor.commit();
	}
	
	/**班级列表*/
	public static void saveClassList(Context context,String classlist){
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("classList", classlist);
		editor.commit();
	}
	
	public static String getClassList(Context context){
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		// Class, group, student and teacher lists are each stored per user as strings and default
		// to null.
		String classList = sp.getString("classList", null);
		return classList;
	}
	

	/**组*/
	public static void saveGroupList(Context context, String grouplist){
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("groupList", grouplist);
		editor.commit();
	}
	
	public static String getGroupList(Context context){
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		String classList = sp.getString("groupList", null);
		return classList;
	}


	/**学生列表*/
	public static void saveStudentList(Context context, String studentlist){
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("studentList", studentlist);
		editor.commit();
	}
	
	public static String getStudentList(Context context){
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		String classList = sp.getString("studentList", null);
		return classList;
	}

	/**老师列表*/
	public static void saveTeacherList(Context context, String teacherList){
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("teacherlist", teacherList);
		editor.commit();
	}
	
	public static String getTeacherList(Context context){
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		String classList = sp.getString("teacherlist", null);
		return classList;
	}
	
	

	/**
	 * 存下载文件的url的Etag值
	 */
	public static void saveUrlEtag(Context context, String url, String eTag) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// ETags are stored per user under "url_" plus the full URL, so the same URL fetched by
		// different users keeps separate values.
		editor.putString("url_"+url, eTag);
		editor.commit();
	}

	public static String getUrlEtag(Context context, String url) {
		SharedPreferences sp = context.getSharedPreferences(getUSER_INFO(context), Context.MODE_PRIVATE);
		String preETagString = sp.getString("url_"+url, null);
		// An empty stored ETag is reported as null, so callers only need to test for null.
		if (Utils.isTextEmpty(preETagString)) {
			return null;
		}
		return preETagString;
	}

}
