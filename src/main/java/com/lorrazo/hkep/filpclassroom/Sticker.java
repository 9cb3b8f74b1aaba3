/*
 * Holds one bitmap and its placement on a page: a Matrix mapping bitmap pixels to the page, plus
 * position, center, scale, rotation and fit and lock flags kept beside it. The three-argument
 * constructor centres the bitmap on a width by height page, while the JSON constructor rebuilds
 * the matrix from a saved "data" object. Both set the full-page scale ratios and ten source
 * coordinates for the four corners and the midpoint, which the matrix can map into the ten-float
 * mapPointsDst buffer. setXY, setCenterXY and setRotation add to the current values, while the
 * Duplicate and Edit setters assign. relase frees the bitmap.
 */
package com.lorrazo.hkep.filpclassroom;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.model.DataLoader;
import com.util.Utils;

import org.json.JSONObject;

public class Sticker {
	private Bitmap mBitmap;
	private boolean mIsFocusable;
	
	private Matrix mMatrix;
    private Paint mBorderPaint;
    /**
     * Only mapPointsDst is allocated here, sized for five x,y pairs; mapPointsSrc stays null until
     * a constructor or setMapPointsSrc sets it.
     */
    private float[] mapPointsSrc, mapPointsDst = new float[10];
    
    float mX, mY;
    float mScaleSize = 1.0f;
    int mShapeid = 0;
    float mRotation = 0.0f;
    
    private boolean mIsFitWidth = false;
    private boolean mIsFitHeight = false;
    private boolean mIsLock = false;
    
    float mCenterX = 0.0f;
    float mCenterY = 0.0f;
    /**
     * Bitmap-to-page ratios per axis; they stay 0 until a constructor sets them.
     */
    float mFullScaleWidth, mFullScaleHeight;
    
    String mDraftDir;
    String mImgName;
    String mImgPath;
    
    public static final float iosCenterX = (float) 483;
    public static final float iosCenterY = (float) 345;
    
    public void setImgPath(String path)
    {
    	mImgPath = path;
    }
    
    public String getImgPath(){
    	return mImgPath;
    }

    public void setImgName(String name)
    {
    	mImgName = name;
    }
    
    public String getImgName(){
    	return mImgName;
    }
    
    
    public float getFullScaleWidth(){
    	return mFullScaleWidth;
    }
    
    public float getFullScaleHeight(){
    	return mFullScaleHeight;
    }
    
    /**
     * At scale 1 the full ratio itself is returned: a page of 1000 and a bitmap of 500 give 2.
     * Otherwise it returns the factor from the current scale to full, so scale 0.5 gives 4. A
     * scale of 0 yields Infinity.
     */
    public float getScaleToFullWidth(){
    	// if scale = 100%, it will scale to full screen. 
    	if(mScaleSize == 1f)
    		return mFullScaleWidth;
    	if(mScaleSize == mFullScaleWidth)
    		return 1f;
    	return mFullScaleWidth/mScaleSize;
    }
    
    /**
     * Same rule, using the height ratio.
     */
    public float getScaleToFullHeight(){
    	// if scale = 100%, it will scale to full screen. 
    	if(mScaleSize == 1f)
    		return mFullScaleHeight;
    	if(mScaleSize == mFullScaleHeight)
    		return 1f;
    	return mFullScaleHeight/mScaleSize;
    }
    
    public void setCenterXY(float x, float y){
    	mCenterX += x;
    	mCenterY += y;
    }
    
    public void setCenterXYDuplicate(float x, float y){
    	mCenterX = x;
    	mCenterY = y;
    }
    
    public float getCenterX(){
    	return mCenterX; 
    }
    
    public float getCenterY(){
    	return mCenterY;
    }
    
    public void setXY(float x, float y){
    	mX += x;
    	mY += y;
    }
    
    public void setXYDuplicate(float x, float y){
    	mX = x;
    	mY = y;
    }
    
    public float getX(){
    	return mX;
    }
    
    public float getY(){
    	return mY;
    }
    
