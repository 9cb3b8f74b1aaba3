/*
 * Ties a custom seek bar to the book reader, storing progress as page index times mPageSliderRes
 * so the bar moves finely but snaps to pages by rounding. The touch listener chooses who handles a
 * gesture. A tap on the thumb toggles a thumbnail strip. A drag that starts on the thumb passes to
 * the SeekBar, which updates the label, thumbnails and a floating page-name popup. Only on release
 * does the reader jump, after which drags are blocked for 500 ms. init must run first, as the
 * other methods use the fields it sets.
 */
package com.galmevia;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.priledor.CustomSeekBar;
import com.galmevia.view.MUPDFReaderView;
import com.galmevia.view.PDFThumbnailView;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.PDFView;
import com.lorrazo.hkep.R;

public class PagingSeekbar implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	public CustomSeekBar sk;
	public PDFThumbnailView thumbnailListView;
	public MuPDFCore mMuPDFCore;
	protected MUPDFReaderView mDocView;
	private PDFView mPDFView;
	private int mPageSliderRes;
	public Context mContext;
	/**
	 * isDisable stays true until the finger moves more than 20px, meaning no drag yet.
	 * isOnClickThumb records that the last down landed on the thumb.
	 */
	Boolean isRun = false;
	Boolean isDisable = true;
	boolean disableContinuousDrag = false;
	private static final String TAG = "PagingSeekbar";
	private static final boolean ISLOG = true;
	public boolean mPageTurnable = true;
	boolean isOnClickThumb = false;

	float downX = 0;

	public void init(Context Context, PDFView menu, CustomSeekBar sk,
			MuPDFCore mMuPDFCore, MUPDFReaderView mDocView, int mPageSliderRes) {
		this.sk = sk;
		this.mMuPDFCore = mMuPDFCore;
		this.mDocView = mDocView;
		this.mPDFView = menu;
		this.mPageSliderRes = mPageSliderRes;
		this.mContext = Context;
		sk.setOnTouchListener(this);
		sk.setOnSeekBarChangeListener(this);
		int currentItem = mDocView.getCurrentPosition();
		// Example: 10 pages with mPageSliderRes 100 gives max 900. The reader on page 3 sets
		// progress 300.
		sk.setMax((mMuPDFCore.countBookPages() - 1) * mPageSliderRes);
		sk.setProgress(currentItem * mPageSliderRes);
		MuPDFCore.PageInfoHandler currentPageInfo = mMuPDFCore
				.getPageInfoHandler(currentItem);
		sk.setText(currentPageInfo.pageNumName);
	}

	/**
	 * The strip is created once, 150dp tall and sitting 53dp from the bottom. Picking an item
	 * hides and recycles it, moves the reader and syncs the slider.
	 */
	protected void showtThumbnailView() {
		if (thumbnailListView == null) {
			thumbnailListView = new PDFThumbnailView(mContext, mMuPDFCore,
					mPDFView.mThunbnailPath);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					Utils.dipToPixels(mContext, 150), Gravity.BOTTOM);
			params.setMargins(0, 0, 0,
					Utils.dipToPixels(mContext, 55 - 2));

			mPDFView.addView(thumbnailListView, params);
			thumbnailListView.setOnItemClick(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					thumbnailListView.setVisibility(View.GONE);
					thumbnailListView.recycle();
					mDocView.setDisplayedViewIndex(position);
					sk.setProgress(position
							* mPageSliderRes);
				}
			});
		}
		thumbnailListView.setSelection(mDocView.getCurrentPosition(), mDocView.getRow());
		thumbnailListView.setVisibility(View.VISIBLE);

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		isRun = true;
		LogUtil.e(TAG, "onProgressChanged---", ISLOG);
		// Rounds to the nearest page. With mPageSliderRes 100, progress 249 gives (249+50)/100 = 2
		// and 250 gives 3. mPageSliderRes must be non-zero.
		int p = (seekBar.getProgress() + mPageSliderRes / 2) / mPageSliderRes;
		MuPDFCore.PageInfoHandler currentPageInfo = mMuPDFCore.getPageInfoHandler(p);
		sk.setText(currentPageInfo.pageNumName);
		// The popup appears only during a real drag that began on the thumb.
		if (!isDisable && isOnClickThumb) {
			showPop(currentPageInfo.pageNumName);

		}
		if (thumbnailListView != null) {
			LogUtil.e(TAG, "onStopTrackingTouch---" + p+"----------"+mDocView.getRow(), ISLOG);
			thumbnailListView.setSelection(p, mDocView.getRow());
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		// The reader moves only here; during the drag just the label and thumbnails follow.
		int p = (seekBar.getProgress() + mPageSliderRes / 2) / mPageSliderRes;
		mDocView.setDisplayedViewIndex(p);
		isRun = false;
		isOnClickThumb = false;
		isDisable = true;
		disableContinuousDrag = true;
		// 500 毫秒内不接受新的拖动
		new Handler().postDelayed(new Runnable() {
			public void run() {
				disableContinuousDrag = false;
			}
		}, 500);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the event, so the SeekBar's own touch handling does not run.
		if (!mPageTurnable) return true;
		
		if (disableContinuousDrag) {
			return true;
		}
		// 判断指按下并clik进度按钮就显示
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			isDisable = true;
			isOnClickThumb = false;
			downX = event.getX();// X轴距离
			if (sk.getThumbRect().contains((int) downX,
					(int) event.getY())) {
				isOnClickThumb = true;
			}
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// 在X距离大于20，就表示划动了
			if (Math.abs(event.getX() - downX) > 20) {
				isDisable = false;
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			LogUtil.e(TAG, "ACTION_UP---", ISLOG);
			// A touch that began on the thumb and never moved past 20px counts as a tap. It hides
			// the strip if shown, or else shows it.
			if (isOnClickThumb) {
				if (isDisable) {
					if (thumbnailListView != null
							&& thumbnailListView.isShown()) {
						thumbnailListView.setVisibility(View.INVISIBLE);
					} else {
						LogUtil.e(TAG, "ACTION_UP--showtThumbnailView-", ISLOG);
						showtThumbnailView();
					}

				}
			}
		}
		// This is the only path that lets the SeekBar see the event: a drag started on the thumb.
		// Touches elsewhere on the track never move it.
		if (!isDisable && isOnClickThumb) {
			return false;
		}

		return true;
	
	}

	PopupWindow pageNamePop;
	TextView mTextPage;

	/**
	 * The popup is built once. Each call cancels the pending auto-dismiss, re-shows the popup at
	 * the thumb's current spot and schedules a dismiss in 1 s.
	 */
	public PopupWindow showPop(String pageNumName) {
		if (pageNamePop == null) {
			mTextPage = new TextView(mContext);
			int padding = Utils.dipToPixels(mContext, 10);
			mTextPage.setPadding(padding, padding, padding, padding);
			mTextPage.setBackgroundResource(R.drawable.bg_pop);
			mTextPage.setTextColor(Color.argb(0xff, 0x3f, 0x34, 0x7));
			mTextPage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			mTextPage.setText(pageNumName);
			
			pageNamePop = new PopupWindow(mTextPage, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		mTimeHandler.removeMessages(1000);
		pageNamePop.dismiss();

		WindowManager manager = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE));
		// The thumb's screen x is its left edge in the bar plus the left offsets of the bar, its
		// parent and mPDFView.
		int xpos = sk.getThumbRect().left + sk.getLeft() + ((View)sk.getParent()).getLeft() + mPDFView.getLeft();

		Paint p = new Paint();
		p.setTextSize(14);
		Typeface t = Typeface.create("System", Typeface.NORMAL);
		p.setTypeface(t);
		int textWigth = (int)p.measureText(pageNumName);
		int width = Utils.dipToPixels(mContext, 37);
		// Centers the label over a 37dp slot. At density 2 the slot is 74px; text 40px wide gives
		// (74-40)/2 = 17, converted to 34px, added to xpos.
		if (textWigth <= width) {
			xpos += Utils.dipToPixels(mContext, (width - textWigth) / 2);
		} else {
			xpos -= Utils.dipToPixels(mContext, (textWigth - width) / 2);
		}
		// Places the popup 88dp above the bottom of the display.
		int ypos = manager.getDefaultDisplay().getHeight() - Utils.dipToPixels(mContext, 55 + 33);
		mTextPage.setText(pageNumName);
		pageNamePop.showAtLocation(sk, Gravity.NO_GRAVITY, xpos, ypos);
		pageNamePop.update();
		mTimeHandler.sendEmptyMessageDelayed(1000, 1000);
		return pageNamePop;
	}

	// 延时关闭页码弹窗
	Handler mTimeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				if (pageNamePop != null)
					pageNamePop.dismiss();
				break;
			}

			super.handleMessage(msg);
		}
	};

	public void hideThumbnailListView() {
		if (thumbnailListView != null) {
			thumbnailListView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Takes raw progress, so callers scale page numbers by mPageSliderRes themselves.
	 */
	public void setProgress(int i) {
		sk.setProgress(i);
	}
	
	public void recycle(){
		if(thumbnailListView != null){
			thumbnailListView.recycle();
		}
	}
}
