/*
 * Holds app-wide integer codes for request results, member and share kinds, drawing tools and
 * palette buttons. Static helpers lazily build shared palette, size and tag lookup tables, build
 * on-disk ebook paths, read JSON or text files from a book directory, merge JSON arrays, and show
 * message dialogs. Each lazily built list or map is a public static field created on its getter's
 * first call and then returned as the same mutable object. The CustomAlertDialog helpers add each
 * dialog to customAlertDialogs before showing it and drop it again from its cancel and dismiss
 * callbacks, so dissmissCustomAlertDialog can close the dialogs of one context. The file readers
 * decode UTF-8, join lines with no separator and trim; all but getParserObjectToMap also strip a
 * leading byte order mark.
 */
package com.model;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.lorrarix.CacheHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.priledor.CustomAlertDialog;
import com.util.AppUtil;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;
import com.lorrazo.hkep.filpclassroom.FlipDeteleDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used only through its static members; the request, member and share codes together use ten
 * distinct values between 10001 and 10014, so no value in those groups is repeated.
 */
public class Defines {

    public static final int RequestCode_QRcode = 10001;// 扫一扫
    public static final int RequestCode_EpasRegister = 10002;// 打开epls登录
    public static final int RequestCode_Classroom = 10003;

    public static final String UPLOADINFO_FILE_BOOKMARK = "bookmark"; // 书签路径
    public static final String UPLOADINFO_FILE_LASTPAGE = "user.json"; // 上次看到路径
    public static final String CoverImage = "coverImage.jpg"; // 封面

   
    /**
     * getEbookDirs appends this suffix to a book code to name the book's directory; the check
     * there uses contains, not endsWith.
     */
    public static final String EbookSuffix = ".hkepbk";// 图书后缀
    /**
     * The Unicode byte order mark U+FEFF as a one-char string; removeUTF8BOM drops it when it
     * leads read text, since String.trim does not remove it and a JSON parser would otherwise meet
     * it before the opening bracket.
     */
    public static final String UTF8_BOM = "\uFEFF";

    /**
     * Compared against SharedPreferencesHandler.getHomeLanguage in isLanguageZh; any stored value
     * other than 0 counts as not Chinese.
     */
    public static final int LanguageZh = 0;// 中文
    public static final int LanguageEng = 1;// 英文
    
    public static final int TypeDraft = 0;//草稿箱file type Draft
    public static final int TypeUpLoad = 1;//草稿箱正在上传file type UpLoading
    public static final int TypeUpLoadFinish = 2;//草稿箱上传完成file type Upload Finish
    public static final int TypeDraftLink = 3;//下载家翻二课堂实时分享文件草稿箱
    
    public static final int MemberType_Students = 10013;// 学员
    public static final int MemberType_Teachers = 10014;// 老师

    public static final int ShareStudent_Class = 10011;// 分享教学组
    public static final int ShareStudent_Group = 10012;// 分享学生组

    public static final int RequestCode_FlipCreateShareMember = 10004;// 家翻分享账号
    public static final int RequestCode_FlipCreateAddEx = 10005;// 家翻分享书籍

    public static final int RequestCode_FlipShareAddEx = 10006;// 家翻分享书籍


    /**
     * PublishType values 0 to 4 reuse the numbers of the Type draft states above, so the two
     * groups must not be compared with each other.
     */
    public static final int PublishType_Save = 0;// 保存动作
    public static final int PublishType_Next_All = 1;// 后续动作
    public static final int PublishType_Next_Member = 2;// 后续动作
    public static final int PublishType_SaveLink = 3;// 后续动作 保存Link动作(来自订阅课堂草稿箱)
    public static final int PublishType_Cancel_SaveDraft = 4;

    /**
     * Default is 4, between the WbText and FlipNoteText values, so the mode codes are not numbered
     * in the order they are listed.
     */
    public static final int NvChange_Default = 4;// NoteView状态恢复到默认
    public static final int NvChange_Note = 0;// NoteView 改变模式为note
    public static final int NvChange_Tape = 1;// NoteView 改变模式为tape
    public static final int NvChange_Wb = 2;// NoteView 改变模式为Wb
    public static final int NvChange_WbText = 3;// NoteView 改变模式为WbTextEdit
    public static final int NvChange_FlipNoteText = 5;// NoteView 改变模式为编辑家翻文本框

    public static final int DefaultColorBrush = 1;// 默认的画笔颜色
    public static final int DefaultColorWbbg = 2;// 默认的背景颜色
    public static final int DefaultColorHighlighter = 4;// 默认的荧光笔颜色
    
    public static final int FlipClassroomBrush = 6;//家翻画笔尺寸
    

    /**
     * Button ids overlap across panels, e.g. WbBg and Flip_LeftpanelNoteText are both 2, so a
     * value only means something together with the panel that produced it.
     */
    public static final int WbBg = 2;// 切换背景按钮（左侧）
    public static final int WbPaletteBrush = 3;// 画笔按钮（右侧）
    public static final int WbPaletteRubber = 4;// 橡皮按钮（右侧）

    public static final int PaletteBrush = 0;// 画笔按钮（左边）
    public static final int PaletteHighlighter = 1;// Highlighter按钮（左边）
    public static final int PaletteRubber = 5;// 橡皮按钮（左边）

    public static final int Flip_LeftpanelCursor = 0;// 画笔按钮（左边,家翻）
    public static final int Flip_LeftpanelPenBrush = 1;// 画笔按钮（左边,家翻）
    public static final int Flip_LeftpanelNoteText = 2;// 输入文字按钮（左边,家翻）
    public static final int Flip_LeftpanelRubber = 3;// 橡皮按钮（左边,家翻）

