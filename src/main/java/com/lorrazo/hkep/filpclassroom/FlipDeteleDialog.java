/*
 * Confirmation dialog for deleting or duplicating recordings, whose body is a caller-supplied
 * layout inflated in the constructor. The type constant decides which group in that layout becomes
 * visible, which views the positive-button listeners attach to, and how setContent builds the
 * message text. Callers construct it, configure it with setTitle, setContent and the
 * setPositiveButton methods, then call showDialog. showDialog makes the window full-screen and
 * centred and blocks cancelling by back key or outside touch. onCreate then installs the prepared
 * view, and the three cancel views close the dialog.
 */
package com.lorrazo.hkep.filpclassroom;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorrazo.hkep.R;

public class FlipDeteleDialog extends AlertDialog {

	/**
	 * Default, Mine_Draft and RecordPage all show group_delete_default and wire
	 * textview_delete_default. They differ only in the text that setContent writes.
	 */
	public static final int DeleteType_Default = 0;
	public static final int DeleteType_Mine_Draft = 1;
	public static final int DeleteType_Mine = 2;
	public static final int DeleteType_Success = 3;
	public static final int DeleteType_Duplicate = 4;
	public static final int DeleteType_RecordPage = 5;

	Context mContext;
	int mType;
	View mContentView;

