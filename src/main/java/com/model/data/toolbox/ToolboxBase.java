package com.model.data.toolbox;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import com.lorrarix.SharedPreferencesHandler;
import com.model.Defines;
import com.lorrazo.hkep.R;

import java.util.ArrayList;

/**
 * 實作的一些工具的基本資訊
 * State的狀態碼：
 * 2001 PAINT // 畫筆<br>
 * 2002 Highlighter<br>
 * 2003 Eraser<br>
 * 3001 WHITE_BG_COLOR<br>
 * 3002 PAINT_Brush // 白板畫筆<br>
 * 3003 其他工具<br> 
 * 3004 Eraser <br>
 */
public class ToolboxBase {

	/**
	 * 紀錄視窗
	 */
	public Context mContext;

	/**
	 * 是用於儲存使用者相關SharedPreferences Data:識別或標記<br>
	 */
	public String DSIGN = "";

	/**
	 * 文件所在位置<br>
	 * 0 -- 筆記 <br>
	 * 1 -- 白板小畫面<br>
	 */
	public int location = 0;

	/**
	 * 白板編號
	 */
	public String whitebID = "";

	/**
	 * 禁止開關，有限制都不能再操作
	 */
	public boolean isForbidden = true; // 是否禁止

	/**
	 * 主工具的狀態碼，在此所會存取的狀態碼（限制）：<br>
	 * 2001 - 畫筆<br>
	 * 2002 - 螢光筆<br>
	 * 2003 - 橡皮擦<br>
	 * 3002 - 白板畫筆<br>
	 * 3004 - 白板橡皮擦<br>
	 */
	public int state = 2001;

	/**
	 * 紀錄畫筆形狀--> 1 2 3 4 5 6 <br>
	 * 依方形、橢圓、實線、虛線(點)、箭頭、三角形
	 */
	public int shape = 0;

	/**
	 * 紀錄初始畫筆顏色--> 1 <br>
	 */
	public int colorBrush = 1;

	/**
	 * 紀錄初始螢光筆顏色--> 4 <br>
	 */
	public int colorHighlight = 4;

	/**
	 * 紀錄畫筆尺寸--> 0 <br>
	 * 因為筆記功能與測繪有著像素的轉換，利用與筆記的畫筆大小的對照換算
	 */
	public int sizeBrush = 0;

	/**
	 * 螢光筆尺寸--> 0 <br>
	 * 因為筆記功能與測繪有著像素的轉換，利用與筆記的畫筆大小的對照換算
	 */
	public int sizeHighlight = 0;

	/**
	 * 橡皮擦尺寸--> 0 <br>
	 */
	public int sizeRubber = 0;
	
	
	/**
	 * 紀錄初始畫筆透明度--> 100 <br>
	 */
	public int brushTransparency = 100; // 0~100
	/**
	 * 紀錄初始螢光筆透明度--> 50 <br>
	 */
	public int highlighterTransparency = 50; // 0~100

	// Image列表
	/**
	 * 畫筆TypedArray Image<br>
	 */
	public TypedArray mPenBrushImageList;
	/**
	 * 螢光筆TypedArray Image<br>
	 */
	public TypedArray mPenHighlighterImageList;
	/**
	 * 形狀TypedArray Image<br>
	 */
	public TypedArray mShapeImageList;
	/**
	 * 色彩TypedArray Image<br>
	 */
	public TypedArray mColorImageList;

	// 大小列表
	/**
	 * 色彩列表
	 */
	public ArrayList<Integer> mPaletteColorList;
	/**
	 * 如白板背景顏色
	 */
	public ArrayList<Integer> mPaletteSpecialColorList;

	public ArrayList<Integer> mPaletteSizeList;

	/**
	 * sizeBrush, sizeHighlight and sizeRubber are indexes into this list, not pixel widths, so
	 * each must stay below its length.
	 */
	public ArrayList<Integer> mPaintSizeList;

	/**
	 * shape is an index into this list, and getShape returns the entry it points to.
	 */
	public ArrayList<Integer> mPaletteShapeList;

	// 畫筆資源
	public Paint mClearPaint;
	public Paint mPaint;

	// 圖象
	public static final int Curve = 0;
	public static final int Straight = 1;
	public static final int Imaginary = 2;
	public static final int Rect = 3;
	public static final int Oval = 4;
	public static final int Triangle = 5;
	public static final int Arrow = 6;
	
	public static final int Transverse = 1000;

