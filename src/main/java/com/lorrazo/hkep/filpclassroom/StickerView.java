/*
 * Keeps a stack of image stickers over a page, draws each one through its own Matrix, and lets
 * touch gestures, toolbar buttons and incoming JSON records move, scale, rotate, fit, duplicate or
 * delete them. Touches go through dispatchTouchEvent, which picks the topmost sticker whose
 * transformed quad contains the point and then runs a NONE, DRAG, ZOOM or LockDrag mode machine. A
 * short tap toggles focus and the toolbar, and a finished drag or zoom is reported. Each user
 * change becomes a JSON record whose pixel values are divided by screen density, and it is sent to
 * VideoRecordManager. changeSticker, createSticker and deleteSticker apply such records back by
 * shape id, multiplying by density. mCurrentStickerIndex and currentMatrix are shared by all these
 * paths, so the current index must be set before code reads the current sticker.
 */
package com.lorrazo.hkep.filpclassroom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.model.DataLoader;
import com.model.Defines;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.data.DataBase;
import com.lorrazo.hkep.filpclassroom.data.DataImage;
import com.lorrazo.hkep.filpclassroom.data.OperationHandler;
import com.lorrazo.hkep.filpclassroom.data.VideoRecordManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Stickers stay in mStickerList in drawing order: index 0 is drawn first, so the last item appears
 * on top and is also the first one hit-testing checks.
 */
public class StickerView extends View {

	public static final float MAX_SCALE_SIZE = 5f; // 套圖時最大縮放大小
	public static final float MIN_SCALE_SIZE = 0.5f; // 套圖時最小縮放大小
	
	/**
	 * The gesture mode is held in mode. DRAG and ZOOM act on the current sticker, LockDrag marks a
	 * press on a locked sticker that can only toggle focus on a tap, and NONE ignores moves.
	 */
	private static final int NONE = 0; // 初始狀態
	private static final int DRAG = 1; // 移動狀態
	private static final int ZOOM = 2; // 縮放狀態
	private static final int LockDrag = 3;// 鎖定狀態
	/**
	 * Change-type codes passed to getImgChangeObj with operation 4 messages; their range is
	 * separate from the gesture modes above.
	 */
	private static final int FitWidth = 101;// 充滿寬度
	private static final int FitHeight = 102;// 充滿高度
	private static final int ChangeRotate = 103;// 改變旋轉
	private static final int ChangeZoom = 104;// 改變縮放
	private static final int ChangeDrag = 105;// 改變拖拉
	
	private RectF mViewRect;
	/**
	 * Scratch corners rewritten by every isInContent call, so they hold the last sticker tested,
	 * not necessarily the current one.
	 */
	private PointF mContentDstLeftTopPoint = new PointF();
	private PointF mContentDstRightTopPoint = new PointF();
	private PointF mContentDstLeftBottomPoint = new PointF();
	private PointF mContentDstRigintBottomPoint = new PointF();
	private ArrayList<Sticker> mStickerList = new ArrayList<Sticker>();
	/**
	 * Index into mStickerList of the sticker being acted on, or -1 for none; set by hit-testing,
	 * setWaterMark and createSticker.
	 */
	private int mCurrentStickerIndex = -1;
	
	/**
	 * Angle and finger spacing captured when the second finger lands; ZOOM moves are measured
	 * against these, so each move is absolute from the gesture start rather than cumulative.
	 */
	private float oldRotation = 0;
	private float mLastPointX;
	private float mLastPointY;
	
	private float startDis;
	private PointF midPoint;
	/**
	 * Snapshot of the current sticker's matrix at zoom start, restored before each ZOOM move
	 * applies the new scale and rotation; the toolbar handlers and changeSticker also use it as a
	 * temporary copy.
	 */
	private Matrix currentMatrix = new Matrix();
	String mImgPath;
	String mDraftDirs;
	
	FlipImageToolbarView mFlipImageToolbarView;
	int mPageWidth;
	int mPageHeight;
	int mode = NONE;
	/**
	 * Latest zoom ratio and rotation delta, committed to the sticker's stored scale and rotation
	 * on ACTION_UP.
	 */
	float mChangeScale;
	float mRotation;
	
	Context mContext;
	ToolbarListener mToolbarListener;
	/**
	 * Set once a drag actually moves the sticker; a quick ACTION_UP counts as a tap only while
	 * this is false.
	 */
	boolean mIsMove;
	boolean mIsCleanCanvas = false;
	boolean isZoom;
	
	public StickerView(Context context) {
		this(context, null);
	}

