/*
 * Left tool bar of the video recording screen, inflated as a 55dp-wide column that lets the user
 * pick one of four tools: cursor 0, pen 1, text 2 or eraser 3. A click on a tab view is passed to
 * onGroupLeftTabClick, which broadcasts edit-mode messages, opens the pen or eraser popup and
 * stores the choice in mCurrentIndex. selectItem repaints the tabs from that index and sends it
 * out as MessageManager code 17. Two handlers registered during construction stay attached to the
 * singleton managers until release() removes them.
 */
package com.lorrazo.hkep.filpclassroom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.priledor.PopupViewPalette;
import com.model.MessageManager;
import com.model.data.toolbox.ToolboxItem;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.data.OperationHandler;
import com.lorrazo.hkep.filpclassroom.data.VideoRecordManager;

public class FlipClassroomRecordVideoLeftGroupView extends LinearLayout {
	Context mContext;
	/**
	 * Selected tool index, starting at cursor. The constructor does not call selectItem, so no tab
	 * is highlighted until the first click or a reset message.
	 */
	int mCurrentIndex = 0;
	ViewGroup mGroupView;;
	PopupViewPalette mPopupViewPalette;
	RecordVideoRubberView mRecordVideoRubberView;
	Handler mHandler;
	Handler mHandler2;

	public FlipClassroomRecordVideoLeftGroupView(Context context) {
		super(context);
		initGroupView(context);
	}

	public FlipClassroomRecordVideoLeftGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGroupView(context);
	}

	@SuppressLint({ "Recycle", "HandlerLeak" })
	private void initGroupView(Context context) {
		this.mContext = context;
		mGroupView = (ViewGroup) ViewGroup.inflate(this.mContext, R.layout.view_group_flipclassroom_rv_leftbar, null);
		this.addView(mGroupView, new LinearLayout.LayoutParams(Utils.dipToPixels(this.mContext, 55), LayoutParams.MATCH_PARENT));

		mPenBrushOff = this.mContext.getResources().obtainTypedArray(R.array.flipclassroom_pen_brush_off);
		mPenBrushOn = this.mContext.getResources().obtainTypedArray(R.array.flipclassroom_pen_brush_on);
		
		// Registered with MessageManager, but its switch handles no codes, so every message falls
		// through to the default Handler behaviour.
		mHandler = new Handler() {
			public void handleMessage(Message message) {
				super.handleMessage(message);
				switch (message.what) {
				}
			}
		};
		MessageManager.getInstance().setHandlerListenner(mHandler);
		
		mHandler2 = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// VideoRecordManager codes 3 and 100003 both force the bar back to the cursor tool
				// and repaint it, whatever tool was active.
				switch (msg.what) {
				case 3:
				case 100003:
					mCurrentIndex = 0;
					selectItem(mCurrentIndex);
					break;
				}
			}
		};
		VideoRecordManager.getInstance().setHandlerListenner(mHandler2);
	}

	public void onGroupLeftTabClick(View v) {
		// While the out-of-memory flag is set, every tab click is ignored: no messages are sent
		// and no selection changes.
		if (OperationHandler.getInstance().getIsOutofMemory()) { 
			return;
		}
		// Every tab except text sends code 60 and then code 63 with false, while the text tab
		// sends only code 63 with true. Clicking the pen therefore sends 60 and then 63 false.
		if (v.getId() != R.id.group_left_text) {
			MessageManager.getInstance().sendMessage(60, new Object());
			MessageManager.getInstance().sendMessage(63, false);
		} else {
			MessageManager.getInstance().sendMessage(63, true);
		}

		switch (v.getId()) {
		// The pen and eraser popups open before the already-selected check, so clicking the active
		// tool again reopens its settings. The early returns skip selectItem, so code 17 is not
		// sent again.
		case R.id.group_left_pen:
			initPaletteView(v);
			if (mCurrentIndex == 1)
				return;
			mCurrentIndex = 1;
			break;
		case R.id.group_left_cursor:
			if (mCurrentIndex == 0)
				return;
			mCurrentIndex = 0;
			break;
		case R.id.group_left_text:
			if (mCurrentIndex == 2)
				return;
			mCurrentIndex = 2;
			break;
		case R.id.group_left_eraser:
			initRecordVideoRubberView(v);
			if (mCurrentIndex == 3)
				return;
			mCurrentIndex = 3;
			break;
		}
		selectItem(mCurrentIndex);
	}

	/**
	 * The palette is built on first use and reused afterwards. Its dismiss listener is replaced by
	 * a no-op on every call before the palette is shown anchored to the clicked tab.
	 */
	private void initPaletteView(View v) {
		if (mPopupViewPalette == null) {
			mPopupViewPalette = new PopupViewPalette(mContext, new ToolboxItem(mContext));
		}
		mPopupViewPalette.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});
		mPopupViewPalette.showPopupView(mContext, v, 6);
	}

	private void initRecordVideoRubberView(View v) {
		if (mRecordVideoRubberView == null) {
			mRecordVideoRubberView = new RecordVideoRubberView(mContext);
		}

		// The eraser popup's clear-all button sends code 16 to VideoRecordManager with a
		// placeholder object.
		mRecordVideoRubberView.setClearAllListeners(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VideoRecordManager.getInstance().sendMessage(16, new Object());
			}
		});
		mRecordVideoRubberView.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});
		mRecordVideoRubberView.showPopupView(mContext, v);
	}

	TypedArray mPenBrushOff, mPenBrushOn;

	/**
	 * First resets all four tabs to no background and their default icons, then highlights only
	 * the chosen one. The pen case changes only the tab background and keeps the left_pen_01 icon.
	 * An index outside 0 to 3 leaves every tab off but still sends code 17.
	 */
	private void selectItem(int index) {
		findViewById(R.id.group_left_cursor).setBackgroundResource(0);
		findViewById(R.id.group_left_pen).setBackgroundResource(0);
		findViewById(R.id.group_left_text).setBackgroundResource(0);
		findViewById(R.id.group_left_eraser).setBackgroundResource(0);

		findViewById(R.id.view_left_cursor).setBackgroundResource(R.drawable.left_cursor);
		findViewById(R.id.view_left_pen).setBackgroundResource(R.drawable.left_pen_01);
		findViewById(R.id.view_left_text).setBackgroundResource(R.drawable.left_text);
		findViewById(R.id.view_left_eraser).setBackgroundResource(R.drawable.left_eraser);

		switch (index) {
		case 1:
			findViewById(R.id.group_left_pen).setBackgroundResource(R.drawable.bg_flipclassroom_tab_secletor);
			break;
		case 0:
			findViewById(R.id.group_left_cursor).setBackgroundResource(R.drawable.bg_flipclassroom_tab_secletor);
			findViewById(R.id.view_left_cursor).setBackgroundResource(R.drawable.left_cursor_on);
			break;
		case 2:
			findViewById(R.id.group_left_text).setBackgroundResource(R.drawable.bg_flipclassroom_tab_secletor);
			findViewById(R.id.view_left_text).setBackgroundResource(R.drawable.left_text_on);
			break;
		case 3:
			findViewById(R.id.group_left_eraser).setBackgroundResource(R.drawable.bg_flipclassroom_tab_secletor);
			findViewById(R.id.view_left_eraser).setBackgroundResource(R.drawable.left_eraser_on);
			break;
		}
		MessageManager.getInstance().sendMessage(17, index);
	}

	/**
	 * Call when the view is discarded. Without it, both singletons keep references to these
	 * handlers and go on delivering messages to them.
	 */
	public void release() {
		MessageManager.getInstance().removeHandlerListenner(mHandler);
		VideoRecordManager.getInstance().removeHandlerListenner(mHandler2);
	}

}