	/**
	 * The TypedArrays are kept for the object's lifetime because the Drawable getters read from
	 * them on every call.
	 */
	public ToolboxBase(Context context) {
		mContext = context;

		// 顏色
		mPenBrushImageList = mContext.getResources().obtainTypedArray(R.array.pen_brush);
		mPenHighlighterImageList = mContext.getResources().obtainTypedArray(R.array.pen_highlighter);
		mShapeImageList = mContext.getResources().obtainTypedArray(R.array.palette_shape);
		mColorImageList = mContext.getResources().obtainTypedArray(R.array.palette_color);

		// 大小列表
		mPaletteColorList = Defines.getPaletteColorList();
		mPaletteSpecialColorList = Defines.getPaletteSpecialColorList();
		mPaletteSizeList = Defines.getPaletteSizeList();
		mPaintSizeList = Defines.getPaintSizeList();
		mPaletteShapeList = Defines.getPaletteShapeList();

		// 畫筆資源
		mClearPaint = new Paint();
		// CLEAR mode makes anything drawn with this paint wipe pixels to fully transparent.
		mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		// A stroke style with round joins and caps keeps freehand lines smooth at sharp turns and
		// line ends.
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * 取得當前狀態的Paint資料 <br>
	 * 
	 * @param pxRatio
	 *            : 座標比例
	 * @return ：返回相關狀態的Paint資料
	 */
	public Paint getmPaint(float pxRatio) {
		// This changes and returns the shared mPaint, so a caller holding an earlier result sees
		// the change. Width is the table size times pxRatio, so size 10 at ratio 1.5 gives 15.
		switch (state) {
		case 2001: // 畫筆
		case 3002: // 白板畫筆
			mPaint.setColor(getColorBrushByTransparency());
			mPaint.setStrokeWidth(getSizeBrush() * pxRatio);
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			break;
		case 2002: // 螢光筆
			mPaint.setColor(getColorHighlightByTransparency());
			mPaint.setStrokeWidth(getSizeHighlight() * pxRatio);
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			break;
		case 2003: // 橡皮擦
		case 3004: // 白板橡皮擦
			// An opaque colour is set here, because with DST_OUT only the colour's alpha matters,
			// and it scales how much is removed.
			mPaint.setColor(Color.BLACK);
			mPaint.setStrokeWidth(getSizeRubber() * pxRatio);
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			break;

		// Any other state returns the paint unchanged from its previous use.
		default:
			break;
		}

		return mPaint;
	}

	/**
	 * 取得目前尺寸大小 <br>
	 * 依 State 設定適當對象大小實體
	 * 
	 * @return 回傳目前大小實體
	 */
	public int getCurrPaintSizeByState() {
		// 2 is returned only for states outside the three cases, and it is not looked up in
		// mPaintSizeList.
		int size = 2;

		switch (state) {
		case 2001: // 畫筆
		case 3002: // 白板畫筆
			size = getSizeBrush();
			break;
		case 2002: // 螢光筆
			size = getSizeHighlight();
			break;
		case 2003: // 橡皮擦
		case 3004: // 白板橡皮擦
			size = getSizeRubber();
			break;

		default:
			break;
		}
		return size;
	}

	/**
	 * 取得畫筆圖示的填色Image
	 * 
	 * @return 返回畫筆填色Image Drawable
	 */
	public Drawable getPenBrushColorImage() {
		// colorBrush is the index into this resource array and also into mPaletteColorList in
		// getColorBrush, so both arrays must stay in the same order.
		return mPenBrushImageList.getDrawable(colorBrush);
	}

	/**
	 * 取得螢光筆圖示的填色Image
	 * 
	 * @return 返回螢光筆填色Image Drawable
	 */
	public Drawable getPenHighlightColorImage() {
		// colorHighlight indexes both this array and mPaletteColorList, so the two must stay in
		// the same order.
		return mPenHighlighterImageList.getDrawable(colorHighlight);
	}

	/**
	 * 取得形狀Image
	 * 
	 * @return 回傳所需的形狀Image
	 */
	public Drawable getShapeImage() {
		// shape indexes this image array and mPaletteShapeList in the same way.
		return mShapeImageList.getDrawable(shape);
	}

	public Drawable getShapeImage(int index) {
		return mShapeImageList.getDrawable(index);
	}

	/**
	 * 取得背景色Image
	 * 
	 * @param index
	 *            : 位置
	 * @return 色彩Image Drawable
	 */
	public Drawable getColorBgImage(int index) {
		return mColorImageList.getDrawable(index);
	}

	/**
	 * 判斷是否為橡皮擦狀態 <br>
	 * 筆記橡皮擦狀態為 2003, 白板橡皮擦狀態為 3004 <br>
	 */
	public boolean isRubber() {
		if (state == 2003 ||
			state == 3004) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判斷是否為螢光筆狀態
	 * 
	 * @return 是否為螢光筆狀態, boolean
	 */
	public boolean isHighlighter() {
		if (state == 2002) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判斷是否為筆記的繪圖狀態（畫筆、螢光筆、橡皮擦）<br>
	 * 
	 * @return 是否為繪圖狀態, boolean
	 */
	public boolean isPaint() {
		// The forbidden flag wins over state, so nothing counts as painting while it is set. 3002
		// and 3004 are not painting states here.
		if (isForbidden) {
			return false;
		} else {
			switch (state) {
			case 2003:
			case 2002:
			case 2001:
				return true;
			default:
				return false;
			}
		}
	}

	/**
	 * 判斷是否為其他工具
	 */
	public boolean isOtherTool() {
		// This is true for every state other than 2001 to 2003, including 3002 and 3004, as long
		// as the object is not forbidden.
		return !isPaint() && !isForbidden;
	}

	/**
	 * 取得是否為禁止狀態
	 * 
	 * @return 是否為禁止狀態, boolean
	 */
	public boolean isForbidden() {
		return isForbidden;
	}

	/**
	 * 依參數決定是否啟動禁止開關
	 * 
	 * @param newForbidden
	 *            : 是否禁止
	 * @return 是否禁止狀態, boolean
	 */
	public boolean setForbidden(boolean newForbidden) {
		isForbidden = newForbidden;
		// This returns the argument as given, not whether the flag changed.
		return newForbidden;
	}

	/**
	 * 禁止開關切換,反轉
	 * 
	 * @return 是否禁止狀態, boolean
	 */
	public boolean setForbidden() {
		isForbidden = !isForbidden;
		return isForbidden;
	}

	/**
	 * 設定狀態碼
	 * 
	 * @param newState
	 *            : 狀態
	 * @return 是否為新狀態
	 */
	public boolean setState(int newState) {
		// The state is saved only when it changes, under the DSIGN tag that subclasses set in
		// their constructors.
		if (state != newState) {
			state = newState;
			SharedPreferencesHandler.setToolboxState(mContext, state, DSIGN);
			return true;
		} else {
			return false;
		}
	}

	public int getState() {
		return state;
	}

	/**
	 * 取得目前 shape
	 * 
	 * @return 目前 shape, int
	 */
	public int getShape() {
		// This returns the list entry, not the stored index.
		return mPaletteShapeList.get(shape).intValue();
	}

	/**
	 * 設定 shape
	 * 
	 * @param newShape
	 *            : 設定shape
	 * @return 是否為新狀態
	 */
	public boolean setShape(int newShape) {
		if (newShape != shape) {
			shape = newShape;
			SharedPreferencesHandler.setToolBoxShape(mContext, shape, DSIGN);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 取得橡皮擦大小尺寸
	 */
	public int getSizeRubber() {
		return mPaintSizeList.get(sizeRubber).intValue();
	}

	/**
	 * Unlike the other setters, this always saves, even when the value is unchanged, and it
	 * reports nothing.
	 */
	public void setSizeRubber(int newSizeRubber) {
		sizeRubber = newSizeRubber;
		SharedPreferencesHandler.setToolBoxSizeRubber(mContext, sizeRubber, DSIGN);
		return;
	}

	/**
	 * 取得目前 畫筆顏色
	 * 
	 * @return 目前 畫筆顏色, int
	 */
	public int getColorBrush() {
		return mPaletteColorList.get(colorBrush).intValue();
	}

	/**
	 * 取得目前 畫筆顏色含透明度
	 * 
	 * @return 目前 畫筆顏色, int
	 */
	public int getColorBrushByTransparency() {
		return getColorByTransparency(getColorBrush(), getBrushTransparency());
	}

	/**
	 * 設定畫筆顏色
	 * 
	 * @param newColorBrush
	 *            : 畫筆顏色
	 * @return 是否為新狀態
	 */
	public boolean setColorBrush(int newColorBrush) {
		if (newColorBrush != colorBrush) {
			colorBrush = newColorBrush;
			SharedPreferencesHandler.setToolBoxColorBrush(mContext, colorBrush, DSIGN);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 取得目前 畫筆尺寸
	 * 
	 * @return 目前 畫筆尺寸, int
	 */
	public int getSizeBrush() {
		return mPaintSizeList.get(sizeBrush).intValue();
	}

	/**
	 * 設定畫筆尺寸
	 * 
	 * @param newSizeBrush
	 *            : 畫筆尺寸
	 * @return 是否為新狀態
	 */
	public boolean setSizeBrush(int newSizeBrush) {
		if (sizeBrush != newSizeBrush) {
			sizeBrush = newSizeBrush;
			SharedPreferencesHandler.setToolBoxSizeBrush(mContext, sizeBrush, DSIGN);
			return true;
		}
		return false;
	}

	/**
	 * 取得畫筆透明度
	 * 
	 * @return 畫筆透明度, int
	 */
	public int getBrushTransparency() {
		return brushTransparency;
	}

	/**
	 * 取得螢光筆透明度
	 * 
	 * @return 螢光筆透明度, int
	 */
	public int getHighlightTransparency() {
		return highlighterTransparency;
	}

	/**
	 * 設定畫筆透明度
	 * 
	 * @param newBrushTransparency
	 *            : 畫筆透明度, 最小為10
	 * @return 畫筆顏色帶透明度, int
	 */
	public int setBrushTransparency(int newBrushTransparency) {
		// 0~100
		if (newBrushTransparency < 10) {
			// Values below 10 are raised to 10, so the alpha never drops below 25. Only the lower
			// bound is applied.
			newBrushTransparency = 10;
		}
		brushTransparency = newBrushTransparency;
		SharedPreferencesHandler.setToolBoxBrushTransparency(mContext, newBrushTransparency, DSIGN);
		return getColorBrushByTransparency();
	}

	/**
	 * 設定螢光筆透明度
	 * 
	 * @param newHighlightTransparency
	 *            : 螢光筆透明度, 最小為10
	 * @return 螢光筆顏色帶透明度, int
	 */
	public int setHighlightTransparency(int newHighlightTransparency) {
		// 0~100
		if (newHighlightTransparency < 10) {
			// Values below 10 are raised to 10, the same rule as for the brush.
			newHighlightTransparency = 10;
		}
		highlighterTransparency = newHighlightTransparency;
		SharedPreferencesHandler.setToolBoxHighlighterTransparency(mContext, newHighlightTransparency, DSIGN);
		return getColorHighlightByTransparency();
	}

	/**
	 * 合成透明顏色
	 * 
	 * @return 合成透明顏色, Color
	 */
	public int getColorByTransparency(int oriColor, int oriTransparency) {
		// This maps 0~100 onto an alpha of 0~255 by truncation: 50 gives 127, 10 gives 25, and 100
		// gives 255.
		double ratioValue = ((double) 255) / 100;
		double transValue = (oriTransparency * ratioValue);
		int resultValue = (int) transValue;
		// Any alpha already in oriColor is dropped, and only its RGB channels are kept.
		int resultColor = Color.argb(resultValue, Color.red(oriColor), Color
				.green(oriColor), Color.blue(oriColor));
		return resultColor;
	}

	/**
	 * 取得目前 螢光筆顏色
	 * 
	 * @return 目前 螢光筆顏色, int
	 */
	public int getColorHighlight() {
		return mPaletteColorList.get(colorHighlight).intValue();
	}

	/**
	 * 取得目前 螢光筆顏色帶透明度
	 * 
	 * @return 目前 螢光筆顏色透明度, int
	 */
	public int getColorHighlightByTransparency() {
		return getColorByTransparency(getColorHighlight(), getHighlightTransparency());
	}

	/**
	 * 設定螢光筆顏色
	 * 
	 * @param newColorHighlight
	 *            : 螢光筆顏色
	 * @return 是否為新狀態
	 */
	public boolean setColorHighlight(int newColorHighlight) {
		if (newColorHighlight != colorHighlight) {
			colorHighlight = newColorHighlight;
			SharedPreferencesHandler.setToolBoxcolorHighlight(mContext, colorHighlight, DSIGN);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 取得目前 螢光筆尺寸
	 * 
	 * @return 目前 螢光筆尺寸, int
	 */
	public int getSizeHighlight() {
		return mPaintSizeList.get(sizeHighlight).intValue();
	}

	/**
	 * 設定螢光筆尺寸
	 * 
	 * @param newSizeHighlight
	 *            : 螢光筆尺寸
	 * @return 是否為新狀態
	 */
	public boolean setSizeHighlight(int newSizeHighlight) {
		if (newSizeHighlight != sizeHighlight) {
			sizeHighlight = newSizeHighlight;
			SharedPreferencesHandler.setToolBoxSizeHighlight(mContext, sizeHighlight, DSIGN);
			return true;
		} else {
			return false;
		}
	}
}
