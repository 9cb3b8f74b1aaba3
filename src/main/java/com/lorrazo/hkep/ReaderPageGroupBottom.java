/*
 * Bottom toolbar of the reader page. At construction it sets the visibility and enabled state of
 * the double-page and double-window buttons. These depend on teacher membership, order status 32,
 * the screen orientation and the book's orientation setting. It also builds a ToolBoxController
 * around a shared ToolboxItem whose forbidden flag selects the toolbox's closed or open look.
 * Button clicks arrive through onReaderBottomClick, rotation through onConfigurationChanged, and
 * permission refreshes through checkOrderStatus. MainActivity.bookconfig must be set before
 * construction, and setMUPDFReaderView must be called before any click or rotation reaches the
 * reader.
 */
package com.lorrazo.hkep;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorrarix.SharedPreferencesHandler;
import com.model.DataLoader;
import com.model.MessageManager;
import com.model.data.toolbox.ToolboxItem;
import com.galmevia.view.MUPDFReaderView;
import com.util.LogUtil;
import com.lorrazo.hkep.db.bean.EbookConfig;
import com.lorrazo.hkep.toolbox.ToolBoxController;
import com.lorrazo.hkep.xmpp.InteractionControler;

public class ReaderPageGroupBottom extends LinearLayout {
	public String TAG = "ReaderPageGroupBottom";
	public boolean ISLOG = true;

	private EbookConfig.Config bookConfig;

	View mConvertView;
	Activity mContext;
	MUPDFReaderView mMUPDFReaderView;

	boolean mIsTypeForbid = true;

	ToolBoxController toolBoxLayout;
	ToolboxItem mToolboxItem;

	public ToolboxItem getmToolboxItem() {
		return mToolboxItem;
	}

	public void setMUPDFReaderView(MUPDFReaderView v) {
		mMUPDFReaderView = v;
	}

	public ReaderPageGroupBottom(Activity context) {
		super(context);
		initConvertView(context);
	}

	public ReaderPageGroupBottom(Activity context, AttributeSet attrs) {
		super(context, attrs);
		initConvertView(context);
	}

	/**
	 * Construction always sees the default true, because the setter can only run afterwards. A
	 * later value takes effect only in interactionStudentToolbar.
	 */
	boolean mIsNeedShowDoubleWinView = true;

	public void setIsNeedShowDoubleWinView(boolean show) {
		mIsNeedShowDoubleWinView = show;
	}

	@SuppressLint({ "HandlerLeak", "Recycle" })
	private void initConvertView(Activity context) {
		this.mContext = context;
		// A book orientation of 0 hides the double-page button in landscape, whatever the
		// permissions.
		bookConfig = ((MainActivity) mContext).bookconfig;
		mToolboxItem = new ToolboxItem(context);
		mConvertView = ViewGroup.inflate(context, R.layout.readerpage_group_bottom, null);
		addView(mConvertView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		/** 是否是老师用户 */
		boolean b = DataLoader.getInstance().isMemberTeacher();
		if (!b) {
			/** 判断 工具按钮的權限 */
			b = InteractionControler.getInstance().checkOrderStatus(32);
			int unLimitCode = InteractionControler.getInstance().getOrderStatusCode();
			if (unLimitCode == 0) {/** 不限制MemberType 为0该用户无限制 */
				b = true;
			}
			/** 横竖屏的判断 */
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (bookConfig.getOrientation() == 0) {
					mConvertView.findViewById(R.id.group_double_page).setVisibility(GONE);
					mConvertView.findViewById(R.id.group_double_page).setEnabled(false);
				} else {
					/** 双页 */
					mConvertView.findViewById(R.id.group_double_page).setVisibility(b ? VISIBLE : INVISIBLE);
					mConvertView.findViewById(R.id.group_double_page).setEnabled(b ? true : false);
				}
			} else {
				mConvertView.findViewById(R.id.group_double_page).setVisibility(GONE);
				mConvertView.findViewById(R.id.group_double_page).setEnabled(false);
			}
			/** 双窗口的显示与隐藏的处理 */
			if (mIsNeedShowDoubleWinView) {
				mConvertView.findViewById(R.id.group_double_window).setVisibility(b ? VISIBLE : INVISIBLE);
				mConvertView.findViewById(R.id.group_double_window).setEnabled(b ? true : false);
			} else {
				mConvertView.findViewById(R.id.group_double_window).setVisibility(GONE);
				mConvertView.findViewById(R.id.group_double_window).setEnabled(false);
			}
		} else {
			/** 翻页 */
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (bookConfig.getOrientation() == 0) {
					mConvertView.findViewById(R.id.group_double_page).setVisibility(GONE);
					mConvertView.findViewById(R.id.group_double_page).setEnabled(false);
				} else {
					mConvertView.findViewById(R.id.group_double_page).setVisibility(VISIBLE);
					mConvertView.findViewById(R.id.group_double_page).setEnabled(true);
				}

			} else {
				mConvertView.findViewById(R.id.group_double_page).setVisibility(GONE);
				mConvertView.findViewById(R.id.group_double_page).setEnabled(false);
			}
		}

