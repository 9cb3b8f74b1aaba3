/*
 * Highlights karaoke lyrics by copying parts of a background image into a transparent overlay
 * bitmap, driven by the position of a voice clip. initKaraokeLrcMsg loads the image, builds the
 * overlay and parses a timing file into rows of (timeMs, position) nodes. playVoiceByUrl registers
 * the play listener, starts a 10 ms polling Runnable and plays the audio. Each tick maps the
 * playback time to a row and an interpolated x, and drawRedCover redraws the finished rows plus
 * part of the current one. On completion the listener stops polling, clears the overlay and hands
 * control back to MainActivity's page handler.
 */
package com.galmevia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.lorrarix.VoiceManager;
import com.model.Defines;
import com.util.BitmapUtil;
import com.util.Utils;
import com.lorrazo.hkep.MainActivity;
import com.lorrazo.hkep.PDFView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 卡拉ok进度效果
 * 
 * 
 */
@SuppressLint({ "UseSparseArrays", "HandlerLeak" })
public class KaraokeView {
	protected static final String TAG = "KaraokeView";
	/** 是否打印日志 */
	private static final boolean ISLOG = true;
	private Context mContext;
	private HashMap<String, View> mViewMap = new HashMap<String, View>();
	public HashMap<String, Object> mMsgMap = new HashMap<String, Object>();

	// 刷新间隔（毫秒）
	private final int mDuration = 10;
	// 播放语音回调
	private VoiceManager.OnPlayListener mOnPlayListener;
	private Handler mHandler;
	private RunUpdateTime mRunUpdateTime;
	private String mBgImagePath;
	private Bitmap mBgImageBitmap;
	// 每行的节点数据（时间与位置）
	private ArrayList<ArrayList<HashMap<String, Integer>>> mTotalMapArray;
	// Stays -1 until checkInRows first matches a row; drawRedCover is only reached after it has
	// been set.
	private int mCurrentRowIndex = -1;
	// Wraps resultBitmap, so drawing here changes what imageKaraokeWord shows once it is
	// invalidated.
	private Canvas canvas;
	private Bitmap resultBitmap = null;
	private PluginView mPluginView;
	public boolean isPlayKaraoke = true;
	public int currPage = 0;
	
	// The play listener is built once here and reused for every playVoiceByUrl call on this
	// instance.
	public KaraokeView() {
		mPluginView = null;
		isPlayKaraoke = true;
		currPage = 0;
		initListener();
	}

	public void setmPluginView(PluginView mPluginView) {
		if (ISLOG) {
			Log.e(TAG, "setmPluginView");
		}
		this.mPluginView = mPluginView;
		// Plain reference assignment, so this shares the plugin view's own map, and clearArr later
		// empties that map too.
		mViewMap = mPluginView.mViewMap;
		isPlayKaraoke = true;
		// Re-attaches an already drawn overlay to the new plugin view's image; does nothing before
		// createResultBitmap has run.
		showResulte();
	}

	/**
	 * 开始卡拉ok效果
	 * 
	 * @param mPluginView
	 */
	public void startKaraoke(Context mContext,
			HashMap<String, Object> mMsgMap, PluginView mPluginView,int currPage,  boolean isLoop) {
		this.mPluginView = mPluginView;
		this.mContext = mContext;
		this.mMsgMap = mMsgMap;
		mViewMap = mPluginView.mViewMap;
		this.currPage = currPage;
		// The voice is played whatever initKaraokeLrcMsg returns, so on a failed parse the audio
		// still runs with no rows to highlight.
		initKaraokeLrcMsg();
		playVoiceByUrl(isLoop);
	}