    /**
     * Whiteboard states use 3001 to 3004 and toolbox states 2001 to 2006, with 0 as the none value
     * in both, so any non-zero value identifies its group.
     */
    public static final int WbType_Null = 0;// 默认状态
    public static final int WbType_Bg = 3001;// 背景选择状态
    public static final int WbType_Brush = 3002;// 画笔状态
    public static final int WbType_Text = 3003;// 输入文字状态
    public static final int WbType_Rubber = 3004;// 橡皮状态

    public static final int Toolbox_None = 0; // toolbox none
    public static final int Toolbox_Brush = 2001; // toolbox 画笔
    public static final int Toolbox_Highlighter = 2002; // toolbox 荧光
    public static final int Toolbox_Rubber = 2003; // toolbox 橡皮
    public static final int Toolbox_Note = 2004; // toolbox Note
    public static final int Toolbox_Mic = 2005; // toolbox 录音
    public static final int Toolbox_WhiteBoard = 2006; // toolbox 白板

    public static final int DefaultToolBoxStyle = Toolbox_Brush; // 默认选项

    /**
     * Registry of CustomAlertDialogs that are showing; the show helpers add to it, their cancel
     * and dismiss listeners remove from it, and dissmissCustomAlertDialog empties it.
     */
    public static ArrayList<CustomAlertDialog> customAlertDialogs = new ArrayList<>();

    /**
     * Cached on first use by getFlipPageBg and kept for the rest of the process, built from the
     * resources of whichever context made that first call.
     */
    public static TypedArray mFlipPageBgRes;

    /**
     * Returns the drawable at index in the flip classroom background array, or null when that slot
     * holds none or when any Exception or OutOfMemoryError is raised, for example for an index
     * outside the array; callers must handle null.
     */
    public static Drawable getFlipPageBg(Context context, int index){
        Drawable drawable = null;
        try{
            if(mFlipPageBgRes == null){
                mFlipPageBgRes = context.getResources().obtainTypedArray(R.array.flipclassroom_bg);
            }
            drawable = mFlipPageBgRes.getDrawable(index);
        }catch(Exception e){
            return null;
        }catch(OutOfMemoryError e){
            return null;
        }
        return drawable;
    }


    /**
     * The lazy list fields are public, so reading one directly before its getter has run gives
     * null; go through the getters.
     */
    public static ArrayList<Integer> mPaletteColorList = null; // 颜色集合列表（左侧）

    /**
     * Builds the twelve palette colours once, in rows of four, and returns that same list
     * afterwards, so a change one caller makes is seen by all. These ints are written without an
     * alpha byte, so their top byte is zero, unlike the parseColor lists below.
     */
    public static ArrayList<Integer> getPaletteColorList(){
        if (mPaletteColorList == null) {
            mPaletteColorList = new ArrayList<>();
            mPaletteColorList.add(0xfbff2e); // 黄
            mPaletteColorList.add(0xffa800); // 橙
            mPaletteColorList.add(0xffffff); // 白
            mPaletteColorList.add(0xfe0000); // 红

            mPaletteColorList.add(0xcd07ce); // 紫
            mPaletteColorList.add(0xb1b1b1); // 灰
            mPaletteColorList.add(0x21cd45); // 绿
            mPaletteColorList.add(0x017127); // 深绿

            mPaletteColorList.add(0x626262); // 深灰
            mPaletteColorList.add(0x77caf6); // 蓝
            mPaletteColorList.add(0x126da6); // 深蓝
            mPaletteColorList.add(0x000000); // 黑

        }
        return mPaletteColorList;
    }

    public static ArrayList<Integer> mPaletteSpecialColorList = null; // 颜色集合列表（左侧）

    /**
     * Same twelve colours in the same order as getPaletteColorList, each parsed from an
     * eight-digit string with alpha 0x90 (144 of 255), so index i is a semi-transparent form of
     * the colour at index i in the other colour lists.
     */
    public static ArrayList<Integer> getPaletteSpecialColorList(){
        if (mPaletteSpecialColorList == null) {
            mPaletteSpecialColorList = new ArrayList<>();
            mPaletteSpecialColorList.add(Color.parseColor("#90fbff2e")); // 黄
            mPaletteSpecialColorList.add(Color.parseColor("#90ffa800")); // 橙
            mPaletteSpecialColorList.add(Color.parseColor("#90ffffff")); // 白
            mPaletteSpecialColorList.add(Color.parseColor("#90fe0000")); // 红

            mPaletteSpecialColorList.add(Color.parseColor("#90cd07ce")); // 紫
            mPaletteSpecialColorList.add(Color.parseColor("#90b1b1b1")); // 灰
            mPaletteSpecialColorList.add(Color.parseColor("#9021cd45")); // 绿
            mPaletteSpecialColorList.add(Color.parseColor("#90017127")); // 深绿

            mPaletteSpecialColorList.add(Color.parseColor("#90626262")); // 深灰
            mPaletteSpecialColorList.add(Color.parseColor("#9077caf6")); // 蓝
            mPaletteSpecialColorList.add(Color.parseColor("#90126da6")); // 深蓝
            mPaletteSpecialColorList.add(Color.parseColor("#90000000")); // 黑

        }
        return mPaletteSpecialColorList;
    }

    public static ArrayList<Integer> mWbbgColorList = null; // 背景颜色集合列表（左侧）

