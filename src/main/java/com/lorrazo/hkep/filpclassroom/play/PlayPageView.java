/*
 * Shows one replayed page: a FrameLayout that stacks an inflated layout (page background, PDF
 * background image, sticker view) under an AppendViewGoup that holds a painter view and a notes
 * view. playVideo applies recorded operations by their integer code: drawing (2), sticker create,
 * change and delete (3, 4, 11), background (7), undo (12), notes (13 to 15) and clearing (16).
 * Applied drawings are kept in mPaintList so an undo can take back the latest one. Sticker
 * operations are kept in mPageImageList so resetDestoryImage can rebuild the stickers after
 * releaseImage. setVideoDirs must be called before an operation 3 so the image path resolves.
 */
package com.lorrazo.hkep.filpclassroom.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.lorrarix.CacheHandler;
import com.model.DataLoader;
import com.model.Defines;
import com.galmevia.view.AppendViewGoup;
import com.galmevia.view.MUPDFReaderView;
import com.galmevia.view.NotesView;
import com.model.data.toolbox.ToolboxItem;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.StickerView;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayPageView extends FrameLayout {

	AppendViewGoup mAppendViewGoup;
	Context mContext;

	MUPDFReaderView mMUPDFReaderView;

	MuPDFCore mMuPDFCore;

	View mGroupView;
	View mBackgroundView;

	PlayNewPainterView mNewPainterView;
	NotesView mNotesView;
	StickerView mStickerView;
	ImageView mPdfBgImgView;
	
	int mCurrentPage = 0;
	
	/**
	 * Every sticker operation (3, 4 and 11) that playVideo accepts, kept in the order it was
	 * applied, so that resetDestoryImage can replay them to the same end state.
	 */
	JSONArray mPageImageList = new JSONArray();
	
	/**
	 * Page size in pixels, read on the first global layout and passed to the sticker view. Both
	 * are 0 until then.
	 */
	int mPageWidth;
	int mPageHeight;
	
	/**
	 * Directory that holds the sticker images. For example, dir "/v" and path "a1" give
	 * "/v/a1.jpg". If it is unset, string concatenation makes the path start with "null/".
	 */
	String mVideoDirs;
	
	public PlayPageView(Context context) {
		super(context);
		initPageView(context);
	}

	public PlayPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPageView(context);
	}
	
	/**
	 * Releases the notes, painter and sticker views, empties the append group, then removes every
	 * child. It nulls each field so later calls such as clearPagePaint do nothing. Exceptions are
	 * swallowed, so a page that was only partly built can still be recycled.
	 */
	public void recycle(){
		try {
			if(mNotesView!=null){
				mNotesView.recycle();
				mNotesView=null;
			}
			if (mNewPainterView != null) {
				mNewPainterView.recycle();
				mNewPainterView=null;
			}
			if(mStickerView!=null){
				mStickerView.release();
				mStickerView=null;
			}
			if(mAppendViewGoup!=null){
				mAppendViewGoup.removeAllViews();
				mAppendViewGoup=null;
			}
			removeAllViews();
		} catch (Exception e) {
		}
	}
	
	/**
	 * The reader view is built only to obtain its MuPDFCore. If there is no core, the method
	 * returns before inflating anything, which leaves the page empty and its view fields null.
	 * That is why the other methods check for null.
	 */
	private void initPageView(Context context) {
		mContext = context;
		mMUPDFReaderView = new MUPDFReaderView(
				context,
				DataLoader.getInstance().mFlipPath,
				"");
		mMuPDFCore = mMUPDFReaderView.getCore();
		if(mMuPDFCore==null)
			return;
		mGroupView=View.inflate(context, R.layout.view_flipclassroom_pageview, null);
		addView(mGroupView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		
		mBackgroundView=mGroupView.findViewById(R.id.view_pageview_bg);
		mPdfBgImgView=(ImageView)mGroupView.findViewById(R.id.imageview_pdfbg);
		mStickerView=(StickerView)mGroupView.findViewById(R.id.view_sticker);
		// getWidth and getHeight are 0 until layout has run, so the size is read on the first
		// global layout. The listener then removes itself so it runs once. If an exception is
		// thrown first, it stays registered and tries again on the next layout.
		mGroupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				try {
					mPageWidth=mGroupView.getWidth();
					mPageHeight=mGroupView.getHeight();
					mStickerView.setPageParams(mPageWidth, mPageHeight);
					mGroupView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} catch (Exception e) {
				}
			}
		});
		
		mNewPainterView=new PlayNewPainterView(context);
		// The replayed notes: no reader page, and no tool (a new toolbox item is forbidden).
		mNotesView=new NotesView(context, null, new ToolboxItem(context));
		// Every page loads the notes and the strokes from the same two fixed files in the cache
		// directory.
		String notepath  = CacheHandler.getInstance().getCacheDir(mContext)+ "/rv.tdat";
		String spath  = CacheHandler.getInstance().getCacheDir(mContext)+ "/rv.sdat";
		mNotesView.showPage(notepath);
		mNewPainterView.showPage(spath);
		mNewPainterView.setIsEnable(true);
		mNewPainterView.getViewTreeScale();
		// Added after the inflated layout, so the painter and notes views draw on top of the
		// background and the stickers.
		mAppendViewGoup = new AppendViewGoup(mContext, mMuPDFCore, false);
		mAppendViewGoup.setAppendViews(mNewPainterView, mNotesView);
		addView(mAppendViewGoup, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}
	
	public void clearPagePaint() {
		if (mNewPainterView != null)
			mNewPainterView.cleanPaint(true);
	}
	
	public void setVideoDirs(String dir){
		mVideoDirs=dir;
	}
	
	/**
	 * Operations with no "operation" key, or with a code not listed, are ignored. isDrag is true
	 * on the seek path, where strokes are drawn with autoDragDraw instead of autoDraw.
	 */
	public void playVideo(JSONObject object, boolean isDrag) {
		if(object==null || !object.has("operation")) return;
		JSONObject data = object.has("data") ? object.optJSONObject("data") : null;
		switch (object.optInt("operation", 0)) {
		case 2:
			if (data != null && mNewPainterView != null) {
				if (isDrag)
					mNewPainterView.autoDragDraw(data);
				else
					mNewPainterView.autoDraw(data);
				// Only drawings that were actually drawn are recorded, so operation 12 always
				// undoes the latest stroke that was applied.
				getPaintList().put(object);
			}else return;
			break;
		case 3:
			if(data==null) return;
			// Stored before decoding, so resetDestoryImage retries the sticker even when this
			// decode fails.
			mPageImageList.put(object);
			String path=data.optString("path");
			String bitmappath = mVideoDirs + "/" + path + ".jpg";
			Bitmap image=null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A 100 KB scratch buffer for decoding. ARGB_4444 uses 2 bytes per pixel instead
				// of the 4 of ARGB_8888, which halves the memory each sticker bitmap takes.
				options.inTempStorage = new byte[100 * 1024];
				options.inPreferredConfig = Bitmap.Config.ARGB_4444;
				options.inPurgeable = true;
				options.inInputShareable = true;
				File file = new File(bitmappath);
				FileInputStream inputStream = new FileInputStream(file);
				image = BitmapFactory.decodeFileDescriptor(inputStream.getFD(),null, options);
				setCreateStickerEditDraft(bitmappath, path, image, object);
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch(Exception e){
				if (image != null)
					image.recycle();
				System.gc();
			}catch (OutOfMemoryError e) {
				if (image != null)
					image.recycle();
				System.gc();
			}
			break;
		case 4:
			if (data == null) return;
			mPageImageList.put(object);
			changeSticker(data,object.optInt("shapeid", 0));
			break;
		case 7:
			try {
				// The drawable comes from "backgroundType", which defaults to 0. Failures,
				// including running out of memory, leave the current background in place.
				setBackgroundRes(Defines.getFlipPageBg(mContext, object.optInt("backgroundType", 0)));
			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
			}
			break;
		case 11:
			mPageImageList.put(object);
			changeDeleteSticker(object.optInt("shapeid", 0));
			break;
		case 12:
			if(getPaintList().length()==0)
				return;
			// Undo takes the last recorded drawing, reverses it on the painter, then drops it from
			// the list. For example, with 3 entries it undoes index 2 and leaves 2 entries. An
			// empty list does nothing.
			undoRedoOnePaint(getPaintList().optJSONObject(getPaintList().length() - 1), true);
			removeUndoIndex(getPaintList().length() - 1);
			break;
		case 13:
			if(data==null || mNotesView==null)
				return;
			mNotesView.addFlipNote(
					data.optDouble("textX", 0),
					data.optDouble("textY", 0),
					object.optInt("shapeid", 0),
					false);
			break;
		case 14:
			if (data == null || mNotesView == null)
				return;
			mNotesView.changeFlipNote(data, object.optInt("shapeid", 0));
			break;
		case 15:
			if (mNotesView == null)
				return;
			mNotesView.deleteFlipNote(object.optInt("shapeid", 0));
			break;
		case 16:
			// The list is replaced only if it exists. getPaintList creates it on demand, so either
			// way the next drawing starts an empty list. The painter is then cleared.
			if(mPaintList!=null){
				mPaintList=null;
				mPaintList=new JSONArray();
			}
			clearPagePaint();
			break;
		}
	}
	
	public void setBackgroundRes(Drawable draw){
		if(mBackgroundView==null) return;
		mBackgroundView.setBackgroundDrawable(draw);
	}
	
	public void setPdfbgImg(Bitmap img){
		if(mPdfBgImgView==null || img==null) return;
		try {
			mPdfBgImgView.setImageBitmap(img);
		} catch (Exception e) {
		}
	}

	public void setCreateStickerEditDraft(String path,String name,Bitmap bitmap,JSONObject object){
		if(mStickerView==null)
			return;
		mStickerView.createSticker(path,name,bitmap,object);
	}
	
	public void changeSticker(JSONObject jobj,int shapeid) {
		if(mStickerView==null)
			return;
		mStickerView.changeSticker(jobj,shapeid);
	}
	
	public void changeDeleteSticker(int shapeid) {
		if(mStickerView==null)
			return;
		mStickerView.deleteSticker(shapeid);
	}
	
	JSONArray mPaintList;
	
	/**
	 * Created on first use, so callers always get a non-null array.
	 */
	public JSONArray getPaintList(){
		if(mPaintList==null)
			mPaintList=new JSONArray();
		return mPaintList;
	}
	
	public void removeUndoIndex(int pos){
		Utils.removeIndex(getPaintList(), pos);
	}
	
	/**
	 * mPaintList is passed directly and can still be null if nothing has called getPaintList.
	 * Operation 12 calls getPaintList first, so it is non-null on that path.
	 */
	public void undoRedoOnePaint(JSONObject object,boolean isundo){
		if(mNewPainterView!=null)
			mNewPainterView.undoRedoOnePaint(object,mPaintList,isundo);
	}
	
	/**
	 * Drops the sticker bitmaps and clears the canvas. mPageImageList is kept so resetDestoryImage
	 * can rebuild them.
	 */
	public void releaseImage(){
		if (mStickerView != null) {
			mStickerView.release();
			mStickerView.cleanCanvas();
		}
	}
	
	/**
	 * Replays the stored sticker operations in their recorded order, so a delete or change lands
	 * after the create it refers to. Decoding here follows the same rules as operation 3 in
	 * playVideo, except that no garbage collection is requested.
	 */
	public void resetDestoryImage(){
		if(mPageImageList==null||mPageImageList.length()==0)
			return;
		for (int i = 0; i < mPageImageList.length(); i++) {
			JSONObject jobj = mPageImageList.optJSONObject(i);
			if (jobj != null && jobj.has("operation")) {
				JSONObject data = jobj.has("data") ? jobj.optJSONObject("data")
						: null;
				switch (jobj.optInt("operation", 0)) {
				case 3:
					if (data == null)
						break;
					Bitmap image = null;
					String path = data.optString("path");
					String bitmappath = mVideoDirs + "/" + path + ".jpg";
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inTempStorage = new byte[100 * 1024];
						options.inPreferredConfig = Bitmap.Config.ARGB_4444;
						options.inPurgeable = true;
						options.inInputShareable = true;
						File file = new File(bitmappath);
						FileInputStream inputStream = new FileInputStream(file);
						image = BitmapFactory.decodeFileDescriptor(
								inputStream.getFD(), null, options);
						try {
							inputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						setCreateStickerEditDraft(bitmappath, path, image,
								jobj);
					} catch (Exception e) {
					} catch (OutOfMemoryError e) {
						if (image != null)
							image.recycle();
					}
					break;
				case 4:
					if (data == null)
						break;
					changeSticker(data, jobj.optInt("shapeid", 0));
					break;
				case 11:
					changeDeleteSticker(jobj.optInt("shapeid", 0));
					break;
				}
			}
		}
	}
	
}