	// Returns false when either bitmap cannot be made or the timing text is null or empty;
	// otherwise true, even if no row was parsed.
	public boolean initKaraokeLrcMsg() {
		if (ISLOG) {
			Log.e("isPlayKaraoke", "initKaraokeLrcMsg-----------");
		}
		PDFView mPDFView = mPluginView.mPDFView;
		mBgImagePath = mPDFView.getEbookDirs() + mMsgMap.get("bgImage");
		if (!createBgImageBitmap()) {
			return false;
		}
		// Must follow createBgImageBitmap, because the overlay takes its width and height from the
		// background bitmap.
		if (!createResultBitmap()) {
			return false;
		}
		// 创建卡拉ok歌词数据
		String  karaokeString = null;
		if(mPDFView!=null){
			String patn = mPDFView.getEbookDirs() +(String)mMsgMap.get("setpointurl");
			//播放语言
			String language = mPDFView.getCurrentLanguage();
			String karaPath = Utils.getPlayKrcPathLanguage(patn, language);
			karaokeString = getKaraokeLrcMsg(mContext, karaPath);
		}

		if (karaokeString == null || karaokeString.length() == 0) {
			return false;
		}
		if (mTotalMapArray == null) {
			mTotalMapArray = new ArrayList<ArrayList<HashMap<String, Integer>>>();
		}
		// Clears rows left from a previous page, since the list object is reused across calls.
		mTotalMapArray.clear();
		// 每行的数据
		if (karaokeString.contains("||")) {
			String[] rowMap = karaokeString.split("\\|\\|");
			if (rowMap == null || rowMap.length == 0) {
				return false;
			}
			for (int i = 0; i < rowMap.length; i++) {
				String rowMsg = rowMap[i];
				// A row with only one node has no "|" and is dropped, so every kept row has at
				// least two nodes.
				if (!rowMsg.contains("|")) {
					continue;
				}
				// 每行的节点数据
				String[] singleWordsArray = rowMsg.split("\\|");
				if (singleWordsArray == null || singleWordsArray.length == 0) {
					continue;
				}
				ArrayList<HashMap<String, Integer>> singleKarMapData = new ArrayList<HashMap<String, Integer>>();
				for (int j = 0; j < singleWordsArray.length; j++) {
					String nodeStr = singleWordsArray[j];
					if (nodeStr == null || !nodeStr.contains(",")) {
						continue;
					}
					String[] nodeMap = nodeStr.split(",");
					HashMap<String, Integer> mapKara = new HashMap<String, Integer>();
					// A node that fails to parse is still added, with one or both keys missing;
					// reading it later throws, and the catch in checkInRows then skips that row.
					try {
						mapKara.put("timeMs", Integer.parseInt(nodeMap[0].trim()));
						mapKara.put("position", Integer.parseInt(nodeMap[1].trim()));
					} catch (Exception e) {

					}
					singleKarMapData.add(mapKara);
				}
				mTotalMapArray.add(singleKarMapData);
			}
		}
		return true;
	}