    /**
     * Returns the internal array, so writes by the caller change this sticker.
     */
    public float[] getMapPointsDst(){
    	return mapPointsDst;
    }
    
    public void setScaleSize(float scale){
    	mScaleSize = scale;
    }
    
    public float getScaleSize(){
    	return mScaleSize;
    }
    
    public void setShapeId(int id){
    	mShapeid = id;
    }
    
    public int getShapeId(){
    	return mShapeid;
    }
    public Bitmap getBitmap(){
    	return mBitmap;
    }
    public boolean isFocusable(){
    	return mIsFocusable;
    }
    /**
     * Returns the live Matrix, so changes made by callers alter this sticker's placement.
     */
    public Matrix getMatrix(){
    	return mMatrix;
    }
    public Paint getBorderPaint(){
    	return mBorderPaint;
    }
    
    public float[] getMapPointsSrc(){
    	return mapPointsSrc;
    }
    public void setBitmap(Bitmap bitmap){
    	mBitmap = bitmap;
    }
    public void setMapPointsSrc(float[] pointsSrc){
    	mapPointsSrc = pointsSrc;
    }
    public void setFocusable(boolean IsFocusable){
    	mIsFocusable = IsFocusable;
    }
    public void setMatrix(Matrix matrix){
    	mMatrix = matrix;
    }
    public void setBorderPaint(Paint paint){
    	mBorderPaint = paint;
    }
    // adds the given degrees to the current rotation
    public void setRotation(float degree){
    	
    	mRotation += degree;
    }
    
    public float getRotation(){
    	return mRotation;
    }
    
    public void setIsFitWidth(boolean isFitWidth){
    	mIsFitWidth = isFitWidth;
    }
    
    public boolean getIsFitWidth(){
    	return mIsFitWidth;
    }
    
    public void setIsFitHeight(boolean isFitHeight){
    	mIsFitHeight = isFitHeight;
    }
    
    public boolean getIsFitHeight(){
    	return mIsFitHeight;
    }
    
    public void setIsLock(boolean isLock){
    	mIsLock = isLock;
    }
    
    public boolean getIsLock(){
    	return mIsLock;
    }
    
    /**
     * Recycles once and nulls the field, so later calls do nothing; any exception or error from
     * recycle is swallowed.
     */
    public void relase() {
		try {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
		} catch (Exception e) {
		} catch (Error e) {
		}
	}
    
    public void changeSticker(JSONObject jsonObject, int shapeid){
    	if(Sticker.this.getShapeId() != shapeid)
    		return;
    }
    
    /**
     * Absolute counterparts of the additive setXY, setCenterXY and setRotation.
     */
    public void setEditXY(float x, float y){
    	mX = x;
    	mY = y;
    }
    
    public void setEditCenterXY(float centerX, float centerY){
    	mCenterX = centerX;
    	mCenterY = centerY;
    }
    
    public void setEditRotate(float rotate){
    	mRotation = rotate;
    }
    
    public void setEditScaleSize(float scaleSize){
    	mScaleSize = scaleSize;
    }
    
    
    /**
     * A null bitmap returns at once, leaving the matrix, paint and point arrays null and the full
     * ratios 0.
     */
    public Sticker(Bitmap bitmap, int width, int height){
    	if(bitmap == null) return;
    	
    	mBitmap = bitmap;
        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setFilterBitmap(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2);
        mBorderPaint.setColor(Color.parseColor("#3883d8"));
        mMatrix = new Matrix();
        
        // Centred on the page, in pixels: width 1000 and bitmap width 600 give cx 200, as the
        // recorder records it. setXY and setCenterXY add to zero here, so they act as plain
        // assignment.
        float cx = (width - bitmap.getWidth()) / 2f;
        float cy = (height - bitmap.getHeight()) / 2f;
        mMatrix.postTranslate(cx, cy);
        setXY(cx, cy);
        setCenterXY((float)width/2, (float)height/2);
        
        // Ratio that would stretch the bitmap to the page: a page of 1000 and a bitmap of 500 give
        // 2.0.
        mFullScaleWidth = (float)width / (float)bitmap.getWidth();
        mFullScaleHeight = (float)height / (float)bitmap.getHeight();
        
        float w = (float)bitmap.getWidth();
        float h = (float)bitmap.getHeight();
      
        // 1. 左上2. 右上3. 右下4. 左下
        // 5. 中點
        mapPointsSrc = new  float[]{  
        0, 0,  
        w, 0,  
        w, h,  
        0, h,  
        w/2, h/2  
        };  
    }

