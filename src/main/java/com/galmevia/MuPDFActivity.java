/*
 * Hosts one or more book views in a nested frame layout and tiles them side by side in landscape
 * or stacked in portrait, filling the screen. The outer view holds the document frame and a hidden
 * 55dp top bar. The document frame holds a 55dp bottom strip and, drawn over it, the main layout
 * that holds the book views. The main layout watches touches for a quick two-finger tap, which it
 * passes to each book view and uses to toggle the bottom strip. Activity results and destroy go to
 * each child that is a MUPDFView. A VIEW intent's data becomes a file path in mOpenPath.
 */
package com.galmevia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galmevia.view.MUPDFView;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.ReaderDoubleWindowTopbarView;
import com.lorrazo.hkep.base.BaseFragmentActivity;

import java.util.Date;

public class MuPDFActivity extends BaseFragmentActivity {
	/**
	 * Set only for ACTION_VIEW intents, to the decoded path of the data URI; media-store file URIs
	 * are first resolved to their _data path. Otherwise it stays null.
	 */
	protected String mOpenPath;
	/**
	 * Bottom strip under mMainLayout. It shows through only when setBackgroundRes makes the main
	 * layout transparent. A two-finger tap toggles it.
	 */
	private View mNavBar;
	protected FrameLayout mTotalView;
	protected FrameLayout mDocView;
	protected FrameLayout mMainLayout;
	protected AlertDialog.Builder mAlertBuilder;
	protected final int SAVE_DATA = 1000;
	/**
	 * Set when a second finger lands within 100 ms of the first. It is cleared by a move more than
	 * 200 ms after the first down, and on every ACTION_UP.
	 */
	public boolean mIsDoubleTapUp;
	protected final int CustomDialog = 1001;

	protected final int ProgressDialog_Backup = 10000;
	protected final int ProgressDialog_Restore = 10001;

	protected ProgressDialog dialog;

	/**
	 * Time of the last ACTION_DOWN in milliseconds; the tap timing windows are measured from it.
	 */
	private long startTime;
	protected long endTime;

	protected ReaderDoubleWindowTopbarView mDoubleWinTopbarView;

	public boolean mIsPinyinShow = true;
	public boolean mIsHanziShow = true;

	/**
	 * Flips the flag and returns the new value; the two toggles below work the same way.
	 */
	public boolean changePinyinState() {
		mIsPinyinShow = !mIsPinyinShow;
		return mIsPinyinShow;
	}

	public boolean changeHanziState() {
		mIsHanziShow = !mIsHanziShow;
		return mIsHanziShow;
	}

	public boolean isLanguageDefault = true;

	public boolean changeLanguageState() {
		isLanguageDefault = !isLanguageDefault;
		return isLanguageDefault;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		mTotalView = new FrameLayout(this.getApplicationContext());
		mTotalView.setBackgroundColor(Color.parseColor("#9db58e"));
		mDocView = new FrameLayout(this.getApplicationContext());
		mMainLayout = new FrameLayout(this.getApplicationContext()) {

			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				// Events are only observed here. Returning super's result keeps them flowing to
				// the child views.
				int action = ev.getActionMasked();

				switch (action) {
				// Example: first finger down at t=0 and second at t=80 sets the flag; a second
				// finger at t=120 does not.
				case MotionEvent.ACTION_POINTER_DOWN:
					endTime = new Date().getTime();
					if (endTime - startTime < 100) {
						mIsDoubleTapUp = true;
					}
					break;
				case MotionEvent.ACTION_DOWN:
					startTime = new Date().getTime();
					break;
				case MotionEvent.ACTION_MOVE:
					endTime = new Date().getTime();
					if (endTime - startTime > 200)  {
						// 设置为过长touch，则不是单纯的double tap up，排除
						mIsDoubleTapUp = false;
					}
					break;
				case MotionEvent.ACTION_UP:
					endTime = new Date().getTime();

					// With the flag set, releasing at t=150 fires onDoubleTapUp; releasing at
					// t=250 does not. Either way the flag is reset.
					if (mIsDoubleTapUp && endTime - startTime < 200) {
						onDoubleTapUp();

						mNavBar.setVisibility(mNavBar.isShown() ? View.GONE : View.VISIBLE);
					}
					mIsDoubleTapUp = false;

					break;
				default:
					break;
				}

				return super.onInterceptTouchEvent(ev);
			}
		};

