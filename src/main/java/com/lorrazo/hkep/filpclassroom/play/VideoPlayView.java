/*
 * Replays a recorded lesson. setData shows the cover image and loads the timed items from the
 * video's data.json. startPlay then applies one item at a time and schedules the next one after
 * the gap between their "time" values. Operation 5 adds a PlayPageView to the ViewPager, operation
 * 6 switches to a page, and every other item goes to the current page's playVideo. mIsPause stops
 * the chain, and mCurrentTime counts elapsed milliseconds so that resuming waits only for the rest
 * of the gap. dragProgressPlay rebuilds everything for a seek.
 */
package com.lorrazo.hkep.filpclassroom.play;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorrarix.CacheHandler;
import com.model.Defines;
import com.model.ImageLoaderConfigs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorrazo.hkep.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class VideoPlayView extends FrameLayout {
	
	View mGroupView;
	
	Context mContext;
	
	boolean mIsFullScreen;

	SamplePagerAdapter mSamplePagerAdapter;
	ViewPager mViewPager;
	
	/**
	 * Pages in the order their operation 5 items appear. A page's index in this list is its
	 * ViewPager position.
	 */
	ArrayList<PlayPageView> mPageViewList = new ArrayList<PlayPageView>();
	HashMap<Integer, JSONArray> mPageDataListMap = new HashMap<Integer, JSONArray>();
	HashMap<Integer, JSONObject> mPaintShapeidMap = new HashMap<Integer, JSONObject>();
	
	/**
	 * Index in mDataList of the next item to apply.
	 */
	int mPlayIndex = 0;
	
	JSONObject mVideoObj;
	
	JSONArray mDataList;
	
	/**
	 * mSpeedTime is the gap in ms until the next item, and mCurrentTime the ms counted since the
	 * current item. Play waits mSpeedTime minus mCurrentTime: with a 500 ms gap paused after 300
	 * ms, it waits 200 ms.
	 */
	long mSpeedTime=0l;
	long mCurrentTime=0l;
	boolean mIsPause;
	ProgressDialog mProgressDialog;
	ViewPlayProgressBar mProgressBar;
	
	Handler mPlayHandler = new Handler();
	/**
	 * Adds 10 ms per run and re-posts itself until paused. Handler delays are not exact, so the
	 * count is approximate.
	 */
	Runnable mTickRunnable = new Runnable(){
		@Override
		public void run() {
			mCurrentTime+=10l;
			if(!mIsPause)
				mPlayHandler.postDelayed(this, 10l);
		}
	};
	
	public VideoPlayView(Context context) {
		super(context);
		initViews(context);
	}

	public VideoPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public void setIsFullScreen(boolean value){
		mIsFullScreen=value;
	}
	
	private void initViews(Context context) {
		mContext=context;
		mGroupView= ViewGroup.inflate(mContext, R.layout.view_flipclassroom_playview, null);
		addView(mGroupView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		// Consumes every touch on this view so that it does not pass through.
		mGroupView.findViewById(R.id.view_buff).setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		initViewPager();
	}
	
	private void initViewPager() {
		mViewPager=(ViewPager)mGroupView.findViewById(R.id.viewpager);
		// ViewPager raises any limit below 1 to 1, so neighbouring pages are still kept.
		mViewPager.setOffscreenPageLimit(0);
		mViewPager.setAdapter(mSamplePagerAdapter=new SamplePagerAdapter());
	}
	
	/**
	 * Must come before any play command: the data list loads here, and stop reads mVideoObj for
	 * the cover image.
	 */
	public void setData(JSONObject data){
		if(data==null || mGroupView==null)
			return;
		mVideoObj=data;
		ImageLoader.getInstance().displayImage(
				data.optString("img"),
				(ImageView)mGroupView.findViewById(R.id.imageview_videobg),
				ImageLoaderConfigs.displayImageOptions);	
		getDataList();
	}
	
	/**
	 * 1 plays, 2 pauses, 3 stops and rebuilds at the start, and -10 recycles the pages. On play, a
	 * negative remaining delay makes startPlay run at once.
	 */
	public void setPlayLinstener(int type){
		switch (type) {
		case 1:
			mIsPause=false;
			mGroupView.findViewById(R.id.imageview_videobg).setVisibility(View.GONE);
			(new Handler()).postDelayed(new Runnable() {
				@Override
				public void run() {
					startPlay();
				}
			}, mSpeedTime-mCurrentTime);
			break;
		case 2:
			mIsPause=true;
			break;
		case 3:
				recyclePage();
				reSetPlayView();
				mIsPause=true;
				mPlayIndex=0;
				mGroupView.findViewById(R.id.imageview_videobg).setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(
						mVideoObj.optString("img"),
						(ImageView)mGroupView.findViewById(R.id.imageview_videobg),
						ImageLoaderConfigs.displayImageOptions);
			break;
		case -10:
			recyclePage();
			break;
		}
	}
	
	public void dismiss(){
		if(mProgressBar!=null){
			mProgressBar.dismiss();
		}
	}
	
	/**
	 * If the directory or data.json is missing, it returns and leaves mDataList as it was,
	 * possibly null. If the parsed value is not a JSONArray, the cast fails and the exception is
	 * swallowed.
	 */
	public void getDataList(){
		if(!CacheHandler.getInstance().isVideoDirExist(mContext, mVideoObj.optString("videoid")))
			return;
		File videopath=CacheHandler.getInstance().getDownloadVideo(mContext,mVideoObj.optString("videoid"));
		File dataFile=new File(videopath.getAbsoluteFile()+"/data.json");
		if(!dataFile.exists())
			return;
		try {
			mDataList=(JSONArray)Defines.parseJSON(new FileInputStream(dataFile));
		} catch (Exception e) {
		}
	}
	
	private void recyclePage(){
		if(mPageViewList==null || mPageViewList.size()==0)
			return;
		for (int i = 0; i < mPageViewList.size(); i++)
			mPageViewList.get(i).recycle();
		mPageViewList.clear();
	}
	
	public void startPlay(){
		// Without a list (data.json missing or unreadable) there is nothing to play, as in
		// dragProgressPlay.
		if(mIsPause || mDataList==null)
			return;
		// Each item starts a new gap, so elapsed time is counted from zero.
		mCurrentTime = 0l;
		JSONObject item=null;
		try {
			// optJSONObject returns null for an index out of range, so stepping past the end goes
			// to the null branch below, which stops there.
			item=mDataList.optJSONObject(mPlayIndex);
		} catch (Exception e) {
			mPlayIndex++;
			if(mPlayIndex>=mDataList.length())
				return;
			startPlay();
			return;
		}catch (Error e) {
			mPlayIndex++;
			if(mPlayIndex>=mDataList.length())
				return;
			startPlay();
			return;
		}
		if (item == null || !item.has("operation")) {
			mPlayIndex++;
			if(mPlayIndex>=mDataList.length())
				return;
			startPlay();
			return;
		}
		switch (item.optInt("operation", 0)) {
		case 6:
			mViewPager.setCurrentItem(item.optInt("pageid", 0),false);
			break;
		case 5:
			// Creating a page takes no time, so the next item is applied straight away without
			// waiting.
			PlayPageView playPageView = new PlayPageView(mContext);
			mPageViewList.add(playPageView);
			mSamplePagerAdapter.notifyDataSetChanged();
			mPlayIndex++;
			startPlay();
			return;
		default:
			try {
				// If no page exists yet, get throws and the exception is swallowed, so the item is
				// skipped.
				PlayPageView playPage = mPageViewList.get(mViewPager.getCurrentItem());
				playPage.setVideoDirs(CacheHandler.getInstance()
						.getDownloadVideo(mContext,
								mVideoObj.optString("videoid"))
						.getAbsolutePath());
				playPage.playVideo(item,false);
			} catch (Exception e) {
			}
			break;
		}
		mPlayIndex++;
		try {
			// After the last item, optJSONObject returns null and the exception is swallowed,
			// which ends the chain. For times 0, 0 and 400, the first two items run back to back
			// and the third 400 ms later.
			mSpeedTime=mDataList.optJSONObject(mPlayIndex).optInt("time", 0)-item.optInt("time", 0);
			if(mSpeedTime==0l){
				startPlay();
				return;
			}
			// The pause flag is checked when the delay ends, so pausing or stopping drops this
			// pending step. A later play schedules a new one.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!mIsPause)
						startPlay();
				}
			}, mSpeedTime);
			// Removing first keeps only one tick chain running.
			mPlayHandler.removeCallbacks(mTickRunnable);
			mPlayHandler.postDelayed(mTickRunnable, 10l);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Re-inflates the layout, which creates a new ViewPager and adapter. Callers empty
	 * mPageViewList first with recyclePage.
	 */
	public void reSetPlayView(){
		removeAllViews();
		initViews(mContext);
	}
	
	/**
	 * Seeks by rebuilding from scratch. Every item up to duration is applied instantly in drag
	 * mode, and playback is left paused; a later play waits from duration until the next item.
	 * For example, times 0, 500 and 900 with duration 600 apply two items, leave mPlayIndex at 2
	 * and the next item 300 ms after play.
	 */
	public void dragProgressPlay(int duration){
		recyclePage();
		reSetPlayView();
		mIsPause=true;
		mPlayIndex=0;
		if(mDataList==null || mDataList.length()==0)
			return;
		mGroupView.findViewById(R.id.imageview_videobg).setVisibility(View.GONE);
		for (int i = 0; i < mDataList.length(); i++) {
			JSONObject item=mDataList.optJSONObject(i);
			if(item.optInt("time", 0)>duration){
				mSpeedTime=item.optInt("time", 0)-duration;
				mCurrentTime=0l;
				return;
			}
			// Counted before it is applied, so an item that fails is still treated as done.
			mPlayIndex++;
			switch (item.optInt("operation", 0)) {
			case 6:
				mViewPager.setCurrentItem(item.optInt("pageid", 0),false);
				break;
			case 5:
				PlayPageView playPageView = new PlayPageView(mContext);
				mPageViewList.add(playPageView);
				mSamplePagerAdapter.notifyDataSetChanged();
				break;
			default:
				try {
					PlayPageView playPage = mPageViewList.get(mViewPager.getCurrentItem());
					playPage.setVideoDirs(CacheHandler.getInstance().getDownloadVideo(
							mContext,mVideoObj.optString("videoid")).getAbsolutePath());
					playPage.playVideo(item,true);
				} catch (Exception e) {
				}
				break;
			}
		}
	}
	
	/**
	 * Pages come straight from mPageViewList. After an add, notifyDataSetChanged lets the pager
	 * reach the new page.
	 */
	class SamplePagerAdapter extends PagerAdapter {
		
		@Override
		public int getCount() {
			if (mPageViewList == null)
				return 0;
			return mPageViewList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PlayPageView pageView =mPageViewList.get(position);
			container.addView(pageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return pageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page stays in mPageViewList, so scrolling back adds the same view again with its
			// state kept.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	private int getPageCount(){
		return 0;
	}
	
	/**
	 * The dialog is created once, with cancelling turned off, and reused. The custom layout is set
	 * after show so it replaces the one the dialog builds when it is first shown.
	 */
	public void showDialogCustom() {
		removeDialogCustom();
		if(mProgressDialog==null){
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
		}
		try {
			mProgressDialog.show();
			mProgressDialog.setContentView(R.layout.loading_custom);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancels the dialog only if it is showing and keeps the instance for the next
	 * showDialogCustom.
	 */
	public void removeDialogCustom() {
		try {
			if (mProgressDialog != null)
				if (mProgressDialog.isShowing())
					mProgressDialog.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