	/** 获得卡拉ok歌词的数据 */
	public String getKaraokeLrcMsg(Context context, String ebookFile) {
		// Returns null when the file cannot be read and an empty string for an empty file;
		// initKaraokeLrcMsg treats both as failure.
		File file = new File(ebookFile);
		FileInputStream fis;
		String msg = "";
		try {
			fis = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = br.readLine()) != null) {
				// Lines are joined with no separator, so line breaks play no part in the format;
				// only the "||", "|" and "," delimiters split it.
				sb.append(line);
			}
			fis.close();
			msg = sb.toString();
			if(!Utils.isTextEmpty(msg)){
				msg = Defines.removeUTF8BOM(msg.trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return msg;
	}

	public void showResulte() {
		if (resultBitmap != null) {
			mPluginView.imageKaraokeWord.setImageBitmap(resultBitmap);
		}
	}

	/* 初始化背景的目标图片 */
	private boolean createResultBitmap() {
		if (ISLOG) {
			Log.e("isPlayKaraoke", "createResultBitmap-----------");
		}
		try {
			// The new bitmap starts fully transparent, so the lyrics show only where drawRedCover
			// later copies background pixels in.
			resultBitmap = Bitmap.createBitmap(mBgImageBitmap.getWidth(), mBgImageBitmap.getHeight(), Bitmap.Config.ARGB_4444);
			mPluginView.imageKaraokeWord.setImageBitmap(resultBitmap);
			canvas = new Canvas(resultBitmap);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			if (ISLOG) {
				Log.e("===", "1====内存爆了");
			}
			return false;
		}
		return true;
	}

	private boolean createBgImageBitmap() {
		if (ISLOG) {
			Log.e("isPlayKaraoke", "createBgImageBitmap-----------");
		}
		try {
			mBgImageBitmap = BitmapUtil.getBitmap(mBgImagePath, 1, Bitmap.Config.ARGB_4444);
		} catch (OutOfMemoryError e) {
			if (mBgImageBitmap != null) {
				mBgImageBitmap.recycle();
				mBgImageBitmap = null;
				System.gc();
			}
			return false;
		} catch (Exception e) {
			if (mBgImageBitmap != null) {
				mBgImageBitmap.recycle();
				mBgImageBitmap = null;
				System.gc();
			}
			return false;
		}
		return true;
	}

	/**
	 * 
	 * 通过语音url播放语音
	 * 
	 * @param isLoop
	 */
	public void playVoiceByUrl(boolean isLoop) {
		VoiceManager.getInstant().addOnPlayListener(mOnPlayListener);

		String language = mPluginView.mPDFView.getCurrentLanguage();
		String playPath = Utils.getPlayPathLanguage((String) mMsgMap.get("url"),language);
	    
		// The poller is started before playback begins; until the player reports state 1 each tick
		// only reschedules itself.
		initRunnable();
		VoiceManager.getInstant().playVoice(playPath, "", mContext,isLoop);
	}

	/** 根据图片比例进行画线 */
	public void drawRedCover(int currentRowIndex, float currWidth) {
		// 清除之前的红色覆盖层
		releaseImageHightLight();
		float mSourceScale = mPluginView.mSourceScale; // 图片比例
		for (int i = 0; i <= currentRowIndex; i++) {
			FrameLayout layout = (FrameLayout) mViewMap.get(mMsgMap.get("grouptag") + "." + i);
			if (layout != null) {
				// Layout coordinates are in view pixels; dividing by mSourceScale turns them into
				// background-bitmap pixels, and the same rectangle is used as source and
				// destination.
				int cropx = (int) (layout.getLeft() / mSourceScale);
				int cropy = (int) (layout.getTop() / mSourceScale);
				if (ISLOG) {
					Log.e(TAG, i + "--cropy  --" + cropy);
				}
				// For the current row only currWidth/mSourceScale pixels are copied, and the loop
				// stops here, so later rows stay blank.
				if (i == currentRowIndex) {
					try {
						Rect mCropPaint = new Rect(cropx, cropy, (int) (cropx + currWidth / mSourceScale),
								(int) (layout.getHeight() / mSourceScale) + cropy);
						canvas.drawBitmap(mBgImageBitmap, mCropPaint, mCropPaint, null);
					} catch (Exception e) {
					}
					break;
				}
				Rect mCropPaint = new Rect(cropx, cropy, (int) (layout.getWidth() / mSourceScale) + cropx,
						(int) (layout.getHeight() / mSourceScale) + cropy);
				canvas.drawBitmap(mBgImageBitmap, mCropPaint, mCropPaint, null);
			}
		}
		mPluginView.imageKaraokeWord.invalidate();
	}

	/**
	 * 计算在哪一行中
	 * 
	 * @param timeMs
	 */
	public void checkInRows(long timeMs) {
		// A row matches when the time lies between its first and last node times, e.g. rows
		// spanning 0-1000 and 1200-2000 ms: 1500 picks row 1, while 1100 picks none and leaves the
		// overlay as last drawn.
		if (mTotalMapArray != null && mTotalMapArray.size() != 0) {
			for (int i = 0; i < mTotalMapArray.size(); i++) {
				ArrayList<HashMap<String, Integer>> list = mTotalMapArray.get(i);
				if (list == null || list.size() == 0) {
					continue;
				}
				HashMap<String, Integer> map1 = list.get(0);
				HashMap<String, Integer> map2 = list.get(list.size() - 1);
				try {
					int timeMs1 = map1.get("timeMs");
					int timeMs2 = map2.get("timeMs");
					// The last row also matches any time past its end, but checkInRowNode then
					// finds no node at or after the time and draws nothing.
					if ((i == mTotalMapArray.size() - 1 && timeMs > timeMs2) || (timeMs >= timeMs1 && timeMs <= timeMs2)) {
						if (mCurrentRowIndex != i) {
							mCurrentRowIndex = i;
						}
						checkInRowNode(list, timeMs);
						break;
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 查找出每个节点的值
	 * 
	 * @param list
	 * @param timeMs
	 */
	public void checkInRowNode(ArrayList<HashMap<String, Integer>> list, long timeMs) {
		HashMap<String, Integer> leftHashMap = null;
		HashMap<String, Integer> rightHashMap = null;
		// After the loop, left is the last node before timeMs and right the first node at or after
		// it, so left and right are adjacent in a sorted row.
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, Integer> nodeMap = list.get(i);
			if (nodeMap.get("timeMs") < timeMs) {
				leftHashMap = nodeMap;
			}
			if (nodeMap.get("timeMs") >= timeMs) {
				rightHashMap = nodeMap;
				break;
			}
		}
		// A time equal to the row's first node, or later than its last node, leaves one side null
		// and nothing is drawn.
		if (leftHashMap == null || rightHashMap == null) {
			return;
		}
		double mLeftStartTime = leftHashMap.get("timeMs"); // 某个字符的开始时间
		double mRightStartTime = rightHashMap.get("timeMs"); // 某个字符结束的时间
		// 起始坐标位置
		int mLeftStartX = leftHashMap.get("position");
		// 结束的位置
		int mRightStartX = rightHashMap.get("position");

		// Example: nodes (1000 ms, 20) and (1500 ms, 60) at 1250 ms give percent 0.5 and x 40, so
		// mCurWidth is 80*mSourceScale and drawRedCover copies 80 bitmap pixels; right time is
		// always greater than left here, so the divisor is never zero.
		double currTime = timeMs; // 当前的时间
		
		// 某个字的百分比
		float percent = (float) (currTime - mLeftStartTime) / (float) (mRightStartTime - mLeftStartTime);
		// 现在图片的x轴坐标
		float currPositionX = mLeftStartX + (mRightStartX - mLeftStartX) * percent;
		// 根据图片的x轴坐标与图片的大小的比例计算实际的值
		float mCurWidth = 2* currPositionX*mPluginView.mSourceScale;
		// 划线
		drawRedCover(mCurrentRowIndex, mCurWidth);
	}

	public void initRunnable() {
		RunUpdateTime runUpdateTime = new RunUpdateTime();
		// The no-argument Handler runs its posts on the looper of the thread that calls this
		// method.
		mHandler = new Handler();
		mHandler.postDelayed(runUpdateTime, mDuration);
		mRunUpdateTime = runUpdateTime;
	}

	/**
	 * 初始化事件
	 */
	private void initListener() {
		mOnPlayListener = new VoiceManager.OnPlayListener() { // 播放语音的事件

			@Override
			public void onStart(MediaPlayer mp, String url, int position) {
				// mContext must be the MainActivity set in startKaraoke; any other Context makes
				// this cast throw.
				MainActivity context = (MainActivity) mContext;
				context.mKaraokePageWordHandler.setIsPlaying(true);
				// 开始播放控制显示
				if(isPlayKaraoke){
					mPluginView.startPlayKaraoke((String) mMsgMap.get("grouptag"));
				}
			}

			@Override
			public void onPlaying(MediaPlayer mp, int position, int duration) {
			}

			@Override
			public void onCompletion(MediaPlayer mp, String url, boolean isPlayNextUrl) {
				super.onCompletion(mp, url, isPlayNextUrl);
				if (ISLOG) {
					Log.e(TAG, "KaraokeView" + "+playFinish::" + mPluginView.mPage);
				}

				// Stops the poller first, so no later tick redraws the overlay after it is cleared
				// below.
				removeRunnable();
				releaseImageHightLight();
				mOnPlayListener.isListen = false;
				mPluginView.stopPlayKaraoke();
				
				// 播放整页或者指定页
				if (isPlayNextUrl) {
					// isPlayNextUrl chooses between moving the page handler on to the next page
					// and a manual stop.
					MainActivity context = (MainActivity) mContext;
					context.mKaraokePageWordHandler.playPage();
				}else{
					MainActivity context = (MainActivity) mContext;
					context.mKaraokePageWordHandler.handStopPlay();
				}
			}

		};
	}

	private class RunUpdateTime implements Runnable {

		@Override
		public void run() {
			int palyState = VoiceManager.getInstant().getPalyState();
			// 状态1表示正在播放，且显示了开始播放页
			if (palyState == 1 && isPlayKaraoke
					&& ((MainActivity) mContext).mKaraokePageWordHandler.isShowPlayPage()) {
				// 获取当前的毫秒值
				int timeMs = VoiceManager.getInstant().getPlayCurrentPosition();
				// 判断当前时间在哪一行中
				checkInRows(timeMs);
			}
			// Rescheduling happens only while both fields are set; removeRunnable nulls mHandler,
			// which ends the chain after the current tick.
			if (mHandler != null && mRunUpdateTime != null) {
				// Removing before posting keeps at most one pending tick, even when this Runnable
				// was posted twice.
				mHandler.removeCallbacks(mRunUpdateTime);
				mRunUpdateTime = this;
				mHandler.postDelayed(mRunUpdateTime, mDuration);
			}
		}
	}

	private void removeRunnable() {
		if (mOnPlayListener != null) {
			VoiceManager.getInstant().removeOnPlayListener(mOnPlayListener);
		}
		if (mHandler != null && mRunUpdateTime != null) {
			mHandler.removeCallbacks(mRunUpdateTime);
			mHandler = null;
		}
	}
	
	/**
	 * 清除高亮覆盖层
	 */
	private void releaseImageHightLight() {
		// Drawing with a CLEAR paint sets every pixel of the overlay back to transparent.
		if (canvas != null) {
			Paint eraserPaint = new Paint();
			eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			canvas.drawPaint(eraserPaint);
			mPluginView.imageKaraokeWord.invalidate();
		}
	}

	private void releaseImageBg() {
		if (mBgImageBitmap != null && !mBgImageBitmap.isRecycled()) {
			mBgImageBitmap.recycle();
			mBgImageBitmap = null;
		}
		if (resultBitmap != null && !resultBitmap.isRecycled()) {
			resultBitmap.recycle();
			resultBitmap = null;
		}
	}

	/**
	 * 释放资源
	 */
	public void release() {
		// The poller is stopped before the bitmaps are recycled, so no pending tick draws into a
		// recycled bitmap.
		removeRunnable();
		releaseImageBg();
		clearArr();
	}

	/**
	 * 清除数据
	 */
	public void clearArr() {
		// These maps are shared by reference with the plugin view and the startKaraoke caller, so
		// clearing them empties their copies too.
		if (mViewMap != null) {
			mViewMap.clear();
		}
		if (mMsgMap != null) {
			mMsgMap.clear();
		}
		if (mTotalMapArray != null) {
			mTotalMapArray.clear();
		}
	}
}