		// The controller must exist before showCloseByState, which puts the toolbox in its closed
		// look at start.
		initToolBoxController();
		toolBoxLayout.showCloseByState();
	}

	/**
	 * 下方按钮点击监听
	 */
	public void onReaderBottomClick(View view) {
		switch (view.getId()) {
		case R.id.group_double_page:
			// More than one row means double-page mode. A click switches between 1 and 2 rows and
			// saves the new mode, the negation of b. For example, going from 2 rows to 1 saves
			// false.
			boolean b = mMUPDFReaderView.getRow() > 1;
			if (b) {
				mConvertView.findViewById(R.id.view_double_page).setBackgroundResource(R.drawable.bb_1page);
				mMUPDFReaderView.setRow(1);
			} else {
				mConvertView.findViewById(R.id.view_double_page).setBackgroundResource(R.drawable.bb_2page);
				mMUPDFReaderView.setRow(2);
			}
			SharedPreferencesHandler.saveIsDoublePage(mContext, !b);
			try {
				// The button stays disabled for 1500 ms, so repeated taps in that time do not
				// switch rows again.
				mConvertView.findViewById(R.id.group_double_page).setEnabled(false);
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						mConvertView.findViewById(R.id.group_double_page).setEnabled(true);
					}
				}, 1500);
			} catch (Exception e) {
			}
			break;
		case R.id.group_box:
			// The controller is created again if it is missing.
			if (toolBoxLayout == null) {
				initToolBoxController();
			}
			toolBoxLayout.show();
			break;
		case R.id.group_type:
			switchModel();
			break;
		}
	}

	private void initToolBoxController() {
		// The controller gets the rl_toolbox view under this layout, the shared ToolboxItem and
		// the inflated bar.
		toolBoxLayout = new ToolBoxController(mContext, findViewById(R.id.rl_toolbox), mToolboxItem, mConvertView);
		toolBoxLayout.setClearAllListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clear-all is sent on to the reader view, so mMUPDFReaderView must be set by
				// then.
				mMUPDFReaderView.notifyShowViews(2, 7);
			}
		});
	}

	/** 屏幕的旋转时检测bottom->double按钮的显示与隐藏 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Landscape permission is worked out again here in one expression: status 32, an
		// unrestricted code of 0, or teacher membership.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {/** 横屏的处理 */
			if (bookConfig.getOrientation() == 0) {
				mConvertView.findViewById(R.id.group_double_page).setVisibility(GONE);
				mConvertView.findViewById(R.id.group_double_page).setEnabled(false);
			} else {
				/** 更新双窗口的权限 */
				boolean b = InteractionControler.getInstance().checkOrderStatus(32)
						|| InteractionControler.getInstance().getOrderStatusCode() == 0
						|| DataLoader.getInstance().isMemberTeacher();
				// In double-window mode the button is hidden, but its enabled state is left
				// unchanged.
				if (((MainActivity) mContext).getIsDoubleWin()) {/** 双窗口中的横屏不显示 bottom->double按钮 */
					mConvertView.findViewById(R.id.group_double_page).setVisibility(GONE);
				} else {
					mConvertView.findViewById(R.id.group_double_page).setVisibility(b ? VISIBLE : INVISIBLE);
					mConvertView.findViewById(R.id.group_double_page).setEnabled(b);
					// The saved double-page preference brings back two rows when the device
					// returns to landscape.
					if (SharedPreferencesHandler.getIsDoublePage(mContext)) {
						mConvertView.findViewById(R.id.view_double_page).setBackgroundResource(R.drawable.bb_2page);
						mMUPDFReaderView.setRow(2);
					}
				}
			}
		} else {/** 竖屏的处理 */
			// Portrait forces one row but keeps the saved preference, so landscape can restore two
			// rows later.
			mConvertView.findViewById(R.id.group_double_page).setVisibility(GONE);
			if (mMUPDFReaderView.getRow() > 1) {
				mMUPDFReaderView.setRow(1);
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void setForbidden(boolean isForbidden) {
		// Nothing happens when the state is unchanged. Otherwise the value returned by
		// ToolboxItem.setForbidden picks the closed or open look.
		if (mToolboxItem.isForbidden() == isForbidden) {
			return;
		}
		boolean b = mToolboxItem.setForbidden(isForbidden);

		if (b) {
			toolBoxLayout.showCloseByState();
		} else {
			toolBoxLayout.showOpenByState();
		}
	}

	/** 设置隐藏时的操作 */
	private void interactionStudentToolbar(boolean isShow) {
		// Teachers' toolbars never change with interaction permission.
		if (DataLoader.getInstance().isMemberTeacher()) {
			return;
		}
		/** 工具按钮是否显示 */
		mConvertView.findViewById(R.id.group_left).setVisibility(isShow ? VISIBLE : INVISIBLE);
		/** 横竖屏的判断 */
		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (bookConfig.getOrientation() == 0) {
				mConvertView.findViewById(R.id.group_double_page).setVisibility(GONE);
				mConvertView.findViewById(R.id.group_double_page).setEnabled(false);
			} else {
				/** 双页 */
				mConvertView.findViewById(R.id.group_double_page).setVisibility(isShow ? VISIBLE : INVISIBLE);
				mConvertView.findViewById(R.id.group_double_page).setEnabled(isShow);
			}
		} else {
			mConvertView.findViewById(R.id.group_double_page).setVisibility(GONE);
			mConvertView.findViewById(R.id.group_double_page).setEnabled(false);
		}
		/** 双窗口的显示与隐藏的处理 */
		if (mIsNeedShowDoubleWinView) {
			mConvertView.findViewById(R.id.group_double_window).setVisibility(isShow ? VISIBLE : INVISIBLE);
			mConvertView.findViewById(R.id.group_double_window).setEnabled(isShow);
		} else {
			mConvertView.findViewById(R.id.group_double_window).setVisibility(GONE);
			mConvertView.findViewById(R.id.group_double_window).setEnabled(false);
		}

		MessageManager.getInstance().sendMessage(54, isShow);

		// Hiding also forces the toolbox into the forbidden state, unless the saved toolbox style
		// is 0.
		if (isShow) {
			return;
		}
		if (SharedPreferencesHandler.getToolboxStyle(mContext) == 0) {
			return;
		}
		setForbidden(true);
	}

	public void checkOrderStatus() {
		LogUtil.e(TAG, "Status_ShowTool ::32", true);
		boolean b = InteractionControler.getInstance().checkOrderStatus(32);
		int unLimitCode = InteractionControler.getInstance().getOrderStatusCode();
		// A status code of 0 means no restriction, so the toolbar shows whatever order status 32
		// says.
		interactionStudentToolbar(unLimitCode == 0 ? true : b);
	}

	/** 类型切换 */
	public void switchModel() {
		// Flips the forbidden flag, updating the controller's look before the item is changed.
		if (!mToolboxItem.isForbidden()) {
			toolBoxLayout.showCloseByState();
			mToolboxItem.setForbidden(true);
		} else {
			toolBoxLayout.showOpenByState();
			mToolboxItem.setForbidden(false);
		}
	}

	/** 销毁 */
	public void onDestory() {
		// Cancels the toolbox controller when the reader page is torn down.
		if (toolBoxLayout != null) {
			toolBoxLayout.cancle();
		}
	}
}