	/**
	 * Only this constructor builds the toolbar listener. The one-argument constructor reaches it
	 * through delegation, but a view built through the three-argument constructor alone has no
	 * listener until initToolbarListener is called.
	 */
	public StickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initToolbarListener();
	}
	
	public StickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext=context;
	}
	
	public void setDraftDirs2(String draftDirs){
		mDraftDirs = draftDirs;
	}
	
	public void setPageParams(int pageWidth, int pageHeight){
		mPageWidth = pageWidth;
		mPageHeight = pageHeight;
	}
	
	public void setImgPath(String imgPath) {
		mImgPath = imgPath;
	}
	
	/**
	 * Adds a new sticker on top with the shape id OperationHandler currently holds and makes it
	 * current. The duplicate handler relies on this and reads the new copy back through
	 * mCurrentStickerIndex.
	 */
	public void setWaterMark(String path, String name, Bitmap bitmap) {
		Sticker tempSticker = new Sticker(bitmap, mPageWidth, mPageHeight);
		tempSticker.setShapeId(OperationHandler.getInstance().getShapeId());
		tempSticker.setImgPath(path);	
		tempSticker.setImgName(name);
		mStickerList.add(tempSticker);
		mCurrentStickerIndex = mStickerList.size() - 1;
		postInvalidate();
	}

	
	/**
	 * Toolbar button presses come back through mToolbarListener.onItemClick, together with the
	 * sticker the toolbar was given by setStick.
	 */
	public void setFlipImageToolbarView(FlipImageToolbarView flipImageToolbarView) {
		mFlipImageToolbarView = flipImageToolbarView;
		mFlipImageToolbarView.setToolbarListener(mToolbarListener);
	}
	
	public void setFlipImageToolbarViewVisible(int visible) {
		if(mFlipImageToolbarView == null)
			return;
		mFlipImageToolbarView.setVisibility(visible);
	}
	
	/**
	 * Builds the toolbar handler. Each branch edits the given sticker's matrix or the list,
	 * redraws, and reports the change to VideoRecordManager.
	 */
	public void initToolbarListener(){
		mToolbarListener = new ToolbarListener() {
			
			@Override
			public void onItemClick(Sticker stick, int itemID) {
				switch (itemID) {
				case R.id.group_delete:
					if (mStickerList == null || mStickerList.size() <= 0)
						return;
					// The undo record is built before relase and removal, so it reads the
					// sticker's position, bitmap size, rotation and flags first.
					JSONObject undoObj = getDeleteImageUndoObj(stick);
					stick.relase();
					mStickerList.remove(stick);
					mCurrentStickerIndex = -1;
					setFlipImageToolbarViewVisible(View.GONE);
					invalidate();
					VideoRecordManager.getInstance().sendMessage(11, getDeleteImageObj(stick), undoObj);  //刪除圖片
					// Clearing the out-of-memory flag here is what lets the duplicate branch run
					// again after a failure.
					OperationHandler.getInstance().setIsOutofMemory(false);	//再度操作時設回false還原狀態
					break;
					
				case R.id.group_duplicate:
					
					if(OperationHandler.getInstance().getIsOutofMemory())
						return;
					
					// Caps the page at ten stickers before any bitmap is decoded.
					if (mStickerList != null && mStickerList.size() >= 10) {
						Defines.showMsgDialog(mContext, R.string.out_of_memory_img_30);
						return;
					}
					
					// A new shape id is made before setWaterMark reads getShapeId, so the copy and
					// its duplicate record carry the new id rather than the source's id.
					OperationHandler.getInstance().changeShapeId();		//改變流水號id 為duplicate 更新用
					String path = "";
					path = stick.getImgPath();
					if (Utils.isTextEmpty(path) || mStickerList == null || mStickerList.size() <= 0)
						return;
					// Strips a trailing .jpg and appends it again, so a source path of a/b.jpg and
					// one of a/b both load the file a/b.jpg.
					if (path.endsWith(".jpg")) {
						path = path.substring(0, path.lastIndexOf("."));
					}
					
					Bitmap bitmap = null;
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inTempStorage = new byte[100 * 1024];
						// ARGB_4444 stores two bytes per pixel, against four for ARGB_8888.
						options.inPreferredConfig = Bitmap.Config.ARGB_4444;
						options.inPurgeable = true;
						options.inInputShareable = true;
						String path2 = path + ".jpg";
						File file = new File(path2);
						FileInputStream fs =null;
						fs = new FileInputStream(file);
						bitmap= BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);
						try{
							fs.close();
						}catch(Exception s){
							s.printStackTrace();
						}
		
						// setWaterMark appends the copy and makes it current, so the get below
						// returns the new sticker. That sticker then takes the source's position,
						// centre, matrix, scale and rotation.
						setWaterMark(stick.getImgPath(), stick.getImgName(), bitmap);
						Sticker tempStick = mStickerList.get(mCurrentStickerIndex);
						tempStick.setXYDuplicate(stick.getX(), stick.getY());
						tempStick.setCenterXYDuplicate(stick.getCenterX(), stick.getCenterY());
						currentMatrix.set(stick.getMatrix());
						tempStick.getMatrix().set(currentMatrix);
						tempStick.setScaleSize(stick.getScaleSize());
						tempStick.setRotation(stick.getRotation());
						postInvalidate();
						VideoRecordManager.getInstance().sendMessage(3, "duplicate", getImgDuplicate(tempStick));
					} catch (Exception e) {}
					catch (OutOfMemoryError e) {
						if (bitmap != null)
							bitmap.recycle();
						if(mContext instanceof FlipClassroomRecordVideoActivity){
							OperationHandler.getInstance().showOutofMemoryDialog(mContext);
						}
					}
					break;

				case R.id.group_full_height:
					// Copies the matrix into currentMatrix and back, which leaves currentMatrix
					// holding the pre-scale transform. The scale then grows about the sticker's
					// centre.
					currentMatrix.set(stick.getMatrix());
					stick.getMatrix().set(currentMatrix);
					stick.getMatrix().postScale(stick.getScaleToFullHeight(), stick.getScaleToFullHeight(), (float) (stick.getCenterX()), (float) (stick.getCenterY()));
					stick.setScaleSize(stick.getFullScaleHeight());
					// Fit height and fit width are kept mutually exclusive.
					stick.setIsFitHeight(true);		
					stick.setIsFitWidth(false);		
					invalidate();
					VideoRecordManager.getInstance().sendMessage(4, getImgChangeObj(stick, FitHeight)); //充滿垂直
					break;
					
				case R.id.group_full_width:
					currentMatrix.set(stick.getMatrix());
					stick.getMatrix().set(currentMatrix);
					stick.getMatrix().postScale(stick.getScaleToFullWidth(), stick.getScaleToFullWidth(), (float) (stick.getCenterX()), (float) (stick.getCenterY()));
					stick.setScaleSize(stick.getFullScaleWidth());
					stick.setIsFitHeight(false);		
					stick.setIsFitWidth(true);		
					invalidate();
					VideoRecordManager.getInstance().sendMessage(4, getImgChangeObj(stick, FitWidth)); //充滿水平
					break;
				case R.id.group_rotate_90:
					currentMatrix.set(stick.getMatrix());
					stick.getMatrix().set(currentMatrix);
					// Turns the image a further 90 degrees about its centre, on top of any earlier
					// rotation.
					stick.getMatrix().postRotate(90, stick.getCenterX(), stick.getCenterY());
					stick.setRotation(90);
					invalidate();
					VideoRecordManager.getInstance().sendMessage(4, getImgChangeObj(stick, ChangeRotate)); //改變旋轉
					break;
				}
				
			}
		};
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mStickerList.size() <= 0)
			return;
		
		// A new draw filter is set on every frame; it turns on anti-aliasing and bitmap filtering
		// for the matrix-transformed bitmaps.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		
		for (int i = 0; i < mStickerList.size(); i++) {
			Sticker sticker = mStickerList.get(i);
			try {
				// Maps the sticker's source points through its matrix. The outline joins the
				// mapped pairs (0,1), (2,3), (4,5) and (6,7) in order and back to the first, and
				// values 8 and 9 are read by canStickerMove.
				sticker.getMatrix().mapPoints(sticker.getMapPointsDst(),
						sticker.getMapPointsSrc());
				// Exceptions for one sticker are swallowed, so the others still draw.
				try{
					canvas.drawBitmap(sticker.getBitmap(), sticker.getMatrix(),
							null);
					if (sticker.isFocusable()) {
						canvas.drawLine(sticker.getMapPointsDst()[0],
								sticker.getMapPointsDst()[1],
								sticker.getMapPointsDst()[2],
								sticker.getMapPointsDst()[3],
								sticker.getBorderPaint());
						canvas.drawLine(sticker.getMapPointsDst()[2],
								sticker.getMapPointsDst()[3],
								sticker.getMapPointsDst()[4],
								sticker.getMapPointsDst()[5],
								sticker.getBorderPaint());
						canvas.drawLine(sticker.getMapPointsDst()[4],
								sticker.getMapPointsDst()[5],
								sticker.getMapPointsDst()[6],
								sticker.getMapPointsDst()[7],
								sticker.getBorderPaint());
						canvas.drawLine(sticker.getMapPointsDst()[6],
								sticker.getMapPointsDst()[7],
								sticker.getMapPointsDst()[0],
								sticker.getMapPointsDst()[1],
								sticker.getBorderPaint());
					}
					
				}catch(Exception e){}
			}catch(Exception e){}
		}
	}
	
	/**
	 * Accepts a drag step only if the point at mapped values 8 and 9 of the current sticker, moved
	 * by the step, stays inside mViewRect. For example, that point at (100,100) with a step of
	 * (20,-5) tests (120,95). The mapped values come from the last onDraw.
	 */
	private boolean canStickerMove(float paramFloat1, float paramFloat2) {
		float f1 = paramFloat1 + mStickerList.get(mCurrentStickerIndex).getMapPointsDst()[8];
		float f2 = paramFloat2 + mStickerList.get(mCurrentStickerIndex).getMapPointsDst()[9];
		if (mViewRect.contains(f1, f2))
			return true;
		return false;
	}
	
	@SuppressLint("ClickableViewAccessibility") 
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// mViewRect is built from the measured size on the first touch and is not updated after
		// that.
		if (mViewRect == null)
			mViewRect = new RectF(0,0,this.getMeasuredWidth(),this.getMeasuredHeight());

		// With no stickers, every event is consumed and nothing is done.
		if (mStickerList == null || mStickerList.size() <= 0)
			return true;
		float f1 = event.getX();
		float f2 = event.getY();
		Sticker sticker = null;
		// mCurrentStickerIndex may be -1; in that case get throws and sticker stays null.
		try{
			sticker = mStickerList.get(mCurrentStickerIndex);
		}catch(Exception e){}
		switch (event.getAction()) {
		// Hit-testing runs again here and sets mCurrentStickerIndex to the topmost sticker under
		// the finger. A locked sticker only allows a tap; any other sticker starts a drag from
		// this point.
		case MotionEvent.ACTION_DOWN:
			if (isTouchInSticker(f1, f2)) {
				try{
					sticker = mStickerList.get(mCurrentStickerIndex);
				}catch(Exception e){}
				if(sticker == null)
					return true;
				if (sticker.getIsLock()) {
					mode = LockDrag;
					break;
				}
				
				mode = DRAG;
				mLastPointY = f2;
				mLastPointX = f1;
				break;
			} else {
				mCurrentStickerIndex = -1;
				changeStickerFocus(false);
				invalidate();
				return false;
			}
		// This deprecated constant matches a pointer-down whose pointer index is 1. The hit test
		// still uses the first finger's coordinates from getX and getY.
		case MotionEvent.ACTION_POINTER_2_DOWN:	//第二指按下
			if(isTouchInSticker(f1, f2)){
				if(sticker == null){
					try{
						sticker = mStickerList.get(mCurrentStickerIndex);
					}catch(Exception e){}
				}
				if(sticker == null)
					return true;
				if(sticker.getIsLock()){
					mode = NONE;
				}else{
					mode = ZOOM;
					oldRotation = rotation(event);
				    // The matrix snapshot is only taken when the fingers are more than 10 pixels
				    // apart.
				    startDis = distance(event);
					if (startDis > 10f) {
						midPoint = mid(event);
						currentMatrix.set(sticker.getMatrix());
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == ZOOM) {
				if(sticker == null || sticker.getIsLock()){
					return true;
				}
				// Each move resets the matrix to the snapshot and applies the total ratio and
				// angle since the second finger landed. For example, a start spacing of 200 and a
				// current spacing of 300 give a scale of 1.5 about the sticker's centre.
				float f = distance(event);
				if (f > 10f) {
					mRotation = rotation(event) - oldRotation;
					mChangeScale = f / startDis;
					try{
						sticker.getMatrix().set(currentMatrix);
						sticker.getMatrix().postScale(mChangeScale, mChangeScale, sticker.getCenterX(), sticker.getCenterY());
						sticker.getMatrix().postRotate(mRotation, sticker.getCenterX(), sticker.getCenterY());
						
						// Normalises the stored angle into -180 to 180 after it has been applied
						// to the matrix; for example, -200 becomes 160.
						if(mRotation < -180) {
							mRotation = mRotation + 360;
						}else if (mRotation > 180) {
							mRotation = mRotation - 360;
						}
						invalidate();
					}catch(Exception e){}
				}
			} else if (mode == DRAG){
				// Moves of 5 pixels or less on both axes are ignored. mLastPoint only advances on
				// an accepted step, so small moves add up until one crosses the threshold. For
				// example, starting from (0,0), a finger at (3,4) is ignored, while a finger at
				// (6,4) moves the sticker by (6,4).
				float f3 = f1 - mLastPointX;
				float f4 = f2 - mLastPointY;
				if (Math.abs(f3) > 5f || Math.abs(f4) > 5f) {
					if(sticker == null || sticker.getIsLock()){
						return true;
					}
					mIsMove = true;
					if((Math.sqrt(f3*f3+f4*f4) > 2) && canStickerMove(f3, f4)){
						//要記錄XY 量測文件位置用
						sticker.getMatrix().postTranslate(f3, f4);
						// setXY and setCenterXY receive the step, not an absolute point.
						sticker.setXY(f3, f4);
						sticker.setCenterXY(f3, f4);
						postInvalidate();
						mLastPointX = f1;
						mLastPointY = f2;
					}else{
						mIsMove = false;
					}
				}else{
					mIsMove = false;
				}
			} else {
				// Moves in NONE and LockDrag modes are consumed without any change.
				return true;
			}
			break;
			
		case MotionEvent.ACTION_CANCEL:
			mLastPointX = 0;
			mLastPointY = 0;
			mIsMove = false;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_UP:
			// A locked sticker can only toggle its focus and the toolbar on a tap. After that the
			// handler reaches the lock check below and returns.
			if(mode == LockDrag) {//鎖定狀態
				if ((event.getEventTime() - event.getDownTime()) < 150 && mIsMove == false) {	//手指按住少於150ms為點選 
					if(sticker.isFocusable()){
						sticker.setFocusable(false);
						setFlipImageToolbarViewVisible(View.GONE);
					}else{
						setFocusSticker(mCurrentStickerIndex);
						mFlipImageToolbarView.setVisibility(View.VISIBLE);
						mFlipImageToolbarView.setStick(sticker);
					}
					invalidate();
				}
				mode = NONE;
			}

			if (sticker == null || sticker.getIsLock()) {	//無圖或已鎖定時重設mode
				mode = NONE;
				return true;
			}
			
			// A tap toggles focus; a longer press or a moved drag is reported as a drag change.
			if (mode == DRAG) {
				if ((event.getEventTime() - event.getDownTime()) < 150 && mIsMove == false)	//手指按住少於150ms為點選
				{
					if(sticker.isFocusable()){
						sticker.setFocusable(false);
						setFlipImageToolbarViewVisible(View.GONE);
					}else{
						setFocusSticker(mCurrentStickerIndex);
						mFlipImageToolbarView.setVisibility(View.VISIBLE);
						mFlipImageToolbarView.setStick(sticker);
					}
					invalidate();
				} else {
					VideoRecordManager.getInstance().sendMessage(4, getImgChangeObj(sticker, ChangeDrag));	//改變拖移
				}
			}else if(mode == ZOOM){
				try{
					// The new scale is the current sticker's stored scale times the final zoom
					// ratio, so 1.2 times 1.5 gives 1.8. The normalised gesture angle is passed to
					// setRotation.
					sticker.setScaleSize(getScaleSize() * mChangeScale);
					sticker.setRotation(mRotation);
				}catch(Exception e){}
				VideoRecordManager.getInstance().sendMessage(4, getImgChangeObj(sticker, ChangeZoom));		//改變縮放
			}
			mode = NONE;
			break;
		}
		return true;
	}
	
	/**
	 * Builds an operation 4 change record. Position, centre and bitmap size are divided by screen
	 * density, so at a density of 2 an x of 300 pixels is stored as 150, and width and height are
	 * truncated to int.
	 */
	public JSONObject getImgChangeObj(Sticker sticker, int changeType) {
		DataBase imgObj = new DataBase();
		imgObj.setOperation(4);
		imgObj.setTime(OperationHandler.getInstance().getTime());
		imgObj.setShapeId(sticker.getShapeId());
		DataImage image = new DataImage();
		image.setX(sticker.getX() / DataLoader.getInstance().getDensity(mContext));
		image.setY(sticker.getY() / DataLoader.getInstance().getDensity(mContext));
		image.setCenterX(sticker.getCenterX() / DataLoader.getInstance().getDensity(mContext));
		image.setCenterY(sticker.getCenterY() / DataLoader.getInstance().getDensity(mContext));
		// If reading the bitmap size fails, width and height are left unset and the record is
		// still built.
		try {
			image.setW((int)(sticker.getBitmap().getWidth() / DataLoader.getInstance().getDensity(mContext)));
			image.setH((int)(sticker.getBitmap().getHeight() / DataLoader.getInstance().getDensity(mContext)));
		} catch (Exception e) {}

		image.setRotation(Utils.getFlipRealRadian(sticker.getRotation()));

		image.setScale(sticker.getScaleSize());
		image.setPath(sticker.getImgName());
		image.setIsFitWidth(sticker.getIsFitWidth());
		image.setIsFitHeight(sticker.getIsFitHeight());
		image.setIsLock(sticker.getIsLock());
		imgObj.setData(image);
		
		JSONObject jsonObj = imgObj.getJSON("pageid");
		return jsonObj;
	}

	/**
	 * Holds the same fields as getImgChangeObj, with three differences: operation 3, a shape id
	 * read from OperationHandler rather than from the sticker, and lock always false. The
	 * duplicate handler calls it after changeShapeId, so both ids agree.
	 */
	public JSONObject getImgDuplicate(Sticker sticker) {
		DataBase imgObj = new DataBase();
		imgObj.setOperation(3);
		imgObj.setTime(OperationHandler.getInstance().getTime());
		imgObj.setShapeId(OperationHandler.getInstance().getShapeId());
		DataImage image = new DataImage();
		image.setX(sticker.getX() / DataLoader.getInstance().getDensity(mContext));
		image.setY(sticker.getY() / DataLoader.getInstance().getDensity(mContext));
		image.setCenterX(sticker.getCenterX() / DataLoader.getInstance().getDensity(mContext));
		image.setCenterY(sticker.getCenterY() / DataLoader.getInstance().getDensity(mContext));
		try {
			image.setW((int)(sticker.getBitmap().getWidth() / DataLoader.getInstance().getDensity(mContext)));
			image.setH((int)(sticker.getBitmap().getHeight() / DataLoader.getInstance().getDensity(mContext)));
		} catch (Exception e) {}
		image.setRotation(Utils.getFlipRealRadian(sticker.getRotation()));
		image.setScale(sticker.getScaleSize());
		image.setPath(sticker.getImgName());
		image.setIsFitWidth(sticker.getIsFitWidth());
		image.setIsFitHeight(sticker.getIsFitHeight());
		image.setIsLock(false);
		imgObj.setData(image);
		JSONObject jsonObj = imgObj.getJSON("pageid");
		return jsonObj;
	}

	/**
	 * A delete record carries only operation 11, the time and the shape id; getDeleteImageUndoObj
	 * adds the full image state needed to restore the sticker.
	 */
	public JSONObject getDeleteImageObj(Sticker sticker) {
		DataBase imgObj = new DataBase();
		imgObj.setOperation(11);
		imgObj.setTime(OperationHandler.getInstance().getTime());
		imgObj.setShapeId(sticker.getShapeId());
		JSONObject jsonObj = imgObj.getJSON("pageid");
		return jsonObj;
	}

	public JSONObject getDeleteImageUndoObj(Sticker sticker) {
		DataBase imgObj = new DataBase();
		imgObj.setOperation(11);
		imgObj.setTime(OperationHandler.getInstance().getTime());
		imgObj.setShapeId(sticker.getShapeId());
		
		DataImage image = new DataImage();
		image.setX(sticker.getX() / DataLoader.getInstance().getDensity(mContext));
		image.setY(sticker.getY() / DataLoader.getInstance().getDensity(mContext));
		image.setCenterX(sticker.getCenterX() / DataLoader.getInstance().getDensity(mContext));
		image.setCenterY(sticker.getCenterY() / DataLoader.getInstance().getDensity(mContext));
		try {
			image.setW((int)(sticker.getBitmap().getWidth() / DataLoader.getInstance().getDensity(mContext)));
			image.setH((int)(sticker.getBitmap().getHeight() / DataLoader.getInstance().getDensity(mContext)));
		} catch (Exception e) {}
		image.setRotation(Utils.getFlipRealRadian(sticker.getRotation()));
		image.setScale(sticker.getScaleSize());
		image.setPath(sticker.getImgName());
		image.setIsFitWidth(sticker.getIsFitWidth());
		image.setIsFitHeight(sticker.getIsFitHeight());
		image.setIsLock(sticker.getIsLock());
		imgObj.setData(image);
		
		JSONObject jsonObj = imgObj.getJSON("pageid");
		return jsonObj;
	}

	/**
	 * Overrides View.getRotation to report the current sticker's rotation. If the list is
	 * non-empty and mCurrentStickerIndex is -1, get throws.
	 */
	@Override
	public float getRotation() { 		
		if(mStickerList == null || mStickerList.size() == 0)
			return 0;
		return mStickerList.get(mCurrentStickerIndex).getRotation();		
	}	
	
	/**
	 * Read by the ZOOM branch of ACTION_UP as the base for the new scale; the same index rule as
	 * getRotation applies.
	 */
	public float getScaleSize() { 		
		if(mStickerList == null || mStickerList.size() == 0)
			return 0;
		return mStickerList.get(mCurrentStickerIndex).getScaleSize();		
	}	
	
	@SuppressLint("FloatMath")
	private float distance(MotionEvent event) {
	    float x = 0;
	    float y = 0;
	    try{
	    	x = event.getX(1) - event.getX(0);
	    	y = event.getY(1) - event.getY(0);
	    }catch(Exception e){}
	    return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Angle in degrees, from atan2, of the line from pointer 1 to pointer 0, in the range -180 to
	 * 180; it is 0 when there is no second pointer.
	 */
	private float rotation(MotionEvent event) {
		float tempRotate = 0;
		try{
			double delta_x = (event.getX(0) - event.getX(1));
			double delta_y = (event.getY(0) - event.getY(1));
			double radians = Math.atan2(delta_y, delta_x);
			tempRotate = (float)Math.toDegrees(radians);
		}catch(Exception e){}
		return tempRotate;
	}
	
	/**
	 * Midpoint of the first two pointers. Unlike the helpers above it has no guard, so it needs
	 * two pointers.
	 */
	private PointF mid(MotionEvent event) {
	   float x = event.getX(1) + event.getX(0);
	   float y = event.getY(1) + event.getY(0);
	   return new PointF(x / 2f, y / 2f);
	}
	
	/**
	 * Clears focus on every sticker and hides the toolbar, which must already be set.
	 */
	private void changeStickerFocus(boolean isOnlySetFalse) {
		if (mStickerList == null || mStickerList.size() == 0)
			return;
		for (int i = mStickerList.size() - 1; i >= 0; i--) {
			Sticker sticker = mStickerList.get(i);
			if (sticker != null)
				sticker.setFocusable(false);
		}
		mFlipImageToolbarView.setVisibility(View.GONE);
	}
	
	/**
	 * Scans from the end of the list so that, when stickers overlap, the one drawn on top wins.
	 * Sets mCurrentStickerIndex to the hit, or to -1.
	 */
	private boolean isTouchInSticker(float x, float y) {
		if (mStickerList == null || mStickerList.size() == 0)
			return false;
		for (int i = mStickerList.size()-1; i >= 0; i--) {
			Sticker sticker = mStickerList.get(i);
			if (isInContent(x, y, sticker)) {
				mCurrentStickerIndex = i;
				return true;
			}
		}
		mCurrentStickerIndex = -1;
		return false;
	}

	// 以射線法判斷觸點是否在圖片變換後的四邊形內
	private boolean isInContent(float x, float y, Sticker sticker) {
		// Corners come from the affine matrix values: 0 and 1 scale and skew x, 2 is the x
		// translation, 3 and 4 skew and scale y, and 5 is the y translation. Perspective values
		// are not used.
		float firstPoint = 0.0F;
		float[] arrayOfFloat = new float[9];

		sticker.getMatrix().getValues(arrayOfFloat);
		
		mContentDstLeftTopPoint.x = arrayOfFloat[0]
				* firstPoint + arrayOfFloat[1] * firstPoint
				+ arrayOfFloat[2];
		
		mContentDstLeftTopPoint.y = arrayOfFloat[3]
				* firstPoint + arrayOfFloat[4] * firstPoint
				+ arrayOfFloat[5];
		
		mContentDstRightTopPoint.x = arrayOfFloat[0]
				* sticker.getBitmap().getWidth() + arrayOfFloat[1]
				* firstPoint + arrayOfFloat[2];
		
		mContentDstRightTopPoint.y = arrayOfFloat[3]
				* sticker.getBitmap().getWidth() + arrayOfFloat[4]
				* firstPoint + arrayOfFloat[5];
		
		mContentDstLeftBottomPoint.x = arrayOfFloat[0]
				* firstPoint + arrayOfFloat[1]
				* sticker.getBitmap().getHeight() + arrayOfFloat[2];
		
		mContentDstLeftBottomPoint.y = arrayOfFloat[3]
				* firstPoint + arrayOfFloat[4]
				* sticker.getBitmap().getHeight() + arrayOfFloat[5];
		
		mContentDstRigintBottomPoint.x = arrayOfFloat[0]
				* sticker.getBitmap().getWidth() + arrayOfFloat[1]
				* sticker.getBitmap().getHeight() + arrayOfFloat[2];
		
		mContentDstRigintBottomPoint.y = arrayOfFloat[3]
				* sticker.getBitmap().getWidth() + arrayOfFloat[4]
				* sticker.getBitmap().getHeight() + arrayOfFloat[5];
		
		PointF target = new PointF(x, y);

		int count = 0;
		PointF[] triangle = {mContentDstLeftTopPoint,mContentDstRightTopPoint,
				mContentDstRigintBottomPoint,mContentDstLeftBottomPoint};
		for (int i = 0,size = triangle.length; i < size; i++) {
			PointF p0 = triangle[i];
			PointF p1 = triangle[(i + 1) % triangle.length];
			// Horizontal edges are skipped. The half-open test, min <= y < max, counts a vertex
			// shared by two edges only once.
			if (p0.y == p1.y)
				continue;
			if (target.y < Math.min(p0.y, p1.y))
				continue;
			if (target.y >= Math.max(p0.y, p1.y))
				continue;
			// crossX is where the edge meets the horizontal line through the touch, and only
			// crossings to its right are counted. For example, a 100 by 50 bitmap translated to
			// (10,20) has corners (10,20), (110,20), (110,70) and (10,70). A touch at (50,40)
			// crosses only the right edge, at x 110, so the count is 1 and the touch is inside.
			double crossX = (double) (target.y - p0.y) * (double) (p1.x - p0.x)
					/ (double) (p1.y - p0.y) + (double) p0.x;
			if (crossX > target.x)
				count++;
		}
		
		return (count % 2 == 1)?true:false;
	}
	
	public interface ToolbarListener{
		void onItemClick(Sticker stick, int itemID);
	}

	/**
	 * Releases every sticker's resources and empties the list; mCurrentStickerIndex is left
	 * unchanged.
	 */
	public void release(){
		if (mStickerList == null || mStickerList.size() == 0)
			return;
		for (Sticker sticker : mStickerList) {
			if(sticker != null)
				sticker.relase();
		}
		System.gc();
		mStickerList.clear();
	}
	
	/**
	 * Removes the current sticker by index without calling relase; the index always ends at -1.
	 */
	public void doDeleteSticker() {
		if (mCurrentStickerIndex >= 0) {
			mStickerList.remove(mCurrentStickerIndex);
			mCurrentStickerIndex = mStickerList.size() - 1;
			invalidate();
		}
		mCurrentStickerIndex = -1;
	}
	
	/**
	 * Gives focus to exactly one sticker and removes it from the rest; an index outside the list
	 * leaves none focused.
	 */
	private void setFocusSticker(int currentIndex){
		mCurrentStickerIndex = currentIndex;
		for(int i = 0; i < mStickerList.size(); i++){
			if(i == currentIndex)
				mStickerList.get(i).setFocusable(true);
			else
				mStickerList.get(i).setFocusable(false);
		}
	}	
	
	
	/***********放大到寬/高************/
	public void setPicToParentWidth(){
		// setScale replaces the whole matrix, so translation and rotation are dropped and the
		// image width is made to match the view. For example, a view 1080 wide and a bitmap 540
		// wide give a scale of 2. The sticker's stored scale and fit flags stay unchanged.
		if(mCurrentStickerIndex >= 0){
			float scaleWidth = ((float)getWidth()) / mStickerList.get(mCurrentStickerIndex).getBitmap().getWidth();
			mStickerList.get(mCurrentStickerIndex).getMatrix().setScale(scaleWidth, scaleWidth);
			invalidate();
		}
	}	
	public void setPicToParentHeight(){
		// Same as the width case but matched to the view height, with the matrix again fully
		// replaced.
		if(mCurrentStickerIndex >= 0){
			float scaleHeight = ((float)getHeight()) / mStickerList.get(mCurrentStickerIndex).getBitmap().getHeight();
			mStickerList.get(mCurrentStickerIndex).getMatrix().setScale(scaleHeight, scaleHeight);
			invalidate();
		}
	}

	/**
	 * Empties the list and clears the current index without calling relase on the stickers; no
	 * file is written here.
	 */
	public void saveBitmapToFile(){
		mStickerList.clear();
		mCurrentStickerIndex = -1;
		invalidate();
	}

	
	/**
	 * Restores a sticker from a record. obj must be non-null, and a missing shapeid gives 0.
	 */
	public void createSticker(String path, String name, Bitmap bitmap,JSONObject obj) {
		Sticker tempSticker = new Sticker(bitmap, mPageWidth, mPageHeight, obj);
		tempSticker.setShapeId(obj.optInt("shapeid",0));
		tempSticker.setImgPath(path);	
		tempSticker.setImgName(name);
		mStickerList.add(tempSticker);
		mCurrentStickerIndex = mStickerList.size() - 1;
		invalidate();
	}
	
	/**
	 * Applies a received operation 4 record to the sticker with the given shape id, and only the
	 * first match is changed. Values arrive density-independent and are multiplied by density,
	 * which reverses getImgChangeObj.
	 */
	public void changeSticker(JSONObject obj, int id){
		if (obj == null)
			return;
		
		for(Sticker sticker: mStickerList){
			if (sticker.getShapeId() ==  id){
				try {
				// A record missing either fit flag, or missing both rotation and scale, changes
				// nothing apart from the redraw.
				if(obj.has("isFitWidth") && obj.has("isFitHeight") && (obj.has("rotation") || obj.has("scale"))){
					float x = (float) obj.optDouble("x", 0) * DataLoader.getInstance().getDensity(mContext);
					float y = (float) obj.optDouble("y", 0) * DataLoader.getInstance().getDensity(mContext);
					float centerX = (float) obj.optDouble("centerX", 0) * DataLoader.getInstance().getDensity(mContext);
					float centerY = (float) obj.optDouble("centerY", 0) * DataLoader.getInstance().getDensity(mContext);

					// Translation is the difference from the sticker's stored position, so a
					// record equal to the current state moves nothing.
					float dx = x != sticker.getX() ? x - sticker.getX() : 0;
					float dy = y != sticker.getY() ? y - sticker.getY() : 0;
					sticker.getMatrix().postTranslate(dx, dy);
					sticker.setEditXY(x, y);
					sticker.setEditCenterXY(centerX, centerY);
					currentMatrix.set(sticker.getMatrix());
					sticker.getMatrix().set(currentMatrix);
					
					float rotation = Utils.getFlipRealRaotation((float) obj.optDouble("rotation", 0));
					float changeScale = 1; 
					float scale =  (float) obj.optDouble("scale", 0);
					// Scale and rotation are applied relative to the stored values. A stored scale
					// of 1.0 and a record of 1.5 give a scale step of 1.5, and a converted
					// rotation of 90 with 30 stored turns the image by 60 about its centre.
					if (scale != sticker.getScaleSize()){
						changeScale = scale / sticker.getScaleSize();				
					}
					sticker.getMatrix().postScale(changeScale, changeScale, sticker.getCenterX(), sticker.getCenterY());
					float rotationOffset = rotation - sticker.getRotation();
					sticker.getMatrix().postRotate(rotationOffset, sticker.getCenterX(), sticker.getCenterY());
					sticker.setEditRotate(rotation);
					sticker.setEditScaleSize(scale);
					
					// Fit flags are applied after the record's own scale, as a further scale about
					// the centre.
					if (obj.has("isFitWidth") && obj.optBoolean("isFitWidth", false)){
						currentMatrix.set(sticker.getMatrix());
						sticker.getMatrix().set(currentMatrix);
						sticker.getMatrix().postScale(sticker.getScaleToFullWidth(), sticker.getScaleToFullWidth(), (float) (sticker.getCenterX()), (float) (sticker.getCenterY()));
						sticker.setScaleSize(sticker.getFullScaleWidth());
						sticker.setIsFitHeight(false);		
						sticker.setIsFitWidth(true);
					}
					
					if (obj.has("isFitHeight") && obj.optBoolean("isFitHeight", false)){
						currentMatrix.set(sticker.getMatrix());
						sticker.getMatrix().set(currentMatrix);
						sticker.getMatrix().postScale(sticker.getScaleToFullHeight(), sticker.getScaleToFullHeight(), (float) (sticker.getCenterX()), (float) (sticker.getCenterY()));
						sticker.setEditScaleSize(sticker.getFullScaleHeight());
						sticker.setIsFitHeight(true);		
						sticker.setIsFitWidth(false);
					}
				}
				} catch (Exception e) {} catch(OutOfMemoryError o){
					
				}
				invalidate();
				return;
			}
		}
	}
	
	public void deleteSticker(int id){
		// Returns right after remove, so the for-each loop never advances on the changed list and
		// no ConcurrentModificationException arises.
		for(Sticker sticker: mStickerList){
			if (sticker.getShapeId() ==  id){
					sticker.relase();
					mStickerList.remove(sticker);
					mCurrentStickerIndex = -1;
					invalidate();
				return;
			}
		}
	}
	
	public void cleanCanvas(){
		
	}
	
	/**
	 * Number of stickers on the page, or 0 when the list is null.
	 */
	public int getImageCount() {
		if(mStickerList == null) {
			return 0;
		} else {
			return mStickerList.size();
		}
	}
}