	public FlipDeteleDialog(Context context, int layoutId, int type) {
		super(context);
		mContext = context;
		mType = type;

		// The view is inflated here, not in onCreate, so the setters can fill it before show()
		// triggers onCreate.
		mContentView = ViewGroup.inflate(mContext, layoutId, null);

		switch (mType) {
		case DeleteType_Default:
			mContentView.findViewById(R.id.group_delete_default).setVisibility(
					View.VISIBLE);
			break;

		case DeleteType_Mine_Draft:
			mContentView.findViewById(R.id.group_delete_default).setVisibility(
					View.VISIBLE);
			break;

		case DeleteType_Mine:
			mContentView.findViewById(R.id.group_delete_mime).setVisibility(
					View.VISIBLE);
			break;

		case DeleteType_Success:
			mContentView.findViewById(R.id.group_delete_success).setVisibility(
					View.VISIBLE);
			break;

		case DeleteType_Duplicate:
			mContentView.findViewById(R.id.group_duplicate).setVisibility(
					View.VISIBLE);
			break;
		case DeleteType_RecordPage:
			mContentView.findViewById(R.id.group_delete_default).setVisibility(
					View.VISIBLE);
			break;
		}

		// The layout must contain all three ids, because each findViewById result is used
		// directly.
		cancelDialogListener(R.id.group_x);
		cancelDialogListener(R.id.textview_cancel_default);
		cancelDialogListener(R.id.textview_cancel_duplicate);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(mContentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Replaces the window attributes with fresh params: centred gravity and match_parent for both
	 * width and height.
	 */
	public void getWindowParams() {
		Window window = getWindow();
		WindowManager.LayoutParams p = new WindowManager.LayoutParams();
		p.gravity = Gravity.CENTER;
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		p.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(p); // 设置生效
	}

	/**
	 * With cancelling disabled, only the cancel views or a caller's positive listener can close
	 * the dialog.
	 */
	public void showDialog() {
		getWindowParams();
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		show();
	}

	public void disMiss() {
		dismiss();
	}

	/**
	 * 取消点击事件，隐藏dialog
	 */
	public void cancelDialogListener(int viewId) {
		if (mContentView == null)
			return;
		mContentView.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				disMiss();
			}
		});
	}

	/**
	 * Only the Mine type has a left button. For every other type this call does nothing.
	 */
	public void setPositiveButtonLeft(View.OnClickListener pListener) {
		if (mContentView == null)
			return;
		switch (mType) {
		case DeleteType_Mine:
			mContentView.findViewById(R.id.group_left).setOnClickListener(pListener);
			break;
		}
	}

	/**
	 * Success has no positive button, so a listener passed for that type is dropped.
	 */
	public void setPositiveButtonRight(View.OnClickListener pListener) {
		if (mContentView == null)
			return;
		switch (mType) {
		case DeleteType_Default:
			mContentView.findViewById(R.id.textview_delete_default).setOnClickListener(pListener);
			break;
		case DeleteType_Mine_Draft:
			mContentView.findViewById(R.id.textview_delete_default).setOnClickListener(pListener);
			break;
		case DeleteType_Mine:
			mContentView.findViewById(R.id.group_right).setOnClickListener(pListener);
			break;
		case DeleteType_Success:
			break;
		case DeleteType_Duplicate:
			mContentView.findViewById(R.id.textview_confirm_duplicate).setOnClickListener(pListener);
			break;
		case DeleteType_RecordPage:
			mContentView.findViewById(R.id.textview_delete_default).setOnClickListener(pListener);
			break;
		}
	}

	/**
	 * An Integer is treated as a string resource id and a String is set as it is. Any other type
	 * is ignored.
	 */
	public void setTitle(int id, Object object) {
		if (mContentView == null)
			return;
		if (object instanceof Integer)
			((TextView) mContentView.findViewById(id)).setText(mContext.getResources().getString((Integer) object));
		else if (object instanceof String)
			((TextView) mContentView.findViewById(id)).setText((String) object);
	}

	/**
	 * Each String case fills a resource template with the argument and colours the argument's
	 * first occurrence #3a83d8. For example, with a template "Delete %s?" and "Lesson 1", the text
	 * is "Delete Lesson 1?" and the span covers 7 to 15. If the argument also appears earlier in
	 * the template, that earlier match is coloured instead.
	 */
	public void setContent(Object object) {
		if (mContentView == null)
			return;
		switch (mType) {

		case DeleteType_Default:
			String strShow = "";
			if (object instanceof String) {
				strShow = String.format(mContext.getResources().getString(R.string.flipcr_delete_notify_msg_default), (String) object);
			}
			SpannableStringBuilder builder = new SpannableStringBuilder(strShow);
			ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#3a83d8"));
			builder.setSpan(foregroundColorSpan, strShow.indexOf(((String) object)), strShow.indexOf(((String) object)) + ((String) object).length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			((TextView) mContentView.findViewById(R.id.textview_msg_default)).setText(builder);
			break;
		case DeleteType_Mine_Draft:
			String msgShow = "";
			if (object instanceof String) {
				msgShow = String.format(mContext.getResources().getString(R.string.flipcr_delete_notify_msg_draft), (String) object);
			}
			SpannableStringBuilder builders = new SpannableStringBuilder(msgShow);
			ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#3a83d8"));
			builders.setSpan(span, msgShow.indexOf(((String) object)), msgShow.indexOf(((String) object)) + ((String) object).length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			((TextView) mContentView.findViewById(R.id.textview_msg_default)).setText(builders);
			break;
		// Mine ignores the argument and always shows the fixed cloud-delete message.
		case DeleteType_Mine:
			((TextView) mContentView.findViewById(R.id.textview_msg_mine)).setText(R.string.flipcr_delete_notify_msg_cloud);
			break;
		case DeleteType_Success:

			// For Success, an Integer is a ready-made message resource shown uncoloured, while a
			// String goes through the success template with the colour span.
			if (object instanceof Integer)
				((TextView) mContentView.findViewById(R.id.textview_success_msg)).setText((Integer) object);
			else if (object instanceof String) {
				String msg = String.format(mContext.getResources().getString(R.string.flipcr_delete_notify_msg_success), (String) object);
				SpannableStringBuilder successBuilder = new SpannableStringBuilder(msg);
				ForegroundColorSpan successSpan = new ForegroundColorSpan(Color.parseColor("#3a83d8"));
				successBuilder.setSpan(successSpan, msg.indexOf(((String) object)), msg.indexOf(((String) object)) + ((String) object).length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView) mContentView.findViewById(R.id.textview_success_msg)).setText(successBuilder);
			}
			break;
		// Duplicate also replaces the top bar title with the duplicate title.
		case DeleteType_Duplicate:
			String duplicatemsgShow = "";
			if (object instanceof String) {
				duplicatemsgShow = String.format(mContext.getResources().getString(R.string.flipcr_duplicate_notify_msg), (String) object);
			}
			SpannableStringBuilder duplicateSpan = new SpannableStringBuilder(duplicatemsgShow);
			ForegroundColorSpan duplicateColor = new ForegroundColorSpan(Color.parseColor("#3a83d8"));
			duplicateSpan.setSpan(duplicateColor, duplicatemsgShow.indexOf(((String) object)),
					duplicatemsgShow.indexOf(((String) object)) + ((String) object).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			((TextView) mContentView.findViewById(R.id.textview_msg_duplicate)).setText(duplicateSpan);
			((TextView) mContentView.findViewById(R.id.tv_topbar)).setText(R.string.flipcr_duplicate_notify_title);
			break;
		// RecordPage ignores the argument and sets a fixed title and a fixed draft-delete message.
		case DeleteType_RecordPage:
			((TextView) mContentView.findViewById(R.id.tv_topbar)).setText(R.string.office_unfound_titles);
			((TextView) mContentView.findViewById(R.id.textview_msg_default)).setText(R.string.flipcr_draft_delete);
			break;
		}
	}

	/**
	 * Lets callers show or hide any view in the body by id. There is no null check, so it must be
	 * called with an id the layout contains.
	 */
	public void setNavbtn(int viewId, int visibility) {
		mContentView.findViewById(viewId).setVisibility(visibility);
	}

}