		// The strip is added before mMainLayout, which defaults to MATCH_PARENT and so covers it.
		// A later FrameLayout child draws on top.
		mNavBar = new View(this);
		mDocView.addView(mNavBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				Utils.dipToPixels(this, 55), Gravity.BOTTOM));

		mMainLayout.setBackgroundColor(Color.parseColor("#9db58e"));

		mDocView.addView(mMainLayout);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		mTotalView.addView(mDocView, lp);

		mDoubleWinTopbarView = new ReaderDoubleWindowTopbarView(this);
		// The top bar is added after mDocView, so it draws above the book and starts hidden.
		mDoubleWinTopbarView.setMainLayout(mMainLayout);
		mDoubleWinTopbarView.setVisibility(View.GONE);

		FrameLayout.LayoutParams pjp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				Utils.dipToPixels(this, 55), Gravity.TOP);
		mTotalView.addView(mDoubleWinTopbarView, pjp);

		setContentView(mTotalView);
		mAlertBuilder = new AlertDialog.Builder(this);
	    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
	        Uri uri = intent.getData();
	        if (uri.toString().startsWith("content://media/external/file")) {
	            // If the cursor has no row, uri stays as given and its own path is used.
	            Cursor cursor = getContentResolver().query(uri, new String[] {"_data"}, null, null, null);
	            if (cursor.moveToFirst()) uri = Uri.parse(cursor.getString(0));

	        }
	        mOpenPath = Uri.decode(uri.getEncodedPath());
	    }
	}

	/**
	 * Views are added to the outermost frame, so they draw above the book and both bars.
	 */
	public void addExtraView(View view) {
		if (mTotalView != null)
			mTotalView.addView(view);
	}

	/**
	 * Tries both containers because an extra view may sit in either one. Removing a view that is
	 * not a child does nothing.
	 */
	public void removeExtraView(View view) {
		if (mDocView != null) {
			try {
				mTotalView.removeView(view);
				mDocView.removeView(view);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only zero versus non-zero matters here. Zero hides the strip and makes the main layout
	 * opaque. Any other value makes it transparent, so the translucent strip and the document
	 * frame's color show through.
	 */
	public void setBackgroundRes(int resid) {
		try {
			if (resid == 0) {
				mNavBar.setVisibility(View.GONE);
				mMainLayout.setBackgroundColor(Color.parseColor("#9cb58d"));
			} else {
				mNavBar.setVisibility(View.VISIBLE);
				mNavBar.setBackgroundColor(Color.parseColor("#aa2f4f1e"));
				mMainLayout.setBackgroundColor(Color.TRANSPARENT);

				mDocView.setBackgroundColor(Color.parseColor("#9cb58d"));

			}
		} catch (Exception e) {

		}

	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		adjustLayout();
	}

	public void addNewMUPDFView(MUPDFView pdfView, int index) {
		mMainLayout.addView(pdfView, index);
        adjustLayout();
	}

	public void addNewMUPDFView(View pdfView, int index) {
		mMainLayout.addView(pdfView, index);
        adjustLayout();
	}

	/**
	 * Each child gets an explicit position from the full display size, using real size on API 19+.
	 * With no children the loop does not run, so nothing divides by zero.
	 */
	public void adjustLayout() {
		try {

			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			Point point = new Point();
			if (android.os.Build.VERSION.SDK_INT >= 19) {
				display.getRealSize(point);
			} else {
				display.getSize(point);
			}
			int height = point.y;
			int width = point.x;

			for (int i = 0; i < mMainLayout.getChildCount(); i++) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// Width is shared after 10dp gaps. Example: width 1920, 2 children, 10dp =
					// 20px gives (1920-20)/2 = 950 each. The second child starts at leftMargin
					// 970.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							(width - (Utils.dipToPixels(this, 10) * (mMainLayout
									.getChildCount() - 1)))
									/ mMainLayout.getChildCount(),
									height);
					params.leftMargin = (params.width + Utils.dipToPixels(this,
							10)) * i;
					mMainLayout.getChildAt(i).setLayoutParams(params);
				} else {
					// Portrait stacks children full-width. Example: height 1600 with 2 children
					// gives 800 each, and the second gets topMargin 800.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							width, height / mMainLayout.getChildCount());
					params.topMargin = params.height * i;
					params.leftMargin = 0;
					mMainLayout.getChildAt(i).setLayoutParams(params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected Dialog onCreateDialog(int id) {
		// All four ids build the same non-cancelable progress dialog. It is stored in dialog,
		// which getCustomDialog returns; that stays null until one is created.
		switch (id) {
		case CustomDialog:
		case SAVE_DATA:
		case ProgressDialog_Backup:
		case ProgressDialog_Restore: {
			dialog = new ProgressDialog(this);

			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	protected ProgressDialog getCustomDialog() {
		return dialog;
	}

	ProgressDialog mProgressDialog;

	/**
	 * One dialog is created lazily and reused. The custom layout is set after show() because
	 * ProgressDialog installs its own layout when first shown.
	 */
	protected void showCustomDialog() {

		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
		try {
			mProgressDialog.show();
			mProgressDialog.setContentView(R.layout.loading_custom);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void removeCustomDialog() {
		if (mProgressDialog != null)
			mProgressDialog.cancel();
	}

	/**
	 * Children that are not MUPDFView throw ClassCastException in the cast, which is caught, so
	 * they are skipped.
	 */
	public void onDoubleTapUp() {
		for (int i = 0; i < mMainLayout.getChildCount(); i++) {
			try {
				((MUPDFView) mMainLayout.getChildAt(i)).onDoubleTapUp();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Results (request 1000: the full-screen video's position) go to each book view, as
	 * onDoubleTapUp does.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (int i = 0; i < mMainLayout.getChildCount(); i++) {
			if (mMainLayout.getChildAt(i) instanceof MUPDFView)
				((MUPDFView) mMainLayout.getChildAt(i)).onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Book views get destroy() after the activity's own teardown; other children are skipped
		// by the empty catch.
		for (int i = 0; i < mMainLayout.getChildCount(); i++) {
			try {
				((MUPDFView) mMainLayout.getChildAt(i)).destroy();
			} catch (Exception e) {
			}

		}
	}
	
	protected String getStorePagePath(){
		return null;
	}
}
