/*
 * Provides a full-screen, non-cancelable dialog that edits one whiteboard placed on a notes page.
 * The constructor inflates the layout, wires the toolbox controller and registers two handlers,
 * one with MessageManager and one with InteractionControler. refresh() must follow: it copies the
 * record's colours into the shared ToolboxItemWB, sizes the page area to the PDF aspect ratio,
 * loads the text and paint layers from the page cache, and shows the dialog. Toolbox changes
 * arrive as messages, are written into the WhiteboardBean and saved through NotesView. Back,
 * delete and message 54 close the dialog, and all but delete refresh the icon's label.
 */
package com.galmevia.toolbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.model.DataLoader;
import com.model.Defines;
import com.model.MessageManager;
import com.model.data.toolbox.ToolboxItemWB;
import com.galmevia.view.AppendViewGoup;
import com.galmevia.view.NewPainterView;
import com.galmevia.view.NotesView;
import com.galmevia.view.PageView;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.WhiteboardBean;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;
import com.lorrazo.hkep.toolbox.ToolBoxWBController;
import com.lorrazo.hkep.xmpp.InteractionControler;

public class WhiteboardViewUtil extends RelativeLayout implements View.OnClickListener{

	private String TAG = "WhiteboardViewUtil";
	private boolean ISLOG = true;

	ViewGroup mWhiteboardView;
	View mIconView;

	Context mContext;

	NotesView mNotesView;

	EBookBean mEbookObj;
	/**
	 * Copied once from the NotesView at construction and used to find this page's cache folder;
	 * later page changes do not affect an open editor.
	 */
	int mCurrentPage = -1;
	Handler mHandlerIntera;
	Handler mHandler;

	ProgressDialog mProgressDialog;

	WhiteboardBean data;
	RelativeLayout mReaderPageView;
    private PageView mPageView;
	/**
	 * Created on the first showPopupView call and reused by later calls.
	 */
	Dialog mDialog;
	private ToolBoxWBController mToolBoxWBController;

	NewPainterView mNewPainterView;
	private Window window;
	/**
	 * Tool state shared by the controller, the painter layer and the text layer, so a tool change
	 * in one is seen by the others.
	 */
	ToolboxItemWB mToolboxItemWB;

	/**
	 * Null until the first initReaderPageView, which is why setWbBgColor checks it.
	 */
	AppendViewGoup mAppendViewGoup;
	NotesView mWbNotesView;

	@SuppressLint("ClickableViewAccessibility")
	public WhiteboardViewUtil(Context context, NotesView notesView, WhiteboardBean dat, View iconView) {
		super(context);
		mContext = context;
		mNotesView = notesView;
		mPageView = notesView.mPageView;
		mIconView = iconView;
		data = dat;
		LogUtil.e(TAG,
				data.name + "::" + data.bgColor + "::" + data.brushColor + "::", ISLOG);

		mEbookObj = mNotesView.mEBookObj;
		mCurrentPage = mNotesView.mPage;
		mToolboxItemWB = new ToolboxItemWB(mContext);

		initWhiteboardView();
	}


	/**
	 * Order matters: the toolbox state must be filled before initReaderPageView builds the painter
	 * and notes views from it, and setWbBgColor has no effect until that view exists.
	 */
	public void refresh() {
		initToolBoxByWbItem();
		initReaderPageView();
		setWbBgColor();
		showPopupView();
		// A packed ARGB int is negative when its alpha byte is 0x80 or more, e.g. opaque white
		// 0xFFFFFFFF is -1. Only then is the saved colour applied directly, replacing the one
		// rebuilt from index and transparency.
		if (data.bgColor < 0) {
			mAppendViewGoup.setBackgroundColor(data.bgColor);
		}

	}

	@SuppressLint({ "HandlerLeak", "InflateParams" })
	private void initWhiteboardView() {
		mWhiteboardView = (ViewGroup) LayoutInflater.from(mContext).inflate(
				R.layout.view_whiteboard, null);

		mReaderPageView = (RelativeLayout) mWhiteboardView
				.findViewById(R.id.group_readerpage);

		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				-1, -1);
		param.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(mWhiteboardView, param);

