/*
 * Hosts one recording page as a FrameLayout. It stacks an inflated layout holding a background
 * view, a PDF background image and a sticker view, then a group with the painter and notes views
 * above it, and a bottom image toolbar that starts hidden. Initialisation stops early when
 * MUPDFReaderView yields no core, which leaves the child views null, so most methods null-check
 * them. Page changes are JSON objects keyed by an "operation" code: 2 paths, 3/4/11 stickers, 7
 * background, 12 undo of a path, 13/14/15 notes and 16 paint-list reset. They are replayed in bulk
 * by setPageDataList, autoDraw and resetDestoryImage, or applied one at a time by the undoRedo
 * methods. A Handler registered with MessageManager turns tool changes (17) and repaint requests
 * (18) into onPaint calls, and release unregisters it.
 */
package com.lorrazo.hkep.filpclassroom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.lorrarix.CacheHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.model.DataLoader;
import com.model.Defines;
import com.model.MessageManager;
import com.model.data.toolbox.ToolboxItem;
import com.galmevia.view.AppendViewGoup;
import com.galmevia.view.MUPDFReaderView;
import com.galmevia.view.NotesView;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.data.OperationHandler;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordVideoPageView extends FrameLayout {
	Context mContext;
	MUPDFReaderView mMUPDFReaderView;
	MuPDFCore mMuPDFCore;
	/**
	 * Zero until a setter supplies them or the first global layout measures mGroupView.
	 */
	int mPageWidth, mPageHeight;
	int mCurrentPage = 0;
	View mGroupView;
	View mBackgroundView;
	Handler mHandler;
	AppendViewGoup mAppendViewGoup;
	ImageView mPdfBgImgView;
	FlipNewPainterView mNewPainterView;
	StickerView mStickerView;
	/**
	 * The page's recorded operations, read by setPaintList and autoDraw.
	 */
	JSONArray mPageDataList;
	ToolboxItem mToolboxItem;
	/**
	 * One-shot flag: showPage clears it before drawing, so a page auto-draws only once per
	 * setNeedAutoDraw(true).
	 */
	boolean misNeedAutoDraw = false;
	NotesView mNotesView;
	/**
	 * The path operations (code 2) still in effect after undo (12) and reset (16) entries.
	 * getPaintList creates it lazily.
	 */
	JSONArray mPaintList;
	JSONArray mImageList;
	JSONArray mFcNoteList;

	FlipImageToolbarView mFlipImageToolbarView;
	String mVideoDirsPath;
	
	public RecordVideoPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPageView(context);
	}
	
	public RecordVideoPageView(Context context) {
		super(context);
		initPageView(context);
	}
	
	/**
	 * Returns 0 when initialisation stopped before the sticker view was found.
	 */
	public int getImageCount() {
		if (mStickerView == null) {
			return 0;
		}
		return mStickerView.getImageCount();
	}
	
	public void setVideoDirsPath(String mVideoDirsPath) {
		this.mVideoDirsPath = mVideoDirsPath;
	}
	
	public String getVideoDirsPath() {
		return this.mVideoDirsPath;
	}
	
	public void setCurrentPage(int page) {
		mCurrentPage = page;
	}
	
	public void setNeedAutoDraw(boolean isNeedAutoDraw) {
		misNeedAutoDraw = isNeedAutoDraw;
	}
	
	@SuppressLint("UseSparseArrays")
	public void setPageDataList(JSONArray mPageDataList) {
		this.mPageDataList = mPageDataList;
		setPaintList();
	}
	
	public void setPageWidth(int width) {
		// The size reaches the sticker view only while it has not been laid out (width 0). The
		// current mPageHeight goes with it, even if that is still 0.
		mPageWidth = width;
		if (mStickerView != null) {
			if (mStickerView.getWidth() == 0) {
	        	mStickerView.setPageParams(mPageWidth, mPageHeight);
			}
		}
	}
	
	public void setPageHeight(int height) {
		mPageHeight = height;
		if (mStickerView != null) {
			if (mStickerView.getHeight() == 0) {
				mStickerView.setPageParams(mPageWidth, mPageHeight);
			}
		}
	}
	
	public FlipNewPainterView getFlipNewPainterView() {
		if (mNewPainterView != null) {
			return mNewPainterView;
		}
		return null;
	}
	
	public void clearPagePaint() {
		if (mNewPainterView != null) {
			mNewPainterView.cleanPaint(true);
		}
	}
	
	public void setBackgroundRes(Drawable drawable) {
		// Does nothing when initialisation stopped before the layout was inflated.
		if (mBackgroundView == null) {
			return;
		} else {
			mBackgroundView.setBackgroundDrawable(drawable);
		}
	}
	
	public void setPdfbgImg(Bitmap bitmap) {
	    if (mPdfBgImgView != null && bitmap != null) {
			try {
				// Any exception from setting the bitmap is swallowed, leaving the previous image.
				mPdfBgImgView.setImageBitmap(bitmap);
			} catch (Exception e) {
			}
	    }
	}
	
	public void onResumePageView() {
		if (mToolboxItem != null) {
			if (mAppendViewGoup != null) {
				// Re-sends the toolbox to the append group with code 8, then reapplies the tool
				// and pen settings.
				mAppendViewGoup.notifyAllViews(8, mToolboxItem);
			}
		}
		onPaint();
	}
	
	private void initPageView(Context context) {
		this.mContext = context;
		// The core must exist before anything else. Without it the method returns and every view
		// field stays null.
		mMUPDFReaderView = new MUPDFReaderView(context, DataLoader.getInstance().mFlipPath, "");
		mMuPDFCore = mMUPDFReaderView.getCore();
		if (mMuPDFCore == null) return;
		mMuPDFCore.setIsFC(true);
		
		this.mGroupView = View.inflate(context, R.layout.view_flipclassroom_pageview, null);
		addView(mGroupView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		this.mBackgroundView = mGroupView.findViewById(R.id.view_pageview_bg);
		this.mPdfBgImgView = (ImageView) mGroupView.findViewById(R.id.imageview_pdfbg);
		this.mStickerView = (StickerView) mGroupView.findViewById(R.id.view_sticker);
		// mPageWidth is still 0 while the constructor runs, so the size comes from the group's
		// first layout pass.
		if (mPageWidth == 0) {
			mGroupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					mPageWidth = mGroupView.getWidth();
					mPageHeight = mGroupView.getHeight();
					mStickerView.setPageParams(mPageWidth, mPageHeight);
					// Removing the listener makes only the first layout set the page size.
					mGroupView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		} else {
			mStickerView.setPageParams(mPageWidth, mPageHeight);
		}
        // The painter group is added after mGroupView, so it sits above the background and the
        // stickers. The toolbar needs mStickerView, which was assigned above.
        initNewPainterView(context);
        initFlipImageToolbarView(context);
	}

	public void setStickerViewBitmap(String path, String name, Bitmap bitmap) {
		mStickerView.setWaterMark(path, name, bitmap);
	}
	
	private void initFlipImageToolbarView(Context context) {
		mFlipImageToolbarView = new FlipImageToolbarView(mContext);
		// 500 x 80 dp, centred at the bottom and raised 80 dp. It stays GONE until the sticker
		// view shows it.
		FrameLayout.LayoutParams params  = new FrameLayout.LayoutParams(Utils.dipToPixels(context, 500), Utils.dipToPixels(context, 80), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		params.bottomMargin = Utils.dipToPixels(mContext, 80);
		addView(mFlipImageToolbarView, params);
		mFlipImageToolbarView.setVisibility(View.GONE);
		mStickerView.setFlipImageToolbarView(mFlipImageToolbarView);
	}
	
	@SuppressLint("HandlerLeak")
	private void initNewPainterView(Context context) {
		mNewPainterView = new FlipNewPainterView(context);
		// The tool of the left bar (message 17) and the saved pen settings.
		mToolboxItem = new ToolboxItem(context);
		mNotesView = new NotesView(context, null, mToolboxItem);
		// Notes and paths load from fixed files in the cache directory, rv.tdat and rv.sdat.
		String notePath = CacheHandler.getInstance().getCacheDir(context) + "/rv.tdat";
		String paintPath = CacheHandler.getInstance().getCacheDir(context) + "/rv.sdat";
		mNotesView.showPage(notePath);
		mNewPainterView.showPage(paintPath);
		mAppendViewGoup = new AppendViewGoup(context, mMuPDFCore, false);
		mAppendViewGoup.setAppendViews(mNewPainterView, mNotesView);
		addView(mAppendViewGoup, new FrameLayout.LayoutParams((int) LayoutParams.MATCH_PARENT, (int) LayoutParams.MATCH_PARENT, Gravity.CENTER));
		
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// left bar tool: 0 cursor, 1 pen, 2 text, 3 eraser
				case 17:
					// msg.obj is an Object[] whose first element is the left bar's tab index as an
					// Integer.
					setTool((Integer) ((Object[]) msg.obj)[0]);
					onPaint();
					break;
				// repaint request
				case 18:
					onPaint();	
					break;
				default:
					break;
				}
			}
		};
		// Registered here and removed only by release, not by releaseImage.
		MessageManager.getInstance().setHandlerListenner(mHandler);
		// A page added later takes the tool the left bar has selected.
		if (context instanceof FlipClassroomRecordVideoActivity) {
			// Starts from the left bar's current tab index.
			setTool(((FlipClassroomRecordVideoActivity) context).mRecordVideoLeftGroupView.mCurrentIndex);
		}
		onPaint();
	}

	// The left bar's tabs: 0 cursor (nothing draws or adds notes), 1 pen, 2 text, 3 eraser.
	private void setTool(int tool) {
		// Only the cursor tab (0) forbids input. Tab 1 maps to brush, tab 3 to rubber, and any
		// other index, 0 and 2 included, to note.
		mToolboxItem.setForbidden(tool == 0);
		mToolboxItem.state = tool == 1 ? Defines.Toolbox_Brush : tool == 3 ? Defines.Toolbox_Rubber : Defines.Toolbox_Note;
	}
	
	/**
	 * Same cleanup as releaseImage, plus unregistering the handler so it gets no more messages.
	 */
	public void release() {
		if (mStickerView != null) {
			mStickerView.release();
			mStickerView.cleanCanvas();
		}
		MessageManager.getInstance().removeHandlerListenner(mHandler);
	}
	
	public void releaseImage() {
		if (mStickerView != null) {
			mStickerView.release();
			mStickerView.cleanCanvas();
		}
	}
	
	public void resetDestoryImage(JSONArray imageList) {
		// Replays sticker operations: 3 creates a sticker from "<video dir>/<path>.jpg", 4 changes
		// one by shapeid, 11 deletes one. Entries without "operation", and 3/4 entries without
		// "data", are skipped.
		if (imageList == null || imageList.length() == 0) {
			return;
		}
		for (int index = 0; index < imageList.length(); index++) {
			JSONObject op = imageList.optJSONObject(index);
			if (op == null || !op.has("operation")) {
				continue;
			}
			JSONObject json = null;
			if (op.has("data")) {
				json = op.optJSONObject("data");
			}
			int oper = op.optInt("operation", 0);
			switch (oper) {
			case 3:
				if (json == null) continue;
				String name = json.optString("path");
				// For example, a video dir "/v" and a path "s1" give "/v/s1.jpg".
				String path = getVideoDirsPath() + "/" + name + ".jpg";
				Bitmap bitmap = null;
				try {
					bitmap = BitmapFactory.decodeFile(path);
					setCreateStickerEditDraft(path, name, bitmap, op);
				} catch (Exception e) {
				} catch (OutOfMemoryError e) {
					// Other exceptions are swallowed silently. Out of memory frees any decoded
					// bitmap and shows the memory dialog.
					if (bitmap != null) bitmap.recycle();
					OperationHandler.getInstance().showOutofMemoryDialog(mContext);
				}
				break;
			case 4:
				if (json == null) continue;
				changeSticker(json, op.optInt("shapeid", 0));
				break;
			case 11:
				changeDeleteSticker(op.optInt("shapeid", 0));
				break;
			}
		}
	}
	
	public void showPage() {
		// The flag is cleared first, so a second showPage does not draw again.
		if (misNeedAutoDraw && mNewPainterView != null) {
			misNeedAutoDraw = false;
			float scale = mNewPainterView.getScale();
			// A scale of 0 means the painter has not been laid out. The scale is then derived
			// after layout as core width / painter width / 2; for example, 1200 / 800 / 2 = 0.75.
			if (scale == 0) {
				mNewPainterView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						autoDraw((float) mMuPDFCore.getWidth() / mNewPainterView.getWidth() / 2);
						mNewPainterView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});
			} else {
				autoDraw(scale);
			}

		}
	}
	
	public void autoDraw(float scale) {
		// Walks every page operation in order: 7 sets the background, 11 deletes a sticker,
		// 13/14/15 add, change or delete notes, and 16 replays earlier paths.
		if (mPageDataList == null || mPageDataList.length() == 0) {
			return;
		}
		JSONObject op = null;
		for (int index = 0; index < mPageDataList.length(); index++) {
			op = mPageDataList.optJSONObject(index);
			if (op == null || !op.has("operation")) {
				continue;
			}
			JSONObject json = null;
			if (op.has("data")) {
				json = op.optJSONObject("data");
			}
			int oper = op.optInt("operation", 0);
			switch (oper) {
			case 7:
				setBackgroundRes(Defines.getFlipPageBg(mContext, op.optInt("backgroundType", 0)));
				break;
			case 11:
				changeDeleteSticker(op.optInt("shapeid", 0));
				break;
			case 13:
				if (json == null || mNotesView == null) continue;
				// Note coordinates are passed unscaled with false here. undoRedoFcNote scales them
				// and passes true.
				mNotesView.addFlipNote(json.optDouble("textX", 0), json.optDouble("textY", 0), op.optInt("shapeid", 0), false);
				break;
			case 14:
				if (json == null || mNotesView == null) continue;
				mNotesView.changeFlipNote(json, op.optInt("shapeid", 0));
				break;
			case 15:
				mNotesView.deleteFlipNote(op.optInt("shapeid", 0));
				break;
			case 16:
				// replay earlier paths with stroke color 0, then restore the last stroke color
				int color = -1;
				// For a 16 at position i, every code-2 entry before i is redrawn. color keeps the
				// last such entry's original strokeColor.
				for (int prevIndex = 0; prevIndex < index; prevIndex++) {
					JSONObject prevOp = mPageDataList.optJSONObject(prevIndex);
					if (prevOp == null || !prevOp.has("operation")) {
						continue;
					}
					JSONObject prevJson = null;
					if (prevOp.has("data")) {
						prevJson = prevOp.optJSONObject("data");
					}
					if (prevOp.optInt("operation", 0) == 2) {
						if (prevJson == null || mNewPainterView == null) continue;
						color = prevJson.optInt("strokeColor", 0);
						try {
							// This writes into the object held by mPageDataList, so any later pass
							// over the list reads strokeColor 0 for this entry.
							prevJson.put("strokeColor", 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mNewPainterView.autoDraw(prevJson);
					}
					// Runs on every earlier entry once a colour has been found, so the painter
					// ends on the last replayed path's original colour.
					if (color != -1) {
						mNewPainterView.setColor(color);
					}
				}
				break;
			}
		}
		// Casts mContext, so this page must have been built with an Activity context.
		Utils.removeSoftKeyboard((Activity) mContext);
	}
	
	public void setCreateStickerEditDraft(String path, String name, Bitmap bitmap, JSONObject op) {
		if (mStickerView == null) return;
		mStickerView.createSticker(path, name, bitmap, op);
	}
	
	public void changeSticker(JSONObject json, int shapeId) {
		if (mStickerView == null) return;
		mStickerView.changeSticker(json, shapeId);
	}
	
	public void changeDeleteSticker(int shapeId) {
		if (mStickerView == null) return;
		mStickerView.deleteSticker(shapeId);
	}
	
	public JSONArray getPaintList() {
		// Created on first use, so callers never get null.
		if (mPaintList == null) {
			mPaintList = new JSONArray();
		}
		return mPaintList;
	}
	
	private void setPaintList() {
		// Rebuilds the live paths: 2 appends, 12 removes the last entry, 16 starts over. For
		// example, [2 a, 2 b, 12, 2 c] leaves [a, c]. An empty list with a 12 passes index -1 to
		// Utils.removeIndex.
		if (mPageDataList == null || mPageDataList.length() == 0) {
			return;
		}
		
		int op;
		JSONObject json;
		for (int index = 0; index < mPageDataList.length(); index++) {
			json = mPageDataList.optJSONObject(index);
			if (json == null) {
				continue;
			}
			op = json.optInt("operation", 0);
			switch (op) {
			case 2:
				getPaintList().put(json);
				break;
			case 12:
				removeUndoIndex(getPaintList().length() - 1);
				break;
			case 16:
				// When the list was never created, it stays null here and getPaintList creates it
				// on the next 2.
				if (mPaintList != null) {
					mPaintList = null;
					mPaintList = new JSONArray();
				}
				break;
			}
		}
		
		if (getPaintList().length() == 0) return;
		if (mNewPainterView != null) {
			for (int i = 0; i < getPaintList().length(); i++) {
				json = getPaintList().optJSONObject(i);
				// Each surviving entry's "data" object is drawn with a second argument of 1.
				mNewPainterView.autoDraw(json.optJSONObject("data"), 1);
			}
		}
	}
	
	public void addOnePaint(JSONObject json) {
		// Records the operation without drawing it.
		getPaintList().put(json);;
	}
	
	public void removeUndoIndex(int index) {
		Utils.removeIndex(getPaintList(), index);
	}
	
	/**
	 * Removes the paint-list entries matching the code-2 operations in drawList, matching by
	 * shapeid. A missing shapeid counts as 0.
	 */
	public void removeList(JSONArray drawList) {
		if (getPaintList().length() == 0) {
			return;
		} else if (drawList == null || drawList.length() == 0) {
			return;
		}
		JSONObject json = null;
		int oper;
		int shapeId;
		ArrayList<Integer> mRemoveIndexs = new ArrayList<Integer>();
		mRemoveIndexs.clear();
		for (int index = 0; index < drawList.length(); index++) {
			json = drawList.optJSONObject(index);
			if (json == null) {
				continue;
			}
			shapeId = json.optInt("shapeid", 0);
			oper = json.optInt("operation", 0);
			switch (oper) {
			case 2:
				// Only the first entry with that shapeid is collected.
				for (int i = 0; i < getPaintList().length(); i++) {
					if (getPaintList().optJSONObject(i).optInt("shapeid", 0) == shapeId) {
						mRemoveIndexs.add(i);
						break;
					}
				}
			}
		}
		if (mRemoveIndexs.size() > 0) {
			// Removing in descending order keeps the remaining indices valid. For [1, 3], index 3
			// goes first, then 1.
			Collections.sort(mRemoveIndexs, Collections.reverseOrder());
			for (Integer in : mRemoveIndexs) {
				Utils.removeIndex(getPaintList(), (int)in);
			}
		}
	}
	
	public void undoRedoOnePaint(JSONObject json, boolean isUndo) {
		if (mNewPainterView != null) {
			// Hands the field itself, not getPaintList, to the painter together with the
			// operation.
			mNewPainterView.undoRedoOnePaint(json, mPaintList, isUndo);
		}
	}
	
	public JSONArray getImageList() {
		if (mImageList == null) {
			mImageList = new JSONArray();
		}
		return mImageList;
	}
	
	public void undoRedoImage(JSONObject op, boolean isUndo) {
		JSONObject json;
		// Undo applies the inverse: for 3, undo deletes the sticker and redo recreates it from
		// "<video dir>/<path>.jpg". For 11 it is the other way round. For 4, undo and redo both
		// apply the operation's data.
		int oper = op.optInt("operation", 0);
		switch (oper) {
		case 3:
			if (isUndo) {
				changeDeleteSticker(op.optInt("shapeid", 0));
			} else {
				json = op.optJSONObject("data");
				if (json == null) return;
				String name = json.optString("path");
				String path = getVideoDirsPath() + "/" + name + ".jpg";
				Bitmap bitmap = null;
				try {
					bitmap = BitmapFactory.decodeFile(path);
					setCreateStickerEditDraft(path, name, bitmap, op);
				} catch (Exception e) {
				} catch (OutOfMemoryError e) {
					// As in resetDestoryImage: other exceptions are swallowed, and out of memory
					// frees the bitmap and shows the dialog.
					if (bitmap != null) bitmap.recycle();
					OperationHandler.getInstance().showOutofMemoryDialog(mContext);
				}
			}
			break;
		case 11:
			if (isUndo) {
				json = op.optJSONObject("data");
				if (json == null) return;
				String name = json.optString("path");
				String path = getVideoDirsPath() + "/" + name + ".jpg";
				Bitmap bitmap = null;
				try {
					bitmap = BitmapFactory.decodeFile(path);
					setCreateStickerEditDraft(path, name, bitmap, op);
				} catch (Exception e) {
				} catch (OutOfMemoryError e) {
					if (bitmap != null) bitmap.recycle();
					OperationHandler.getInstance().showOutofMemoryDialog(mContext);
				}
			} else {
				changeDeleteSticker(op.optInt("shapeid", 0));
			}
			break;
		case 4:
			json = op.optJSONObject("data");
			if (json == null) return;
			changeSticker(json, op.optInt("shapeid", 0));
			break;
		}
	}
	
	public JSONArray getmFcNoteList() {
		if (mFcNoteList == null) {
			mFcNoteList = new JSONArray();
		}
		return mFcNoteList;
	}
	
	public void undoRedoFcNote(JSONObject op, boolean isUndo) {
		JSONObject json;
		// 13 and 15 mirror each other: adding on redo of 13 and undo of 15, deleting on the other
		// two. 14 applies its data either way.
		int oper = op.optInt("operation", 0);
		switch (oper) {
		case 13:
			if (isUndo) {
				mNotesView.deleteFlipNote(op.optInt("shapeid", 0));
			} else {
				json = op.optJSONObject("data");
				if (json == null || mNotesView == null) return;
				// Stored coordinates are multiplied by density and the iOS scale. For example,
				// textX 100 with density 2 and scale 0.5 gives 100.
				double x = json.optDouble("textX", 0) * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext);
				double y = json.optDouble("textY", 0) * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext);
				mNotesView.addFlipNote(x, y, op.optInt("shapeid", 0), true);
			}
			break;
		case 14:
			json = op.optJSONObject("data");
			if (json == null || mNotesView == null) return;
			mNotesView.changeFlipNote(json, op.optInt("shapeid", 0));
			break;
		case 15:
			if (isUndo) {
				json = op.optJSONObject("data");
				if (json == null || mNotesView == null) return;
				double x = json.optDouble("textX", 0) * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext);
				double y = json.optDouble("textY", 0) * DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext);
				mNotesView.addFlipNote(x, y, op.optInt("shapeid", 0), true);
			} else {
				mNotesView.deleteFlipNote(op.optInt("shapeid", 0));
			}
			break;
		}
	}
	
	/**
	 * Applies the left bar's tool and the pen settings the palettes saved to the painter: it
	 * draws only for the pen and the eraser, and the text tool leaves the touches to the notes.
	 */
	public void onPaint() {
		if (mNewPainterView == null) {
			return;
		}
		// Whatever loading the saved toolbox leaves in state is replaced by the tool setTool
		// chose.
		int state = mToolboxItem.state;
		SharedPreferencesHandler.getToolbox(mContext, mToolboxItem, mToolboxItem.DSIGN);
		mToolboxItem.state = state;
		// The painter takes touches only when the toolbox reports paint mode.
		mNewPainterView.setIsEnable(mToolboxItem.isPaint());
		if (mToolboxItem.isRubber()) {
			// The saved rubber size is an index into the palette size list. The chosen value is in
			// dp and is converted to pixels.
			int size = Defines.getFlipPaletteSizeList().get(SharedPreferencesHandler.getPaletteRubber(mContext).size);
			mNewPainterView.openEraser(Utils.dipToPixels(mContext, size));
		} else {
			// For brush and note states, the painter gets the saved shape, colour and size (dp
			// converted to pixels).
			mNewPainterView.setShape(mToolboxItem.getShape());
			mNewPainterView.setColor(mToolboxItem.getColorBrush());
			mNewPainterView.setSize(Utils.dipToPixels(mContext, mToolboxItem.getSizeBrush()));
		}
	}
}