	/**
	 * A null bitmap or an absent "data" object throws inside the try, and the catch then leaves
	 * the matrix, paint and point arrays null.
	 */
	public Sticker(Bitmap bitmap, int width, int height, JSONObject jsonObject) { // JSON to draw sticker

		mBitmap = bitmap;

		try {
			JSONObject dataObj = jsonObject.optJSONObject("data");
			// JSON x and y are multiplied by density here (x 100 at density 2 stores 200), and the
			// center is the page center, as in the other constructor.
			setXY((float) dataObj.optDouble("x", 0)
					* DataLoader.getInstance().getDensity(null),
					(float) dataObj.optDouble("y", 0)
							* DataLoader.getInstance().getDensity(null));
			setCenterXY((float) width / 2, (float) height / 2);
			// A missing scale defaults to 0, which the matrix below applies about the page center,
			// shrinking the sticker to that point.
			setScaleSize((float) dataObj.optDouble("scale", 0));
			// The saved rotation goes through Utils.getFlipRealRaotation, and since mRotation
			// starts at 0 the additive setter acts as assignment.
			setRotation(Utils.getFlipRealRaotation((float) dataObj.optDouble("rotation", 0))); 
			setIsFitWidth(dataObj.optBoolean("isFitWidth", false));
			setIsFitHeight(dataObj.optBoolean("isFitHeight", false));
			setIsLock(dataObj.optBoolean("isLock", false));

			mBorderPaint = new Paint();
			mBorderPaint.setAntiAlias(true);
			mBorderPaint.setFilterBitmap(true);
			mBorderPaint.setStyle(Paint.Style.STROKE);
			mBorderPaint.setStrokeWidth(2);
			mBorderPaint.setColor(Color.parseColor("#3883d8"));
			mMatrix = new Matrix();

			// Post operations apply in call order. First the bitmap is scaled to the saved w and h
			// in pixels: w 50 at density 2 on a 200-pixel-wide bitmap gives 0.5. It is then moved
			// to x, y, then scaled and rotated about the page center; reordering them changes
			// where it lands.
			mMatrix.postScale((float) dataObj.optDouble("w", 0)
					* DataLoader.getInstance().getDensity(null)
					/ bitmap.getWidth(), (float) dataObj.optDouble("h", 0)
					* DataLoader.getInstance().getDensity(null)
					/ bitmap.getHeight());
			mMatrix.postTranslate((float) dataObj.optDouble("x", 0)
					* DataLoader.getInstance().getDensity(null),
					(float) dataObj.optDouble("y", 0)
							* DataLoader.getInstance().getDensity(null)); // Define
																			// default
																			// position.
			mMatrix.postScale(getScaleSize(), getScaleSize(), getCenterX(),
					getCenterY());
			mMatrix.postRotate(getRotation(), getCenterX(), getCenterY()); // rotate
																			// by
																			// degrees
																			// (Rx,Ry)
																			// of
																			// whole
																			// matrix

			mFullScaleWidth = (float) width / (float) bitmap.getWidth();
			mFullScaleHeight = (float) height / (float) bitmap.getHeight();

			float w = (float) bitmap.getWidth();
			float h = (float) bitmap.getHeight();

			// 1. 左上 2. 右上 3. 右下 4. 左下
			// 5. 中點
			mapPointsSrc = new float[] { 0, 0, w, 0, w, h, 0, h, w / 2, h / 2 }; // the
																					// location
																					// of
																					// source
																					// image
		} catch (Exception e) {
		} catch (OutOfMemoryError o) {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
		}
	}
	
}