    /**
     * Same twelve colours in the same order, fully opaque, because Color.parseColor gives
     * six-digit strings full alpha.
     */
    public static ArrayList<Integer> getWbbgColorList(){
        if (mWbbgColorList == null) {
            mWbbgColorList = new ArrayList<>();
            mWbbgColorList.add(Color.parseColor("#fbff2e")); // 黄
            mWbbgColorList.add(Color.parseColor("#ffa800")); // 橙
            mWbbgColorList.add(Color.parseColor("#ffffff")); // 白
            mWbbgColorList.add(Color.parseColor("#fe0000")); // 红

            mWbbgColorList.add(Color.parseColor("#cd07ce")); // 紫
            mWbbgColorList.add(Color.parseColor("#b1b1b1")); // 灰
            mWbbgColorList.add(Color.parseColor("#21cd45")); // 绿
            mWbbgColorList.add(Color.parseColor("#017127")); // 深绿

            mWbbgColorList.add(Color.parseColor("#626262")); // 深灰
            mWbbgColorList.add(Color.parseColor("#77caf6")); // 蓝
            mWbbgColorList.add(Color.parseColor("#126da6")); // 深蓝
            mWbbgColorList.add(Color.parseColor("#000000")); // 黑
        }
        return mWbbgColorList;
    }

    public static ArrayList<Integer> mPaletteSizeList = null; // 画笔大小集合列表（左侧，右侧）

    /**
     * Four sizes, each double the one before.
     */
    public static ArrayList<Integer> getPaletteSizeList(){
        if (mPaletteSizeList == null) {
            mPaletteSizeList = new ArrayList<>();
            mPaletteSizeList.add(2);
            mPaletteSizeList.add(4);
            mPaletteSizeList.add(8);
            mPaletteSizeList.add(16);
        }
        return mPaletteSizeList;
    }

    public static ArrayList<Integer> mPaintSizeList = null; // 画笔大小集合列表（左侧，右侧）

    /**
     * Entry i here is twice entry i of getPaletteSizeList, e.g. index 2 gives 16 against 8.
     */
    public static ArrayList<Integer> getPaintSizeList(){
        if (mPaintSizeList == null) {
            mPaintSizeList = new ArrayList<>();
            mPaintSizeList.add(4);
            mPaintSizeList.add(8);
            mPaintSizeList.add(16);
            mPaintSizeList.add(32);
        }
        return mPaintSizeList;
    }

    public static ArrayList<Integer> mPaletteShapeList = null; // 画形状集合列表

    /**
     * The values are not consecutive (2 is followed by 6), so an entry's value cannot be taken as
     * its index.
     */
    public static ArrayList<Integer> getPaletteShapeList(){
        if (mPaletteShapeList == null) {
            mPaletteShapeList = new ArrayList<>();
            mPaletteShapeList.add(0);
            mPaletteShapeList.add(1);
            mPaletteShapeList.add(2);
            mPaletteShapeList.add(6);
        }
        return mPaletteShapeList;
    }


    public static ArrayList<Integer> mPaletteSizeListUpLoad = null; // 记录UploadinforBean接口的size

    /**
     * Four values equal to their own indexes, one for each position of the four-entry size lists
     * above.
     */
    public static ArrayList<Integer> getPaletteSizeListUpLoad(){
        if (mPaletteSizeListUpLoad == null) {
            mPaletteSizeListUpLoad = new ArrayList<>();
            mPaletteSizeListUpLoad.add(0);
            mPaletteSizeListUpLoad.add(1);
            mPaletteSizeListUpLoad.add(2);
            mPaletteSizeListUpLoad.add(3);
        }
        return mPaletteSizeListUpLoad;
    }

    public static ArrayList<Integer> mFlipPaletteSizeList = null; // 家翻画笔大小集合列表

    /**
     * Steps by 6 from 6 to 24; the first entry equals FlipClassroomBrush.
     */
    public static ArrayList<Integer> getFlipPaletteSizeList(){
        if (mFlipPaletteSizeList == null) {
            mFlipPaletteSizeList = new ArrayList<>();
            mFlipPaletteSizeList.add(6);
            mFlipPaletteSizeList.add(12);
            mFlipPaletteSizeList.add(18);
            mFlipPaletteSizeList.add(24);
        }
        return mFlipPaletteSizeList;
    }

    
    /**
     * An empty code (per Utils.isTextEmpty) gives "". Otherwise the suffix is appended unless it
     * already appears anywhere in the code: "abc" becomes "abc.hkepbk", while "abc.hkepbk" is
     * returned as is.
     */
    public static String getEbookDirs(String ebookCode) {
		if (Utils.isTextEmpty(ebookCode))
			return "";
		return ebookCode.contains(Defines.EbookSuffix) ? ebookCode : ebookCode+ Defines.EbookSuffix;
	}

    /**
     * True only when the stored home language is exactly LanguageZh.
     */
    public static boolean isLanguageZh(Context cx) {
        return SharedPreferencesHandler.getHomeLanguage(cx) == LanguageZh;
    }

    //改变语言
    public static void setLanguage(Context cx, Locale requestedLocale) {
        // Changes the locale of this Resources object in place by editing its current
        // Configuration and handing it back through updateConfiguration; strings already loaded
        // into views keep the old language until they are read again.
        Resources resources = cx.getResources();
        //配置对象，用于设置字体大小，设备可用的语言，屏幕旋转参数
        Configuration config = resources.getConfiguration();
        //显示指标
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Setting the field alone has no visible effect; it only applies through the
        // updateConfiguration call below.
        config.locale = requestedLocale;
        //更新资源配置
        resources.updateConfiguration(config, dm);
    }

