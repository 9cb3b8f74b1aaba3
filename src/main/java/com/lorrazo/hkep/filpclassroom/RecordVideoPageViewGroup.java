/*
 * Hosts a pager of RecordVideoPageView pages for one recording and keeps a single JSON action log
 * (mDataList), which is loaded from and saved to data.json in the video directory. The handler
 * registered with VideoRecordManager receives each action (stroke, image, note, background, page
 * copy, page shift, pdf batch), appends it to the log, draws it on the current page and records
 * reversible actions in undo and redo lists kept per page index. Entries with operation 5 or 6 are
 * page markers carrying a pageid, and every later entry belongs to the page of the last marker;
 * getPageData, isHasData and EditDraftTask all split the log this way. setIntent and
 * setVideoDirsPath must be called before initPage, because initViews reads the intent's editDraft
 * flag and, for a draft, the log loaded by setVideoDirsPath. release unregisters the handler and
 * releases every page.
 */
package com.lorrazo.hkep.filpclassroom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.model.DataLoader;
import com.model.Defines;
import com.model.MessageManager;
import com.util.CustomViewPager;
import com.util.MD5;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.data.DataBase;
import com.lorrazo.hkep.filpclassroom.data.DataChangeBg;
import com.lorrazo.hkep.filpclassroom.data.DataImage;
import com.lorrazo.hkep.filpclassroom.data.OperationHandler;
import com.lorrazo.hkep.filpclassroom.data.VideoRecordManager;
import com.lorrazo.hkep.filpclassroom.photoalbum.BimpUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class RecordVideoPageViewGroup extends FrameLayout{
	Context mContext;
	CustomViewPager mViewPager;
	SamplePagerAdapter mSamplePagerAdapter;
	/**
	 * The pager's backing list; a page's index here is its page number, and the adapter reads the
	 * list directly, so each insert must be followed by notifyDataSetChanged.
	 */
	ArrayList<RecordVideoPageView> mPageViewList=new ArrayList<RecordVideoPageView>();
	View mConvertView;
	/**
	 * Set once, at the first global layout, and zero before that; instantiateItem copies the
	 * current values onto each page it shows.
	 */
	int mPageWidth;
	int mPageHeight;
	String mVideoDirsPath;
	/**
	 * Per-page entries split out of a draft's log by EditDraftTask; getPageDataList creates an
	 * empty list on first use.
	 */
	HashMap<Integer, JSONArray>mPageDataListMap=new HashMap<Integer, JSONArray>();
	/**
	 * Undo and redo lists keyed by page index; shiftPageKeys renumbers the keys when a page is
	 * inserted so that each list stays with its page.
	 */
	HashMap<Integer, JSONArray>mPageUndoListMap=new HashMap<Integer, JSONArray>();
	HashMap<Integer, JSONArray>mPageRedoListMap=new HashMap<Integer, JSONArray>();
	Intent mIntent;
	JSONArray mDataList=null;
	int mCurrentPage=0;
	/**
	 * -1 while no pdf batch runs, 0 when the batch's first image went onto the empty current page,
	 * 1 when the current page had content and a new page was inserted for it.
	 */
	int mAddpdfImageFirstPage=-1;
	long mRecordTime=0;
	static final int Data_Null=0x0;
	static final int Data_Has=0x01;
	Handler mHandler;
	/**
	 * Set once the first pdf image has been placed, so that every later image in the batch gets a
	 * new page; case 19 clears it.
	 */
	boolean mAddpdfPageIsHasData=false;
	public RecordVideoPageViewGroup(Context context) {
		super(context);
		mContext=context;
	}
	public RecordVideoPageViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
	}
	/**
	 * Needs the intent to be set first, since initViews calls getIntent().getBooleanExtra
	 * directly.
	 */
	public void initPage(){
		initViews(mContext);	
	}
	public void setIntent(Intent intent){
		mIntent=intent;
	}
	public Intent getIntent(){
		return mIntent;
	}
	/**
	 * Loads data.json at once, so for a draft this must run before initPage.
	 */
	public void setVideoDirsPath(String videoDirsPath){
		mVideoDirsPath=videoDirsPath;
		getData();
	}
	public String getVideoDirsPath(){
		return mVideoDirsPath;
	}
	public CustomViewPager getViewPager(){
		if(mViewPager!=null){
			return mViewPager;
		}
		return null;
	}
	private JSONArray getPageDataList(int page){
		if(!mPageDataListMap.containsKey(page)){
			mPageDataListMap.put(page, new JSONArray());
		}
		return mPageDataListMap.get(page);
	}
	/**
	 * Moves every key above page up by one and leaves the rest, so the page inserted at page+1
	 * starts with no history. Example: keys {0,1,2} with page 1 become {0,1,3}. A new map is built
	 * first so that a moved key cannot overwrite one not yet read.
	 */
	private void shiftPageKeys(HashMap<Integer, JSONArray> map, int page){
		if(map==null){
			return;
		}
		HashMap<Integer, JSONArray> shifted=new HashMap<Integer, JSONArray>();
		for (Integer key : map.keySet()) {
			shifted.put(key>page ? key+1 : key, map.get(key));
		}
		map.clear();
		map.putAll(shifted);
	}
	/**
	 * Creates an empty file when none exists; a failure to create it is ignored and the File is
	 * returned anyway.
	 */
	private File getDataFile(){
		File dataFile= new File(getVideoDirsPath(), "data.json");
		if(!dataFile.exists()){
			try{
				dataFile.createNewFile();
			}catch (Exception e) {
			}
		}
		return dataFile;
	}
	@SuppressLint("HandlerLeak")
	private void initViews(Context context){
		mContext=context;
		mConvertView=inflate(context, R.layout.group_flipclassroom_pageview, null);
		// -1,-1 is MATCH_PARENT for both sides, so the inflated layout fills this group.
		addView(mConvertView,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
		mConvertView.findViewById(R.id.view_page_back).setEnabled(false);
		// A new recording starts with one blank page; for a draft the list stays empty until
		// EditDraftTask fills it.
		if(!getIntent().getBooleanExtra("editDraft", false)){
			RecordVideoPageView view=new RecordVideoPageView(context);
			view.setPageWidth(mPageWidth);
			view.setPageHeight(mPageHeight);
			view.setVideoDirsPath(getVideoDirsPath());
			view.setCurrentPage(0);
			mPageViewList.add(view);
		}
		mViewPager=(CustomViewPager) mConvertView.findViewById(R.id.group_rv_viewpager);
		// Swiping is off, so pages change only through the setCurrentItem calls in this class.
		mViewPager.setCanScroll(false);
		mViewPager.setOffscreenPageLimit(0);
		mViewPager.setAdapter(mSamplePagerAdapter=new SamplePagerAdapter());
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mCurrentPage=position;
				setPageGuide(mCurrentPage, mPageViewList.size());
				MessageManager.getInstance().sendMessage(64, hasUndo());
				MessageManager.getInstance().sendMessage(65, hasRedo());
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		mConvertView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				mPageWidth=mConvertView.getWidth();
				mPageHeight=mConvertView.getHeight();
				// Removed after the first call, so later layout changes do not update the stored
				// page size.
				mConvertView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
		mHandler=new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Every message is expected to carry an Object[]; a message without one is
				// ignored.
				Object[] mObj=(Object[])msg.obj;
				if(mObj==null){
					return;
				}
				switch (msg.what) {
				// A stroke: logged and pushed on the undo list (which clears this page's redo)
				// before it is drawn; if logging throws, the stroke is not drawn.
				case 2:
					try {
						getDataList().put((JSONObject)mObj[0]);
						addUndoData((JSONObject)mObj[0], true);
					} catch (Exception e) {
						break;
					}
					try {
						mPageViewList.get(mCurrentPage).addOnePaint((JSONObject)mObj[0]);
					} catch (OutOfMemoryError E) {
						try {
							OperationHandler.getInstance().showOutofMemoryDialog(mContext);
						} catch (Exception e) {
						}
					} catch (Exception e) {
					}
					break;

				case 3:
					// A duplicated image comes as a finished entry in mObj[1], so it is only
					// logged and pushed for undo, with nothing decoded or drawn.
					if(mObj[0] instanceof String && ((String)mObj[0]).equalsIgnoreCase("duplicate")){
						getDataList().put((JSONObject)mObj[1]);
						addUndoData((JSONObject)mObj[1], true);
						return;
					}
					String mPath = null,mImageName = null;
					boolean result=false;
					// A Boolean first element means mObj[1] is an existing jpg path. Example:
					// "/d/abc.jpg" gives mPath "/d/abc" and mImageName "abc".
					if(mObj[0] instanceof Boolean){
						try{
							String path=(String) mObj[1];
							mPath=path.substring(0, path.lastIndexOf("."));
							mImageName = mPath.substring(mPath.lastIndexOf("/")+1);
						}catch(Exception e){
						}
					}else{

						// Pdf batch: the first image reuses the current page only if it has no
						// content; each later image, or the first when the page has content, goes
						// on a new page inserted after the current one.
						if(mObj.length>1 && mObj[1]!=null && ((String)mObj[1]).equalsIgnoreCase("pdf")){

							if(mAddpdfImageFirstPage==-1 && !mAddpdfPageIsHasData){
								mAddpdfImageFirstPage=0;
								mAddpdfPageIsHasData=isHasData(mCurrentPage);
								if(mAddpdfPageIsHasData){
									mAddpdfImageFirstPage=1;
								}
							}
							// The pager and bottom bar stay hidden for the whole batch; case 19
							// shows them again.
							if(mViewPager.getVisibility()==View.VISIBLE){
								mViewPager.setVisibility(View.INVISIBLE);
								mConvertView.findViewById(R.id.group_rv_bottom).setVisibility(View.INVISIBLE);;
							}

							if(mAddpdfPageIsHasData){
								shiftPageKeys(mPageUndoListMap, mCurrentPage);
								shiftPageKeys(mPageRedoListMap, mCurrentPage);
								mCurrentPage+=1;
								RecordVideoPageView view=new RecordVideoPageView(mContext);
								view.setVideoDirsPath(getVideoDirsPath());
								view.setCurrentPage(mCurrentPage);
								mPageViewList.add(mCurrentPage, view);
								mSamplePagerAdapter.notifyDataSetChanged();
								mViewPager.setCurrentItem(mCurrentPage);
								startPage(mCurrentPage);
							}else{
								mAddpdfPageIsHasData=true;
							}

						}
						try {
							// Otherwise mObj[0] is a source image that is cropped into a new jpg
							// in the video directory, named from the MD5 of the current time in
							// milliseconds.
							mImageName = MD5.getStringMD5String(""+(new Date()).getTime());
							mPath = mVideoDirsPath+"/"+mImageName;
							result = BimpUtils.saveCroppedImage(mContext,(String) mObj[0], mPath+".jpg");
						} catch (Exception e) {}
						// Nothing is logged or drawn when the crop could not be saved.
						if(!result || Utils.isTextEmpty(mPath)){
							return;
						}
					}

					Bitmap mBitmap=null;
					FileInputStream mFileInputStream=null;
					try {
						BitmapFactory.Options options=new BitmapFactory.Options();
						// ARGB_4444 stores 2 bytes per pixel instead of the 4 of ARGB_8888,
						// halving the decoded image's memory.
						options.inTempStorage=new byte[100*1024];
						options.inPreferredConfig=Bitmap.Config.ARGB_4444;
						options.inPurgeable=true;
						options.inInputShareable=true;
						File file=new File(mPath+".jpg");
						mFileInputStream = new FileInputStream(file);
						mBitmap = BitmapFactory.decodeFileDescriptor(mFileInputStream.getFD(), null, options);
						if(mFileInputStream != null){
							try {
								mFileInputStream.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The entry is logged before the page gets the bitmap, and mBitmap is then
						// cleared so that the out-of-memory handler recycles only a bitmap that
						// was not handed over.
						addNewImage(mImageName, mBitmap);
						mPageViewList.get(mCurrentPage).setStickerViewBitmap(mPath + ".jpg", mImageName, mBitmap);
						mBitmap = null;
					} catch (OutOfMemoryError e) {
						if(mBitmap!=null){
							mBitmap.recycle();
							mBitmap=null;
						}
						OperationHandler.getInstance().showOutofMemoryDialog(mContext);
					} catch (Exception e) {
					}
					break;

				// An image change is only logged and pushed for undo; nothing is drawn here.
				case 4:
					try {
						getDataList().put((JSONObject)mObj[0]);
						addUndoData((JSONObject)mObj[0], true);
					} catch (Exception e) {
					}
					break;

				// The log gets mObj[0] but the undo list gets mObj[1]; undo() switches on that
				// entry's operation, so it must be 11 for undo to re-add the image as operation 3.
				case 11:
					try {
						getDataList().put((JSONObject)mObj[0]);
						addUndoData((JSONObject)mObj[1], true);
					} catch (Exception e) {
					}
					break;

				case 13:
				case 14:
					try {
						getDataList().put((JSONObject)mObj[0]);
						addUndoData((JSONObject)mObj[0], true);
					} catch (OutOfMemoryError E) {
						OperationHandler.getInstance().showOutofMemoryDialog(mContext);
					} catch (Exception e) {
					}
					break;
				case 7:
					// the background picked by index: recorded and shown on the current page
					addBgData((Integer) mObj[0]);
					mPageViewList.get(mCurrentPage).setBackgroundRes(Defines.getFlipPageBg(mContext, (Integer) mObj[0]));
					break;
				// As with case 11, mObj[1] goes on the undo list and must have operation 15 for
				// undo to restore the note as operation 13.
				case 15:
					try {
						getDataList().put((JSONObject)mObj[0]);
						addUndoData((JSONObject)mObj[1], true);
					} catch (OutOfMemoryError E) {
						OperationHandler.getInstance().showOutofMemoryDialog(mContext);
					}catch (Exception e) {
					}
					break;
				// Logs a clear-page entry with a fresh shape id, pushes it for undo, then wipes
				// the drawing on the current page.
				case 16:
					try {
						getDeletePagePaint(mCurrentPage);
						mPageViewList.get(mCurrentPage).clearPagePaint();
					} catch (OutOfMemoryError E) {
						OperationHandler.getInstance().showOutofMemoryDialog(mContext);
					}catch (Exception e) {
					}
					break;

				// Copies the current page into a new page after it. getPageData with true also
				// adds one to the pageid of every marker after the current page. startPage writes
				// the new page's markers before the copied entries are joined into the log.
				// Example: on page 1 of 3, the markers of page 2 become 3 and the copies are
				// attached to the new page 2.
				case 17:
					JSONArray mPageDataList=getPageData(mCurrentPage, true);
					shiftPageKeys(mPageUndoListMap, mCurrentPage);
					shiftPageKeys(mPageRedoListMap, mCurrentPage);
					mCurrentPage=mCurrentPage+1;
					startPage(mCurrentPage);
					mDataList=DataLoader.getInstance().joinJSONArray(mDataList, mPageDataList);
					RecordVideoPageView view0=new RecordVideoPageView(mContext);
					view0.setNeedAutoDraw(true);
					view0.setPageDataList(mPageDataList);
					view0.setPageWidth(mPageWidth);
					view0.setPageHeight(mPageHeight);
					view0.setVideoDirsPath(getVideoDirsPath());
					view0.setCurrentPage(mCurrentPage);
					mPageViewList.add(mCurrentPage, view0);
					mSamplePagerAdapter.notifyDataSetChanged();
					mViewPager.setCurrentItem(mCurrentPage, false);
					view0.showPage();
					break;
				case 18:

					// Adds mObj[0] to the pageid of every page marker after the current page.
					changePageNoBehind(mCurrentPage, (Integer)mObj[0]);

					break;

				case 19:
					// Steps back by mObj[0] pages, one more when the first pdf image reused the
					// page, then forward one. Both pdf flags are then reset for the next batch. This
					// also restores the views hidden by the pdf branch.
					mCurrentPage=mCurrentPage-(Integer) mObj[0];
					if(mAddpdfImageFirstPage==0){
						mCurrentPage-=1;
						mAddpdfImageFirstPage=-1;
					}
					mAddpdfImageFirstPage=-1;
					mAddpdfPageIsHasData=false;
					mCurrentPage+=1;
					mViewPager.setCurrentItem(mCurrentPage,false);
					mViewPager.setVisibility(View.VISIBLE);
					mConvertView.findViewById(R.id.group_rv_bottom).setVisibility(View.VISIBLE);;
					break;
				}
			}
		};
		// From here VideoRecordManager can post actions to this group; release removes the
		// handler.
		VideoRecordManager.getInstance().setHandlerListenner(mHandler);
		if(getIntent().getBooleanExtra("editDraft", false)){
			editDraft();
		}else{
			// A new recording resets the shape id counter and writes markers with page -1, which
			// leaves pageid and time unset.
			OperationHandler.getInstance().resetShapeId();
			startPage(-1);
		}
	}
	/**
	 * Any read or parse error leaves mDataList as it was; getDataList then supplies an empty log
	 * if it is still null.
	 */
	public void getData(){
		try {
			mDataList=(JSONArray) Defines.parseJSON(new FileInputStream(getDataFile()));
		} catch (Exception e) {
		}
	}
	/**
	 * Overwrites the whole file with the current log and returns false on any exception.
	 */
	public boolean saveData(){
		try {
			BufferedWriter fw=new BufferedWriter(new FileWriter(getDataFile(), false));
			fw.write(getDataList().toString());
			fw.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	/**
	 * Shows a 1-based position, so current 0 with total 3 reads "1/3", and the back button is
	 * disabled only on the first page.
	 */
	public void setPageGuide(int current, int total){
		if(mConvertView==null){
			return;
		}
		((TextView)mConvertView.findViewById(R.id.textview_pageguide)).setText((current+1)+"/"+total);
		if(current==0){
			mConvertView.findViewById(R.id.view_page_back).setBackgroundResource(R.drawable.page_back);
			mConvertView.findViewById(R.id.view_page_back).setEnabled(false);
		}else{
			mConvertView.findViewById(R.id.view_page_back).setBackgroundResource(R.drawable.page_back_on);
			mConvertView.findViewById(R.id.view_page_back).setEnabled(true);
		}
	}
	/**
	 * Appends a page and writes its markers with pageid equal to its index; setCurrentItem(size)
	 * is one past the last index, and ViewPager clamps it to the last page.
	 */
	public void addNewPageView(){
		RecordVideoPageView view=new RecordVideoPageView(mContext);
		view.setVideoDirsPath(getVideoDirsPath());
		view.setCurrentPage(mPageViewList.size());
		mPageViewList.add(mPageViewList.size(), view);
		mSamplePagerAdapter.notifyDataSetChanged();
		mViewPager.setCurrentItem(mPageViewList.size());
		startPage(mPageViewList.size()-1);
	}
	class SamplePagerAdapter extends PagerAdapter {  
		@Override  
		public int getCount() {  
			return mPageViewList.size();  
		}  

		@Override  
		public Object instantiateItem(ViewGroup container, int position) {
			RecordVideoPageView view=mPageViewList.get(position);
			view.setPageWidth(mPageWidth);
			view.setPageHeight(mPageHeight);
			view.onResumePageView();
			view.resetDestoryImage(getPageData(position,false));
			container.addView(view,-1,-1);
			return view;  
		}

		@Override  
		public void destroyItem(ViewGroup container, int position, Object object) {
			RecordVideoPageView view=mPageViewList.get(position);
			view.releaseImage();
			container.removeView((View)object);
		}  

		@Override  
		public boolean isViewFromObject(View view, Object object) {  
			return view == object;  
		}  

		// A page inserted before others moves them on, so the pager looks each one up again
		// instead of adding a page that it already holds.
		@Override
		public int getItemPosition(Object object) {
			return mPageViewList.indexOf(object);
		}
	}  
	/**
	 * Writes two markers, operation 5 then 6, so that later entries fall under this page; with
	 * page -1 the pageid and time are not set.
	 */
	public void startPage(int page){
		try{
			DataBase dataBase=new DataBase();
			dataBase.setOperation(5);
			if(page!=-1){
				dataBase.setPageId(page);
				dataBase.setTime(OperationHandler.getInstance().getTime());
			}
			getDataList().put(dataBase.getJSON("shapeid"));
			DataBase dataBase1=new DataBase();
			dataBase1.setOperation(6);
			if(page!=-1){
				dataBase1.setPageId(page);
				dataBase1.setTime(OperationHandler.getInstance().getTime());
			}
			getDataList().put(dataBase1.getJSON("shapeid"));
		}catch (Exception e) {
		}
	}
	/**
	 * Logs a background change; it is not added to the undo list.
	 */
	private void addBgData(int typeBg){
		try{
			DataChangeBg dataBg=new DataChangeBg();
			dataBg.setOperation(7);
			dataBg.setTime(OperationHandler.getInstance().getTime());
			dataBg.setBackgroundType(typeBg);
			JSONObject obj=dataBg.getJSONChangeBg();
			getDataList().put(obj);
		}catch (Exception e) {
		}
	}
	/**
	 * Logs an image entry centred on the page in density-independent units, under a newly
	 * allocated shape id. Example: page width 1080, bitmap 480, density 3 gives x = (600/2)/3 =
	 * 100 and centre x = 1080/3/2 = 180; the subtraction and halving are integer division before
	 * the float density.
	 */
	private void addNewImage(String mImageName, Bitmap mBitmap){
		try{			
			DataBase dataBase=new DataBase();
			dataBase.setOperation(3);
			dataBase.setTime(OperationHandler.getInstance().getTime());
			OperationHandler.getInstance().changeShapeId();
			dataBase.setShapeId(OperationHandler.getInstance().getShapeId());
			float x=(mPageWidth-mBitmap.getWidth())/2/DataLoader.getInstance().getDensity(mContext);
			float y=(mPageHeight-mBitmap.getHeight())/2/DataLoader.getInstance().getDensity(mContext);
			DataImage dataImage=new DataImage();
			dataImage.setX(x);
			dataImage.setY(y);
			dataImage.setCenterX(mPageWidth/DataLoader.getInstance().getDensity(mContext)/2);
			dataImage.setCenterY(mPageHeight/DataLoader.getInstance().getDensity(mContext)/2);
			dataImage.setW((int) (mBitmap.getWidth()/DataLoader.getInstance().getDensity(mContext)));
			dataImage.setH((int) (mBitmap.getHeight()/DataLoader.getInstance().getDensity(mContext)));
			dataImage.setRotation(0);
			dataImage.setScale(1);
			dataImage.setPath(mImageName);
			dataBase.setData(dataImage);
			JSONObject jsonObject=dataBase.getJSON("pageid");
			getDataList().put(jsonObject);
			addUndoData(jsonObject, true);
		}catch (Exception e) {
		}
	}

	/**
	 * The undone stroke stays in the log; an operation 12 entry naming its shape id is appended,
	 * with no pageid.
	 */
	private void getUndoOnePaint(JSONObject jsonObject){
		try{			
			DataBase dataBase=new DataBase();
			dataBase.setOperation(12);
			dataBase.setTime(OperationHandler.getInstance().getTime());
			int shapeId=jsonObject.optInt("shapeid", 0);
			dataBase.setShapeId(shapeId);
			JSONObject obj = dataBase.getJSON(null);
			getDataList().put(obj);
		}catch (Exception e) {
		}
	}
	/**
	 * Re-logs a copy of the stroke made by a toString round trip, with a new time and each point's
	 * "t" set to 0; the entry on the redo list is left unchanged.
	 */
	private void getRedoOnePaint(JSONObject jsonObject){
		try {
			JSONObject obj=new JSONObject(jsonObject.toString());
			obj.put("time", OperationHandler.getInstance().time);
			if(obj.has("data")){
				JSONObject data=obj.optJSONObject("data");
				if(data.has("points")){
					JSONArray points=data.optJSONArray("points");
					if(points!=null && points.length()!=0){
						for (int i = 0; i < points.length(); i++) {
							JSONObject p=points.optJSONObject(i);
							if(p!=null && p.has("t")){
								p.put("t", 0);
							}
						}
					}
				}
			}
			getDataList().put(obj);
		} catch (Exception e) {
		}
	}
	private void getDeletePagePaint(int page){
		try{			
			DataBase dataBase=new DataBase();
			dataBase.setOperation(16);
			dataBase.setTime(OperationHandler.getInstance().getTime());
			OperationHandler.getInstance().changeShapeId();
			dataBase.setShapeId(OperationHandler.getInstance().getShapeId());
			dataBase.setPageId(page);
			JSONObject jsonObject=dataBase.getJSON(null);
			getDataList().put(jsonObject);
			addUndoData(jsonObject, true);
		}catch (Exception e) {
		}
	}
	public void changeRecordTime(long time){
		mRecordTime=time;
	}
	/**
	 * Creates the log on first use, so callers never get null.
	 */
	public JSONArray getDataList(){
		if(mDataList==null){
			mDataList=new JSONArray();
		}
		return mDataList;
	}
	/**
	 * The parameter hides the field of the same name. Nothing changes on the last page or with an
	 * empty log. Example: from page 1 with height 2, a marker with pageid 3 becomes 5.
	 */
	public void changePageNoBehind(int mCurrentPage,int height){
		if(mDataList==null || mDataList.length()==0 || mCurrentPage==mPageViewList.size()-1){
			return;
		}
		for (int i = 0; i < mDataList.length(); i++) {
			JSONObject obj=mDataList.optJSONObject(i);
			if(obj!=null && obj.has("operation")){
				int operation=obj.optInt("operation", 0);
				if(operation == 6 || operation == 5){
					if(obj.has("pageid")){
						int pageId = obj.optInt("pageid", 0);
						if(pageId>mCurrentPage){
							try {
								obj.put("pageid", pageId+height);
							} catch (Exception e) {
							}
						}
					}
				}	
			}
		}
	}

	/**
	 * Entries before any marker count as page 0, since currentPage starts at 0, and a marker
	 * without pageid also reads as 0. Returns copies with new times and point "t" values set to 0,
	 * or null for an empty log.
	 */
	public JSONArray getResetImagePageList(int mCurrentPage){
		if(mDataList==null || mDataList.length()==0){
			return null;
		}
		JSONArray list=new JSONArray();
		int currentPage=0;
		for (int j = 0; j < mDataList.length(); j++) {
			JSONObject obj=mDataList.optJSONObject(j);
			if(obj!=null && obj.has("operation")){
				if(obj.optInt("operation", 0) == 6 || obj.optInt("operation", 0) == 5){
					currentPage=obj.optInt("pageid", 0);
				}else{
					if(currentPage==mCurrentPage){
						try {
							JSONObject objCopy=new JSONObject(obj.toString());
							objCopy.put("time", OperationHandler.getInstance().time);
							if(objCopy.has("data")){
								JSONObject data=objCopy.optJSONObject("data");
								if(data.has("points")){
									JSONArray points=data.optJSONArray("points");
									if(points!=null && points.length()!=0){
										for (int i = 0; i < points.length(); i++) {
											JSONObject p=points.optJSONObject(i);
											if(p!=null && p.has("t")){
												p.put("t", 0);
											}
										}
									}
								}
							}
							list.put(objCopy);
						} catch (Exception e) {
						}
					}
				}	
			}
		}
		return list;
	}
	/**
	 * Same per-page copy as getResetImagePageList. With isAddNewPage it also raises the pageid of
	 * later markers in the live log; the page number is read before that raise, so matching still
	 * uses the old numbering.
	 */
	private JSONArray getPageData(int page,boolean isAddNewPage){
		if(mDataList==null || mDataList.length()==0){
			return null;
		}
		JSONArray list=new JSONArray();
		int currentPage=0;
		for (int j = 0; j < mDataList.length(); j++) {
			JSONObject obj=mDataList.optJSONObject(j);
			if(obj!=null && obj.has("operation")){
				if(obj.optInt("operation", 0) == 6 || obj.optInt("operation", 0) == 5){
					currentPage=obj.optInt("pageid", 0);
					if(isAddNewPage && currentPage>page){
						if(obj.has("pageid")){
							try {
								obj.put("pageid", obj.optInt("pageid", 0)+1);
							} catch (Exception e) {
							}
						}
					}
				}else{
					if(currentPage==page){
						try {
							JSONObject objCopy=new JSONObject(obj.toString());
							objCopy.put("time", OperationHandler.getInstance().time);
							if(objCopy.has("data")){
								JSONObject data=objCopy.optJSONObject("data");
								if(data.has("points")){
									JSONArray points=data.optJSONArray("points");
									if(points!=null && points.length()!=0){
										for (int i = 0; i < points.length(); i++) {
											JSONObject p=points.optJSONObject(i);
											if(p!=null && p.has("t")){
												p.put("t", 0);
											}
										}
									}
								}
							}
							list.put(objCopy);
						} catch (Exception e) {
						}
					}
				}	
			}
		}

		return list;
	}

	/**
	 * Markers alone do not count: true only when a non-marker entry follows a marker for this
	 * page.
	 */
	public boolean isHasData(int page){
		if(mDataList==null || mDataList.length()==0){
			return false;
		}
		int currentPage=0;
		for (int j = 0; j < mDataList.length(); j++) {
			JSONObject obj=mDataList.optJSONObject(j);
			if(obj!=null && obj.has("operation")){
				if(obj.optInt("operation", 0) == 6 || obj.optInt("operation", 0) == 5){
					currentPage=obj.optInt("pageid", 0);
				}else{
					if(currentPage == page){
						return true;
					}
				}	
			}
		}
		return false;
	}

	/**
	 * Logs only an operation 6 marker for the page switched to. mContext must be an Activity, or
	 * the cast on the keyboard call throws.
	 */
	public void changePage(int mCurrentPage,boolean isFromText){
		if(mViewPager!=null){
			mViewPager.setCurrentItem(mCurrentPage,isFromText);
			try {
				mPageViewList.get(mCurrentPage).showPage();
				DataBase dataBase=new DataBase();
				dataBase.setOperation(6);
				dataBase.setPageId(mCurrentPage);
				dataBase.setTime(OperationHandler.getInstance().getTime());
				getDataList().put(dataBase.getJSON("shapeid"));
			} catch (Exception e) {
			}
		}
		Utils.removeSoftKeyboard((Activity)mContext);
	}
	public int getCurrentPage(){
		return mCurrentPage;
	}
	public int getPageViewListSize(){
		return mPageViewList.size();
	}
	public boolean isAtLastPage(){
		return mCurrentPage == mPageViewList.size()-1;
	}	
	public void release(){
		for (RecordVideoPageView pageView : mPageViewList) {
			pageView.release();
		}
		VideoRecordManager.getInstance().removeHandlerListenner(mHandler);
	}
	/**
	 * With an empty log no task runs, and the pager keeps no pages.
	 */
	public void editDraft(){
		if(mDataList==null || mDataList.length()==0){
			return;
		}else{
			new EditDraftTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}	
	}
	class EditDraftTask extends AsyncTask<String, Void,String>{
		boolean isSuccess=false;
		/**
		 * Filled in the background and read in onPostExecute.
		 */
		int []mResultNum;//0:mCurrentPage ,1:mMaxPage
		@Override
		protected String doInBackground(String... params) {
			int page=0;
			int maxPage=0;
			int currentPage=-1;
			int maxShapeId=0;
			for (int i = 0; i < mDataList.length(); i++) {
				JSONObject obj=mDataList.optJSONObject(i);
				if(obj!=null){
					int shapeid=obj.optInt("shapeid", 0);
					if(shapeid>maxShapeId){
						maxShapeId=shapeid;
					}
					if(currentPage!=-1){
						if(obj.optInt("operation", 0)!=6 && obj.optInt("operation", 0)!=5){
							getPageDataList(currentPage).put(obj);
						}
					}
					if(obj.has("pageid")){
						page=obj.optInt("pageid", 0);
						if(obj.optInt("operation", 0)==6){
							currentPage=page;
						}
						if(page>maxPage){
							maxPage=page;
						}
					}
				}
			}
			OperationHandler.getInstance().setShapeId(maxShapeId);
			if(mResultNum==null){
				mResultNum=new int[2];
			}
			// The page to open is the last pageid seen in the log, not the highest one.
			mResultNum[0]=page;
			mResultNum[1]=maxPage;
			isSuccess=true;
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(!isSuccess){
				return;
			}
			for (int i = 0; i <= mResultNum[1]; i++) {
				RecordVideoPageView view=new RecordVideoPageView(mContext);
				view.setVideoDirsPath(getVideoDirsPath());
				view.setCurrentPage(i);
				view.setNeedAutoDraw(true);
				view.setPageDataList(getPageDataList(i));
				mPageViewList.add(view);
			}
			if(mSamplePagerAdapter!=null){
				mSamplePagerAdapter.notifyDataSetChanged();
			}
			if(mViewPager!=null){
				mViewPager.setCurrentItem(mResultNum[0]);
				mPageViewList.get(mResultNum[0]).showPage();
			}
			setPageGuide(mResultNum[0], mResultNum[1]+1);
			((FlipClassroomRecordVideoActivity)mContext).cancleLoading();
		}
	}
	/**
	 * The operation 11 entry that undo() logs when it removes an added image.
	 */
	public JSONObject getDeleteImageObj(JSONObject obj){
		DataBase dataBase1=new DataBase();
		dataBase1.setOperation(11);
		dataBase1.setTime(OperationHandler.getInstance().getTime());
		dataBase1.setShapeId(obj.optInt("shapeid", 0));
		return dataBase1.getJSON("pageid");
	}
	/**
	 * The operation 15 entry that undo() logs when it removes an added note.
	 */
	public JSONObject getDeleteNoteObj(JSONObject obj){
		DataBase dataBase=new DataBase();
		dataBase.setOperation(15);
		dataBase.setShapeId(obj.optInt("shapeid", 0));
		dataBase.setTime(OperationHandler.getInstance().getTime());
		return dataBase.getJSON("pageid");
	}
	/**
	 * Pushes onto the current page's undo list. A new action (deleteRead true) drops this page's
	 * redo list, asks the page view to remove those entries and signals that redo is unavailable;
	 * redo passes false to keep the remaining redo chain.
	 */
	private void addUndoData(JSONObject obj, boolean deleteRead){
		if(mPageUndoListMap==null){
			mPageUndoListMap=new HashMap<Integer, JSONArray>();
		}
		getPageUndoList().put(obj);
		if(deleteRead){
			if(mPageRedoListMap==null){
				mPageRedoListMap=new HashMap<Integer, JSONArray>();
			}
			if(mPageRedoListMap.containsKey(mCurrentPage)){
				try {
					mPageViewList.get(mCurrentPage).removeList(mPageRedoListMap.get(mCurrentPage));
				} catch (Exception e) {
				}
				mPageRedoListMap.remove(mCurrentPage);
			}
			MessageManager.getInstance().sendMessage(65, false);
		}
		MessageManager.getInstance().sendMessage(64, true);
	}
	private JSONArray getPageUndoList(){
		if(mPageUndoListMap==null){
			mPageUndoListMap=new HashMap<Integer, JSONArray>();
		}
		if(!mPageUndoListMap.containsKey(mCurrentPage)){
			mPageUndoListMap.put(mCurrentPage, new JSONArray());
		}
		return mPageUndoListMap.get(mCurrentPage);
	}
	private boolean hasUndo(){
		return getPageUndoList().length()>0;
	}
	/**
	 * Returns the latest entry with the same shapeid among all but the final one, which undo()
	 * passes in as obj, so the result is the shape's state before that change. Example: [add#5,
	 * move#5, move#5] returns the middle entry. Returns null with no earlier match.
	 */
	public JSONObject getLastImageNoteObj(JSONObject obj){
		JSONArray undoList=getPageUndoList();
		JSONObject lastobj=null;
		for (int i = 0; i < undoList.length(); i++) {
			JSONObject o=undoList.optJSONObject(i);
			if(i==undoList.length()-1){
				return lastobj;
			}
			if(o.optInt("shapeid", 0)==obj.optInt("shapeid", 0)){
				lastobj=o;
			}
		}
		return lastobj;
	}
	boolean mIsUndoNote=false;
	private void addRedoData(JSONObject obj){
		if(mPageRedoListMap==null){
			mPageRedoListMap=new HashMap<Integer, JSONArray>();
		}
		getPageRedoList().put(obj);
	}
	private JSONArray getPageRedoList(){
		if(mPageRedoListMap==null){
			mPageRedoListMap=new HashMap<Integer, JSONArray>();
		}
		if(!mPageRedoListMap.containsKey(mCurrentPage)){
			mPageRedoListMap.put(mCurrentPage, new JSONArray());
		}
		return mPageRedoListMap.get(mCurrentPage);
	}
	private boolean hasRedo(){
		return getPageRedoList().length()>0;
	}
	/**
	 * Reverses the page's last action and logs a matching entry: 3 logs an 11 delete, 11 re-adds
	 * as 3, 2 logs an operation 12, 13 logs a 15, 15 re-adds as 13, and 4 and 14 restore the
	 * shape's previous state. The entry moves to the redo list even if its reversal threw.
	 */
	public void undo(){
		JSONArray undoList=getPageUndoList();
		if(undoList==null || undoList.length()==0){
			return;
		}
		JSONObject obj=undoList.optJSONObject(undoList.length()-1);
		switch (obj.optInt("operation", 0)) {
		case 3:
			try {
				mPageViewList.get(mCurrentPage).undoRedoImage(obj,true);
			} catch (Exception e) {
			}
			getDataList().put(getDeleteImageObj(obj));
			break;
		case 4:
			try {
				JSONObject lattobj=getLastImageNoteObj(obj);
				JSONObject objN=new JSONObject(lattobj.toString());
				objN.put("operation", 4);
				objN.put("time", OperationHandler.getInstance().getTime());
				mPageViewList.get(mCurrentPage).undoRedoImage(objN,true);
				getDataList().put(objN);
			} 
			catch (Exception e) {
			}
			break;

		case 11:
			try{			
				JSONObject objU=new JSONObject(obj.toString());
				objU.put("time", OperationHandler.getInstance().getTime());
				mPageViewList.get(mCurrentPage).undoRedoImage(objU,true);
				objU.put("operation", 3);
				getDataList().put(objU);
			}catch (Exception e) {
			}
			break;
		case 2:
			try {
				mPageViewList.get(mCurrentPage).undoRedoOnePaint(obj,true);
			} catch (Exception e) {
			}
			getUndoOnePaint(obj);
			break;
		case 13:
			try {
				mPageViewList.get(mCurrentPage).undoRedoFcNote(obj,true);
			} catch (Exception e) {
			}
			getDataList().put(getDeleteNoteObj(obj));
			break;
		case 15:
			try {
				JSONObject objU=new JSONObject(obj.toString());
				objU.put("time", OperationHandler.getInstance().getTime());
				mPageViewList.get(mCurrentPage).undoRedoFcNote(objU,true);
				objU.put("operation", 13);
				getDataList().put(objU);
			} catch (Exception e) {
			}
			break;
		case 14:
			try {
				mIsUndoNote=true;
				JSONObject lattobj=getLastImageNoteObj(obj);
				JSONObject objN=new JSONObject(lattobj.toString());
				objN.put("operation", 14);
				objN.put("time", OperationHandler.getInstance().getTime());
				mPageViewList.get(mCurrentPage).undoRedoFcNote(objN,true);
				getDataList().put(objN);
			} catch (Exception e) {
			}
			break;
		}
		addRedoData(obj);
		Utils.removeIndex(undoList, undoList.length()-1);

		MessageManager.getInstance().sendMessage(64, hasUndo());
		MessageManager.getInstance().sendMessage(65, true);
	}
	/**
	 * Replays the last redo entry with a new time, logs it and pushes it for undo without clearing
	 * the rest of the redo list; for strokes the undo list gets the original entry. The entry
	 * leaves the redo list even if its replay threw.
	 */
	public void redo(){
		JSONArray redolist=getPageRedoList();
		if(redolist==null || redolist.length()==0){
			return;
		}
		JSONObject obj=redolist.optJSONObject(redolist.length()-1);
		switch (obj.optInt("operation", 0)) {
		case 3:
			try {
				JSONObject objU=new JSONObject(obj.toString());
				objU.put("time", OperationHandler.getInstance().getTime());
				mPageViewList.get(mCurrentPage).undoRedoImage(objU,false);
				getDataList().put(objU);
				addUndoData(objU, false);
			}catch (Exception e) {
			}
			break;
		case 2:
			try {
				mPageViewList.get(mCurrentPage).undoRedoOnePaint(obj,false);
			} catch (Exception e) {
			}
			getRedoOnePaint(obj);
			addUndoData(obj, false);
			break;
		case 13:
			try {
				mIsUndoNote=true;
				JSONObject objU=new JSONObject(obj.toString());
				objU.put("time", OperationHandler.getInstance().getTime());
				mPageViewList.get(mCurrentPage).undoRedoFcNote(objU,false);
				getDataList().put(objU);
				addUndoData(objU, false);
			} catch (Exception e) {
			}
			break;
		case 4:
		case 11:
			try {
				JSONObject objU=new JSONObject(obj.toString());
				objU.put("time", OperationHandler.getInstance().getTime());
				mPageViewList.get(mCurrentPage).undoRedoImage(objU,false);
				getDataList().put(objU);
				addUndoData(objU, false);
			}  catch (Exception e) {
			}
			break;
		case 15:
			try {
				JSONObject objU=new JSONObject(obj.toString());
				objU.put("time", OperationHandler.getInstance().getTime());
				mPageViewList.get(mCurrentPage).undoRedoFcNote(objU,false);
				getDataList().put(objU);
				addUndoData(objU, false);
			} catch (Exception e) {
			}
			break;
		case 14:
			try {
				mIsUndoNote=true;
				JSONObject objU=new JSONObject(obj.toString());
				objU.put("time", OperationHandler.getInstance().getTime());
				mPageViewList.get(mCurrentPage).undoRedoFcNote(objU,false);
				getDataList().put(objU);
				addUndoData(objU, false);
			} catch (Exception e) {
			}
			break;
		}
		Utils.removeIndex(redolist, redolist.length()-1);
		MessageManager.getInstance().sendMessage(65, hasRedo());
	}
}