		mToolBoxWBController = new ToolBoxWBController(mContext,
				mWhiteboardView, mToolboxItemWB);
		mToolBoxWBController.setToolsClickLitener(this);
		mToolBoxWBController.setClearAllListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the strokes on screen and deletes the stored paint rows for this book,
				// page, location and whiteboard id, so the cleared strokes are not reloaded.
				mNewPainterView.cleanPaint();
				mPageView.toolboxDBUtil.getPaintDao().delete(
						DataLoader.getInstance().getCurrentEbookcode(),
						mPageView.getPage(), mToolboxItemWB.location,
						mToolboxItemWB.whitebID);
			}
		});

		// Handles InteractionControler messages: 3 recomputes the screenshot button's visibility,
		// and 7 also drops the tint that onClick applied before capture.
		mHandlerIntera = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 3:
					checkOrderStatus();
					break;
				case 7:// 提交截图成功
					removeDialogCustom();
					Defines.showMsgDialog(mContext, R.string.message_commit_screen_success);
					if (mReaderPageView != null) {
						mReaderPageView.setBackgroundColor(Color.TRANSPARENT);
					}
					break;
				default:
					break;
				}
			}
		};

		InteractionControler.getInstance().setHandlerListenner(mHandlerIntera,false);
		// Sets the initial screenshot button visibility before any message arrives.
		checkOrderStatus();

		EditText mEditTextName = (EditText) mWhiteboardView
				.findViewById(R.id.edittext_wbname);
		mEditTextName.setText(data.getName());
		mEditTextName
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence text, int arg1,
											  int arg2, int arg3) {
					}

					@Override
					public void beforeTextChanged(CharSequence text, int arg1,
												  int arg2, int arg3) {
					}

					@Override
					public void afterTextChanged(Editable edit) {
						// Each edit is saved at once through NotesView; the icon's label is only
						// refreshed on back or message 54.
						data.setName(edit.toString());
						mNotesView.updateWhiteboardName(data);
					}
				});

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Cast for every message, but only case 54 reads it.
				Object[] obj = (Object[]) msg.obj;
				switch (msg.what) {
				// Closes the toolbox popup, and while the dialog is open rebuilds the page size
				// and reloads both layers from cache.
				case 1:
					mToolBoxWBController.popuCancel();
					if (mDialog != null && mDialog.isShowing()) {
						initReaderPageView();
					}
					break;
				case 54:
					// The editor closes only when the first element is false; true leaves it open.
					if (!(Boolean) obj[0]) {
						MessageManager.getInstance().sendMessage(14, new Object());

						String showName = data.getName();
						if (!Utils.isTextEmpty(showName)
								&& showName.length() > 7) {
							showName = showName.substring(0, 7) + "...";
						}
						((TextView) mIconView.findViewById(R.id.textview_name))
								.setText(showName);
						mIconView.findViewById(R.id.textview_name).setVisibility(
								Utils.isTextEmpty(showName) ? View.GONE
										: View.VISIBLE);

						if (mAppendViewGoup != null) {
							mAppendViewGoup
									.notifyAllViews(1);
						}

						disMiss();

						// Both handlers are unregistered here as well as on detach, so a closed
						// editor stops reacting to messages.
						if (mHandler != null) {
							MessageManager.getInstance().removeHandlerListenner(
									mHandler);
						}
						if (mHandlerIntera != null) {
							InteractionControler.getInstance().removeHandlerListenner(
									mHandlerIntera);
						}
					}
					break;
				case 8:
					// Brush colour and transparency go into the record, the brush swatch is
					// redrawn and the record is saved.
					data.brushColor = mToolboxItemWB.colorBrush;
					data.transparency = mToolboxItemWB.brushTransparency;
					mWhiteboardView.findViewById(R.id.view_brush).setBackgroundDrawable(mToolboxItemWB.getPenBrushColorImage());
					mNotesView.updateWhiteboardContent(data);
					break;
				case 7:
					// The derived colour, the index and the transparency are all kept so
					// initToolBoxByWbItem can rebuild the toolbox state on the next open.
					data.bgColor = mToolboxItemWB.getBgColorByTransparency();
					data.bgColorIndex = mToolboxItemWB.bgColor;
					data.transparencyBg = mToolboxItemWB.bgTransparency;
					mNotesView.updateWhiteboardContent(data);
					setWbBgColor();
					break;
				default:
					break;
				}
			}
		};

		MessageManager.getInstance().setHandlerListenner(mHandler);
	}

	private void initToolBoxByWbItem() {
		mToolboxItemWB.bgColor = data.bgColorIndex;
		mToolboxItemWB.colorBrush = data.brushColor;
		// Zero counts as unset and becomes 100, so a new record opens with transparency 100; a
		// stored 0 cannot come back as 0.
		mToolboxItemWB.brushTransparency = data.transparency==0?100:data.transparency;
		mToolboxItemWB.bgTransparency = data.transparencyBg==0?100:data.transparencyBg;
		mToolboxItemWB.whitebID = data.whitebID;

		Log.e("WhiteboardView", "data.bgColor::" + data.bgColor);
		Log.e("WhiteboardView", "data.bgColorIndex::" + data.bgColorIndex);
		Log.e("WhiteboardView", "data.brushColor::" + data.brushColor);
		Log.e("WhiteboardView", "data.transparency::" + data.transparency);
		Log.e("WhiteboardView", "data.transparencyBg::" + data.transparencyBg);
		Log.e("WhiteboardView", "data.whitebID::" + data.whitebID);
	}

	private void initReaderPageView() {
		int pageWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		int pageHeight = mContext.getResources().getDisplayMetrics().heightPixels;

		// The float cast avoids integer division; e.g. a page 600 wide and 800 high gives 1.333.
		float screenPageHW = (float)mNotesView.getMUPDFCore().getHeight()/mNotesView.getMUPDFCore().getWidth();

		int pageWidthReal;
		int pageHeightReal;

		// Fits the page to the short screen side: portrait 1080x1920 with ratio 1.333 gives
		// 1080x1440, and landscape 1920x1080 gives 810x1080.
		if(pageWidth<pageHeight){
			pageWidthReal = pageWidth;
			pageHeightReal = (int) (pageWidth*screenPageHW);
		}else{
			pageHeightReal = pageHeight;
			pageWidthReal = (int)(pageHeight/screenPageHW);
		}

		// The existing params are mutated here and only applied at the setLayoutParams call below.
		LayoutParams param = (RelativeLayout.LayoutParams) mReaderPageView.getLayoutParams();
		param.width = pageWidthReal;
		param.height = pageHeightReal;

		// 初始化view
		if (mAppendViewGoup == null) {
			mAppendViewGoup = new AppendViewGoup(mContext, mNotesView.getMUPDFCore(), false);
			mNewPainterView = new NewPainterView(mContext, mNotesView.mPageView,mToolboxItemWB);
			mWbNotesView = new NotesView(mContext, mNotesView.mPageView,mToolboxItemWB);
			mAppendViewGoup.setAppendViews(mWbNotesView, mNewPainterView);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					-1, -1);
			params.addRule(RelativeLayout.BELOW, R.id.group_navbar);
			mReaderPageView.addView(mAppendViewGoup, params);
		}

		// 动态修改rootPage的大小
		mReaderPageView.setLayoutParams(param);

		// Both files are named by whiteboard id in the page's cache folder: the .tdat path goes to
		// the text layer and the .sdat path to the painter.
		String imgPath = mNotesView.getMUPDFCore().mPDFCacheHandler
				.getWNSFolder(mContext, mCurrentPage)
				+ "/"
				+ data.getWhitebID()
				+ ".tdat";
		String dataPath = mNotesView.getMUPDFCore().mPDFCacheHandler.getWNSFolder(mContext, mCurrentPage)
				+ "/" + data.getWhitebID() + ".sdat";
		mWbNotesView.showPage(imgPath);
		mNewPainterView.showPage(dataPath);
	}

	public void showPopupView() {

		if (mDialog != null) {
			mDialog.show();
		} else {
			mDialog = new Dialog(mContext, R.style.transparentFrameWindowStyle);
			mDialog.setContentView(this, new RelativeLayout.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT));

			window = mDialog.getWindow();
			window.setWindowAnimations(R.style.main_menu_animstyle);
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams wl = window.getAttributes();
			wl.x = 0;
			wl.y = -1;
			wl.width = WindowManager.LayoutParams.MATCH_PARENT;
			wl.height = WindowManager.LayoutParams.MATCH_PARENT;
			wl.gravity = Gravity.CENTER;
			mDialog.onWindowAttributesChanged(wl);
			// Back and outside touches cannot close the dialog, so closing is left to the editor's
			// own paths such as back, delete and message 54.
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(false);
			mDialog.show();
		}
	}

	public void setWbBgColor() {
		if (mAppendViewGoup != null) {
			// Rebuilds the colour from the toolbox index and transparency rather than reading the
			// stored bgColor.
			mAppendViewGoup.setBackgroundColor(mToolboxItemWB.getBgColorByTransparency());
		}
	}

	public void disMiss() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
	
	
	/**
	 * Teachers never see the screenshot group; for others it is visible only while
	 * checkOrderStatus(16) returns true.
	 */
	private void checkOrderStatus() {
		LogUtil.e(TAG, "Status_Screenshot ::16", true);
		
		if (DataLoader.getInstance()
				.isMemberTeacher()) {
			mWhiteboardView.findViewById(R.id.group_screenshots)
					.setVisibility(View.GONE);
		} else {
			mWhiteboardView.findViewById(R.id.group_screenshots)
					.setVisibility(View.VISIBLE);
			if (!InteractionControler.getInstance().checkOrderStatus(
					16)) {
				mWhiteboardView.findViewById(R.id.group_screenshots)
						.setVisibility(View.GONE);
			}
		}
	}
	
	
	private void removeWbTextfocus() {
		// Sent before every toolbox click, including screenshot, where it is sent twice.
		MessageManager.getInstance().sendMessage(13, new Object());
	}
	
	@Override
	public void onClick(View v) {
		removeWbTextfocus();
		switch (v.getId()) {
		case R.id.group_bgselect:
			// setState returns whether the state change was accepted; the popup opens only then.
			if(mToolboxItemWB.setState(3001)){
				data.bgColor = mToolboxItemWB.getBgColorByTransparency();
				data.bgColorIndex = mToolboxItemWB.bgColor;
				mToolBoxWBController.showWbBg(v);
			}
			break;
		case R.id.group_wbtext:
			mToolboxItemWB.setState(3003);
			break;
		case R.id.group_brush:
			if(mToolboxItemWB.setState(3002)){
				data.brushColor = mToolboxItemWB.colorBrush;
				mToolBoxWBController.showWbBrush(v);
			}
			break;
		case R.id.group_rubber:
			if(mToolboxItemWB.setState(3004)){
				mToolBoxWBController.showWbRubber(v);
			}
			break;
		case R.id.group_screenshots:
			removeWbTextfocus();
			// Disabled so repeated taps cannot start a second capture; it is re-enabled on the
			// no-network path or after the delayed send.
			mWhiteboardView.findViewById(R.id.group_screenshots).setEnabled(
					false);
			if (!Utils.isInternetAvaiable(mContext)) {
				Defines.showMsgDialog(mContext, R.string.message_commit_screen_fail);
				mWhiteboardView.findViewById(R.id.group_screenshots).setEnabled(
						true);
				return;
			}
			if (InteractionControler.getInstance().checkOrderStatus(
					16)) {
				if (mReaderPageView != null) {
					// This tint is part of the captured image and is reset to transparent by
					// mHandlerIntera case 7.
					mReaderPageView.setBackgroundColor(Color
							.parseColor("#9cb58d"));
				}
				showDialogCustom();
				// give the page time to redraw with the new background before capturing it
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The cast needs mContext to be an Activity, otherwise a
						// ClassCastException is thrown here.
						InteractionControler.getInstance()
								.sendMessage(
										7,
										((Activity) mContext), mReaderPageView);
						mWhiteboardView.findViewById(R.id.group_screenshots)
								.setEnabled(true);
					}
				}, 500);
			}
			break;
		case R.id.group_delete:
			MessageManager.getInstance().sendMessage(14, new Object());

			// The icon and the record are both removed from the notes view before the dialog
			// closes.
			mNotesView.removeView(mIconView);
			mNotesView.removeWhiteboard(data);
			disMiss();
			break;
		case R.id.group_back:
			MessageManager.getInstance().sendMessage(14, new Object());

			// Same seven-character truncation as IconView, so the label matches a freshly created
			// icon.
			String showName = data.getName();
			if (!Utils.isTextEmpty(showName) && showName.length() > 7) {
				showName = showName.substring(0, 7) + "...";
			}
			((TextView) mIconView.findViewById(R.id.textview_name))
					.setText(showName);
			mIconView.findViewById(R.id.textview_name).setVisibility(
					Utils.isTextEmpty(showName) ? View.GONE : View.VISIBLE);

			disMiss();
			break;
		}
	}

	/**
	 * Any progress dialog already showing is dismissed first, so at most one is kept in the field.
	 */
	public void showDialogCustom(){
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = new ProgressDialog(mContext );
		mProgressDialog.setMessage("");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCanceledOnTouchOutside(false);//点击屏幕不消失
		// Back can cancel it but an outside touch cannot; cancelling does not re-enable the
		// screenshot button.
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();

		// The content is swapped for the custom loading layout after show(), so the empty message
		// text is never shown.
		mProgressDialog.setContentView(R.layout.loading_custom);
	}

	/**
	 * Dismisses only if a progress dialog exists and is showing, so it is a no-op if none was
	 * shown.
	 */
	private void removeDialogCustom(){
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mHandler != null) {
			MessageManager.getInstance().removeHandlerListenner(mHandler);
		}
		if (mHandlerIntera != null) {
			InteractionControler.getInstance().removeHandlerListenner(mHandlerIntera);
		}
	}
}