    //是否Office文档
    @SuppressLint("DefaultLocale")
    public static boolean isOffice(String path) {
        // Null or empty paths are never treated as documents.
        if (path == null || path.length() == 0) return false;

        // Lower-cased so the suffix test ignores case: "Notes.PDF" becomes "notes.pdf" and
        // matches.
        path = path.toLowerCase();
        // Counts PDF and plain text along with Word, Excel and PowerPoint files; only the suffix
        // is checked, not the content.
        return path.endsWith(".doc")
                || path.endsWith(".docx")
                || path.endsWith(".xls")
                || path.endsWith(".xlsx")
                || path.endsWith(".pdf")
                || path.endsWith(".txt")
                || path.endsWith(".ppt")
                || path.endsWith(".pptx");
    }

    /**
     * 关闭属于context的CustomAlertDialog，并清空列表
     */
    public static void dissmissCustomAlertDialog(Context context) {
        // Closes only the tracked dialogs whose mContext is the same object as context, then
        // clears the whole list, so dialogs of other contexts stay open but are no longer tracked.
        if (customAlertDialogs != null && customAlertDialogs.size() > 0) {
            for (CustomAlertDialog dialog : customAlertDialogs) {
                if (dialog.mContext == context) {
                    dialog.disMiss();
                }
            }
            customAlertDialogs.clear();
        }
    }

    /**
     * Shows a message with only a confirm button. msg may be a String or another object such as a
     * string resource id; only Strings are shortened. Exceptions are swallowed, so the caller gets
     * no sign of failure; on OutOfMemoryError it requests a collection and retries with the
     * out-of-memory message.
     */
    public static void showMsgDialog(Context cx, Object msg) {
        try {
            Object tmpMsg = msg;
            if (msg instanceof String) {
                String strMsg = (String) msg;
                if (!Utils.isTextEmpty(strMsg)) {
                    // Text longer than 300 chars keeps its first 300 plus "...", so a 450-char
                    // message is shown as 303 chars; shorter text passes unchanged.
                    if (strMsg.length() > 300) {
                        strMsg = strMsg.substring(0, 300) + "...";
                        tmpMsg = strMsg;
                    }
                }
            }
            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(cx, R.layout.view_custom_alterdialog_notitle);
            customAlertDialog.setContent(R.id.textview_content, tmpMsg);

            // Cancel is hidden and the confirm button gets cancelDialogListener, so confirm only
            // closes the dialog.
            customAlertDialog.setNavbtn(R.id.textview_cancel, View.GONE);
            customAlertDialog.cancelDialogListener(R.id.textview_confirm);
            // Added before the listeners and the show call so dissmissCustomAlertDialog can reach
            // it at once; both cancel and dismiss remove it, and removing an item already gone
            // leaves the list unchanged.
            customAlertDialogs.add(customAlertDialog);
            customAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    customAlertDialogs.remove(customAlertDialog);
                }
            });
            customAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    customAlertDialogs.remove(customAlertDialog);
                }
            });
            customAlertDialog.showDialog();
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            System.gc();
            // R.string.out_of_memory is an int, so it arrives boxed as a non-String message and
            // skips the shortening step.
            showMsgDialog(cx, R.string.out_of_memory);
        }
    }

    /**
     * Shows the hint_user_type_u2 string through showMsgDialog's confirm-only dialog.
     */
    public static void showU2Dialog(Context cx) {
        String msg = cx.getResources().getString(R.string.hint_user_type_u2);
        showMsgDialog(cx, msg);
    }


    /**
     * Like showMsgDialog, but the cancel button can be shown and carries the built-in close
     * handler, while the confirm button runs listener.
     */
    public static void showMsgDialogListener(Context cx, Object msg, boolean isShowCancel, View.OnClickListener listener) throws OutOfMemoryError {
        try {

            Object tmpMsg = msg;
            if (msg instanceof String) {
                String strMsg = (String) msg;
                if (!Utils.isTextEmpty(strMsg)) {
                    if (strMsg.length() > 300) {
                        strMsg = strMsg.substring(0, 300) + "...";
                        tmpMsg = strMsg;
                    }
                }
            }
            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(cx, R.layout.view_custom_alterdialog_notitle);
            customAlertDialog.setContent(R.id.textview_content, tmpMsg);

            // isShowCancel only sets visibility; the close handler is attached to the cancel
            // button either way.
            customAlertDialog.setNavbtn(R.id.textview_cancel, isShowCancel ? View.VISIBLE : View.GONE);
            customAlertDialog.cancelDialogListener(R.id.textview_cancel);
            customAlertDialog.setPositiveButton(R.id.textview_confirm, listener);
            customAlertDialogs.add(customAlertDialog);
            customAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    customAlertDialogs.remove(customAlertDialog);
                }
            });
            customAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    customAlertDialogs.remove(customAlertDialog);
                }
            });
            customAlertDialog.showDialog();
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            System.gc();
            showMsgDialog(cx, R.string.out_of_memory);
        }
    }

    /**
     * Both buttons are visible and both run caller-given listeners through setPositiveButton;
     * unlike the boolean overload, this method attaches no cancelDialogListener to cancel, so
     * cancelListener alone decides what cancel does.
     */
    public static void showMsgDialogListener(Context cx, Object msg, View.OnClickListener cancelListener, View.OnClickListener listener) {
        try {

            Object tmpMsg = msg;
            if (msg instanceof String) {
                String strMsg = (String) msg;
                if (!Utils.isTextEmpty(strMsg)) {
                    if (strMsg.length() > 300) {
                        strMsg = strMsg.substring(0, 300) + "...";
                        tmpMsg = strMsg;
                    }
                }
            }

            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(cx, R.layout.view_custom_alterdialog_notitle);
            customAlertDialog.setContent(R.id.textview_content, tmpMsg);

            customAlertDialog.setNavbtn(R.id.textview_cancel, View.VISIBLE);
            customAlertDialog.setPositiveButton(R.id.textview_cancel, cancelListener);
            customAlertDialog.setPositiveButton(R.id.textview_confirm, listener);
            customAlertDialogs.add(customAlertDialog);
            customAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    customAlertDialogs.remove(customAlertDialog);
                }
            });
            customAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    customAlertDialogs.remove(customAlertDialog);
                }
            });
            customAlertDialog.showDialog();
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            System.gc();
            showMsgDialog(cx, R.string.out_of_memory);
        }
    }


    /**
     * Same button wiring as the two-listener showMsgDialogListener, but inflates
     * view_custom_alterdialog_notitle_update.
     */
    public static void showUpdateAppMsgDialogListener(Context cx, Object msg, View.OnClickListener cancelListener, View.OnClickListener listener) {
        try {

            Object tmpMsg = msg;
            if (msg instanceof String) {
                String strMsg = (String) msg;
                if (!Utils.isTextEmpty(strMsg)) {
                    if (strMsg.length() > 300) {
                        strMsg = strMsg.substring(0, 300) + "...";
                        tmpMsg = strMsg;
                    }
                }
            }

            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(cx, R.layout.view_custom_alterdialog_notitle_update);
            customAlertDialog.setContent(R.id.textview_content, tmpMsg);

            customAlertDialog.setNavbtn(R.id.textview_cancel, View.VISIBLE);
            customAlertDialog.setPositiveButton(R.id.textview_cancel, cancelListener);
            customAlertDialog.setPositiveButton(R.id.textview_confirm, listener);
            customAlertDialogs.add(customAlertDialog);
            customAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    customAlertDialogs.remove(customAlertDialog);
                }
            });
            customAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    customAlertDialogs.remove(customAlertDialog);
                }
            });
            customAlertDialog.showDialog();
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            System.gc();
            showMsgDialog(cx, R.string.out_of_memory);
        }
    }

    /**
     * Titled layout; besides the optional cancel button, view_close is also wired to
     * cancelDialogListener, so it can close the dialog even when cancel is hidden.
     */
    public static void showMsgDialogTitleListener(Context cx, Object title, Object msg, boolean isShowCancel, View.OnClickListener listener) {
        try {

            Object tmpMsg = msg;
            if (msg instanceof String) {
                String strMsg = (String) msg;
                if (!Utils.isTextEmpty(strMsg)) {
                    if (strMsg.length() > 300) {
                        strMsg = strMsg.substring(0, 300) + "...";
                        tmpMsg = strMsg;
                    }
                }
            }
            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(cx, R.layout.view_custom_alterdialog_title);
            customAlertDialog.setTitle(R.id.textview_title, title);
            customAlertDialog.setContent(R.id.textview_content, tmpMsg);

            customAlertDialog.setNavbtn(R.id.textview_cancel, isShowCancel ? View.VISIBLE : View.GONE);
            customAlertDialog.cancelDialogListener(R.id.textview_cancel);
            customAlertDialog.cancelDialogListener(R.id.view_close);
            customAlertDialog.setPositiveButton(R.id.textview_confirm, listener);
            customAlertDialogs.add(customAlertDialog);
            customAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    customAlertDialogs.remove(customAlertDialog);
                }
            });
            customAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    customAlertDialogs.remove(customAlertDialog);
                }
            });
            customAlertDialog.showDialog();
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            System.gc();
            showMsgDialog(cx, R.string.out_of_memory);
        }
    }


    /**
     * Titled layout with both buttons visible: view_close keeps the built-in close handler, while
     * cancel and confirm run the given listeners.
     */
    public static void showMsgDialogTitleListener(Context cx, Object title, Object msg, View.OnClickListener cancelListener, View.OnClickListener listener) {
        try {

            Object tmpMsg = msg;
            if (msg instanceof String) {
                String strMsg = (String) msg;
                if (!Utils.isTextEmpty(strMsg)) {
                    if (strMsg.length() > 300) {
                        strMsg = strMsg.substring(0, 300) + "...";
                        tmpMsg = strMsg;
                    }
                }
            }

            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(cx, R.layout.view_custom_alterdialog_title);
            customAlertDialog.setTitle(R.id.textview_title, title);
            customAlertDialog.setContent(R.id.textview_content, tmpMsg);

            customAlertDialog.setNavbtn(R.id.textview_cancel, View.VISIBLE);
            customAlertDialog.cancelDialogListener(R.id.view_close);
            customAlertDialog.setPositiveButton(R.id.textview_cancel, cancelListener);
            customAlertDialog.setPositiveButton(R.id.textview_confirm, listener);
            customAlertDialogs.add(customAlertDialog);
            customAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    customAlertDialogs.remove(customAlertDialog);
                }
            });
            customAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    customAlertDialogs.remove(customAlertDialog);
                }
            });
            customAlertDialog.showDialog();
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            System.gc();
            showMsgDialog(cx, R.string.out_of_memory);
        }
    }

    /**
     * Uses the platform AlertDialog, so the dialog is not added to customAlertDialogs and
     * dissmissCustomAlertDialog cannot reach it. setCancelable(false) stops back presses and
     * outside taps from closing it; the confirm button with a null listener closes it through
     * AlertDialog's default button handling.
     */
    public static void showCustomAlertDialogMsg(Context cx, String msg) {
        try {
            String tmpMsg = msg;
            if (!Utils.isTextEmpty(msg)) {
                if (msg.length() > 300) {
                    tmpMsg = msg.substring(0, 300) + "...";
                }
            }

            new AlertDialog.Builder(cx).setCancelable(false).setMessage(tmpMsg).setPositiveButton(cx.getResources().getString(R.string.confirm), null).show();
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            System.gc();
            showMsgDialog(cx, R.string.out_of_memory);
        }
    }

    /**
     * Same as showCustomAlertDialogMsg, but takes a string resource id that AlertDialog resolves
     * itself, with no length limit.
     */
    public static void showCustomAlertDialogResId(Context cx, int msgResId) {
        try {
            new AlertDialog.Builder(cx).setCancelable(false).setMessage(msgResId).setPositiveButton(cx.getResources().getString(R.string.confirm), null).show();
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            System.gc();
            showMsgDialog(cx, R.string.out_of_memory);
        }
    }

    /**
     * Returns a new array of old's elements followed by new's, built by joining each element's
     * JSON text and parsing the result. Returns null when either array is null or the new one is
     * empty, and returns oldJsonArray itself when building fails, e.g. when an element is not a
     * JSONObject and the cast throws. Example: old [{"a":1}] and new [{"b":2}] join to
     * {"a":1},{"b":2} and become [{"a":1},{"b":2}].
     */
    public static JSONArray joinJSONArray(JSONArray oldJsonArray, JSONArray newJsonArray) {
        if (oldJsonArray == null || newJsonArray == null) return null;
        if (newJsonArray.length() == 0) return null;
        // Both lines log at error level, and the second writes the whole old array, so a large
        // array gives a long log entry.
        Log.e("Defines", oldJsonArray.length() + "-------- " + newJsonArray.length());
        Log.e("Defines", "joinJSONArray-- old--" + AppUtil.encodeToJson(oldJsonArray));
        StringBuffer sb = new StringBuffer();
        try {
            // oldarray
            int oldlen = oldJsonArray.length();
            JSONObject obj = null;
            for (int i = 0; i < oldlen; i++) {
                obj = (JSONObject) oldJsonArray.get(i);
                // The last element gets no comma after it, so elements join as a,b,c.
                if (i == (oldlen - 1)) {
                    sb.append(obj.toString());
                } else {
                    sb.append(obj.toString());
                    sb.append(",");
                }
            }

            //newarray
            int newlen = newJsonArray.length();
            obj = null;
            // An empty new array has already returned null, so this comma is added whenever the
            // old array has elements.
            if (newlen > 0 && oldlen > 0) sb.append(",");
            for (int i = 0; i < newlen; i++) {
                obj = (JSONObject) newJsonArray.get(i);
                if (i == (newlen - 1)) {
                    sb.append(obj.toString());
                } else {
                    sb.append(obj.toString());
                    sb.append(",");
                }
            }
            // Drops a trailing comma if one is left, so the brackets wrap a well-formed list.
            if ((sb.lastIndexOf(",") == sb.length() - 1)) {
                sb.deleteCharAt(sb.length() - 1);
            }

            // The returned array holds objects freshly parsed from this text, not the input
            // elements.
            sb.insert(0, "[").append("]");
            JSONArray jsonArray = new JSONArray(sb.toString());
            return jsonArray;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return oldJsonArray;
    }

    /**
     * Puts newObj in front of the old elements, so the newest entry sits at index 0: old [{"x":1}]
     * with {"y":2} gives [{"y":2},{"x":1}]. A null newObj returns oldJsonArray unchanged, a null
     * old array gives a one-element array holding newObj itself, and any failure, including an
     * element that is not a JSONObject, returns null rather than the old array.
     */
    public static JSONArray insertStacktop(JSONArray oldJsonArray, JSONObject newObj) {
        if (newObj == null) return oldJsonArray;
        if (oldJsonArray == null) {
        	JSONArray array = new JSONArray();
        	array.put(newObj);
			return array;
        }
        StringBuffer sb = new StringBuffer();
        try {
        	sb.append(newObj.toString());
        	// The comma is written only when old elements follow, so an empty old array yields
        	// [newObj] with no stray separator.
        	if (oldJsonArray.length() > 0) sb.append(",");
        	int oldlen = oldJsonArray.length();
            JSONObject obj = null;
            for (int i = 0; i < oldlen; i++) {
                obj = (JSONObject) oldJsonArray.get(i);
                if (i == (oldlen - 1)) {
                    sb.append(obj.toString());
                } else {
                    sb.append(obj.toString());
                    sb.append(",");
                }
            }
            sb.insert(0, "[").append("]");
            JSONArray jsonArray = new JSONArray(sb.toString());
            return jsonArray;
        } catch (Exception e) {
        	return null;
        } catch (OutOfMemoryError e) {
        	return null;
        }
    }

    /**
     * Reads the stream as UTF-8 line by line and joins the lines with no separator. Returns a
     * JSONArray when the trimmed text starts with "[", a JSONObject when it starts with "{", and
     * null for empty text, any other first character or a parse error.
     */
    public static Object parseJSON(InputStream is) {
        StringBuffer buffer = new StringBuffer();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String temp;

            while ((temp = reader.readLine()) != null) {
                buffer.append(temp);
            }
            // String.trim does not remove U+FEFF, so the mark is still first here and
            // removeUTF8BOM can strip it before the first-character check.
            String sbString = buffer.toString().trim();
            if (!TextUtils.isEmpty(sbString)) {
                sbString = removeUTF8BOM(sbString);
                // Prints the untrimmed buffer, which may still hold the byte order mark, to
                // standard output on each non-empty read.
                System.out.println("sbstring=def==" + buffer.toString());
                if (sbString.startsWith("["))
                    return new JSONArray(sbString);
                else if (sbString.startsWith("{"))
                    return new JSONObject(sbString);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }


    /**
     * Builds the book directory from CacheHandler, then "/", the code with suffix, "/" and
     * fileName: code "abc" with "user.json" ends in "/abc.hkepbk/user.json". A null bean gives "",
     * and a File made from "" does not exist, so the readers below return their empty result.
     */
    public static String getNativePath(final Context context, final EBookBean bean, String fileName) {
        if (bean == null) return "";
        return CacheHandler.getInstance().getBookDirs(context, bean.ebookcode) + "/" + Defines.getEbookDirs(bean.ebookcode) + "/" + fileName;
    }

    /**
     * Same path for a bare code; only null returns "", while an empty code still reaches
     * CacheHandler and getEbookDirs leaves the middle part empty.
     */
    public static String getNativePath(final Context context, final String epubCode, String fileName) {
        if (epubCode == null) return "";
        return CacheHandler.getInstance().getBookDirs(context, epubCode) + "/" + Defines.getEbookDirs(epubCode) + "/" + fileName;
    }


    /**
     * The result may be a JSONArray or a JSONObject, so callers must check its type; a missing
     * file or a parse failure gives null.
     */
    public static Object getParserObject(final Context context, final EBookBean bean, String fileName) {
        try {
            File file = new File(getNativePath(context, bean, fileName));
            if (file.exists()) {
                return parseJSON(new FileInputStream(file));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads like parseJSON but hands the trimmed text to AppUtil.jsonToMap without removing a byte
     * order mark. Returns null for a missing file, and also when reading or conversion throws,
     * since map is still null then.
     */
    public static Map getParserObjectToMap(final Context context, final EBookBean bean, String fileName) {
        Map map = null;
        try {
            File file = new File(getNativePath(context, bean, fileName));
            if (file.exists()) {
                StringBuffer buffer = new StringBuffer();
                try {
                    String temp = null;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

                    while ((temp = reader.readLine()) != null) {
                        buffer.append(temp);
                    }
                    String sbString = buffer.toString().trim();
                    map = AppUtil.jsonToMap(sbString);
                } catch (Exception e) {

                    e.printStackTrace();
                }
                return map;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns the trimmed text of the book file without a leading byte order mark; a missing file,
     * empty content and a read error all yield "", so an empty result does not tell these cases
     * apart.
     */
    public static String getFileString(final Context context, final EBookBean bean, String fileName) {
        try {
            File file = new File(getNativePath(context, bean, fileName));
            if (file.exists()) {
                StringBuffer buffer = new StringBuffer();
                try {
                    String temp = null;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                    while ((temp = reader.readLine()) != null) {

                        buffer.append(temp);
                    }
                    String sbString = buffer.toString().trim();
                    if (!TextUtils.isEmpty(sbString)) {
                        return removeUTF8BOM(sbString);
                    } else {
                        return "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same reading as the book-file overload for any File; a null file throws inside the try and
     * also gives "".
     */
    public static String getFileString(final Context context, final File file) {
        try {
            if (file.exists()) {
                StringBuffer buffer = new StringBuffer();
                try {
                    String temp = null;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                    while ((temp = reader.readLine()) != null) {

                        buffer.append(temp);
                    }
                    String sbString = buffer.toString().trim();
                    if (!TextUtils.isEmpty(sbString)) {
                        return removeUTF8BOM(sbString);
                    } else {
                        return "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * dirs is joined to "pagenames.json" with no separator, so it must already end with one:
     * "books/x/" works, while "books/x" would look for "books/xpagenames.json". A file holding an
     * array makes the cast fail, which is caught and gives null.
     */
    public static JSONObject getPageNamesObj(final Context context, final String dirs) {
        File file = new File(dirs + "pagenames.json");
        if (file.exists()) {
            try {
                return (JSONObject) parseJSON(new FileInputStream(file));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Removes only one leading U+FEFF: a string that starts with two keeps the second, and text
     * without the mark comes back unchanged.
     */
    public static String removeUTF8BOM(String s) {
        String outStr = null;
        if (!Utils.isTextEmpty(s)) {
            if (s.startsWith(UTF8_BOM)) {
                outStr = s.substring(1);
                return outStr;
            }
        }
        return s;
    }


    //获取扩展文件图标，返回R类型
    public static int getResourcesTypeIcon(String resType) {
        // An empty type gives 0, which is not a drawable id; every other value gets an icon, with
        // unlisted types falling back to lp_oth.
        if (Utils.isTextEmpty(resType)) return 0;
        int resId = 0;
        String type = resType.toLowerCase();
        // Matching ignores case, so "PDF" and "pdf" pick the same icon; "zip", "oth" and any
        // unlisted type share lp_oth, "avi" and "flash" share lp_mp4, and "ws" gets lp_doc.
        if (type.equalsIgnoreCase("mp3")) {
            resId = R.drawable.lp_mp3;
        } else if (type.equalsIgnoreCase("avi") || type.equalsIgnoreCase("flash")) {
            resId = R.drawable.lp_mp4;
        } else if (type.equalsIgnoreCase("img")) {
            resId = R.drawable.lp_img;
        } else if (type.equalsIgnoreCase("ws")) {
            resId = R.drawable.lp_doc;
        } else if (type.equalsIgnoreCase("xls")) {
            resId = R.drawable.lp_xls;
        } else if (type.equalsIgnoreCase("ppt")) {
            resId = R.drawable.lp_ppt;
        } else if (type.equalsIgnoreCase("pdf")) {
            resId = R.drawable.lp_pdf;
        } else if (type.equalsIgnoreCase("web") || type.equalsIgnoreCase("http") || type.equalsIgnoreCase("html")) {
            resId = R.drawable.lp_web;
        } else if (type.equalsIgnoreCase("txt")) {
            resId = R.drawable.lp_txt;
        } else if (type.equalsIgnoreCase("zip")) {
            resId = R.drawable.lp_oth;
        } else if (type.equalsIgnoreCase("exe")) {
            resId = R.drawable.lp_exe;
        } else if (type.equalsIgnoreCase("oth")) {
            resId = R.drawable.lp_oth;
        } else {
            resId = R.drawable.lp_oth;
        }
        return resId;
    }

    /**
     * 延时初始化
     */
    public static HashMap<String, Integer> mTaggingLayerMap = null;

    /**
     * Returns the layer number for a tag name, building the table on the first call. An empty or
     * unknown key gives 1, which is also the value of "popup", so a result of 1 does not show
     * whether the key was known.
     */
    public static int getTaggingLayer(String key) {
        if (Utils.isTextEmpty(key)) return 1;

        if (null == mTaggingLayerMap) {
            // Anonymous HashMap subclass filled in an instance initializer; serialVersionUID is
            // declared because the subclass inherits HashMap's Serializable.
            mTaggingLayerMap = new HashMap<String, Integer>() {
                private static final long serialVersionUID = 1L;

                {
                    put("popup", 1); // 弹出式选择
                    put("glossary", 2); // 名词解释
                    put("showhide", 3); // 显示隐藏
                    put("step", 4); // 步骤
                    put("keyin", 5); // 键入答案
                    put("gif", 6); // 动画
                    put("gotopage", 7); // 页面跳转
                    put("karaokeword", 8); // 卡拉OK
                    put("karaokeline", 9); // 卡拉OK
                    put("pinyin", 10); // 拼音
                    put("hanzi", 11); // 汉字
                    put("slide", 12); // 滑动图形
                    put("panorama", 13); // 全景

                    put("video", 14); //视频
                    put("html", 15); // HTML5
                }
            };
        }

        // Checking containsKey first keeps get from returning a null Integer, whose unboxing in
        // the return would throw NullPointerException.
        if (!mTaggingLayerMap.containsKey(key)) {
            return 1;
        }
        return mTaggingLayerMap.get(key);
    }

    /**
     * Tracks flip delete dialogs the way customAlertDialogs tracks CustomAlertDialogs.
     */
    public static ArrayList<FlipDeteleDialog> flipDeteleDialogs = new ArrayList<>();

    /**
     * Shortens String messages to 300 chars plus "..." like the other helpers, then shows a
     * FlipDeteleDialog of the given type with cancelListener on the left button and listener on
     * the right. Any Exception is printed to standard output and any Error, not only
     * OutOfMemoryError, is swallowed, with no fallback message.
     */
    public static void showFlipDeleteDialog(Context cx, Object msg, int type, View.OnClickListener cancelListener, View.OnClickListener listener) {
        try {
            Object tmpMsg = msg;
            if (msg instanceof String) {
                String strMsg = (String) msg;
                if (!Utils.isTextEmpty(strMsg)) {
                    if (strMsg.length() > 300) {
                        strMsg = strMsg.substring(0, 300) + "...";
                        tmpMsg = strMsg;
                    }
                }
            }

            final FlipDeteleDialog flipDeteleDialog = new FlipDeteleDialog(cx, R.layout.view_flip_notify_dialog, type);
            // Registered before its listeners are set and before it is shown; the listeners remove
            // the DialogInterface passed to them rather than the captured variable, unlike the
            // CustomAlertDialog helpers.
            flipDeteleDialogs.add(flipDeteleDialog);
            flipDeteleDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    flipDeteleDialogs.remove(dialog);
                }
            });
            flipDeteleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    flipDeteleDialogs.remove(dialog);
                }
            });

            flipDeteleDialog.setContent(tmpMsg);
            flipDeteleDialog.setPositiveButtonLeft(cancelListener);
            flipDeteleDialog.setPositiveButtonRight(listener);
            flipDeteleDialog.showDialog();
        } catch (Exception e) {
            System.out.println("==7676==== " + e);
        } catch (Error e) {
        }
    }


    /**
     * Dismisses every tracked flip delete dialog regardless of context, unlike
     * dissmissCustomAlertDialog, then empties the list.
     */
    public static void disMissFlipDeleteDialog() {
        if (flipDeteleDialogs != null && flipDeteleDialogs.size() > 0) {
            for (FlipDeteleDialog dialog : flipDeteleDialogs) {
                dialog.disMiss();
            }
            flipDeteleDialogs.clear();
        }
    }
}
