/*
 * Shows one movable, resizable text note on a NotesView board and keeps its WhiteboardTextBean in
 * step with user actions. The constructor inflates the layout and wires three controls: a tap/drag
 * listener on the text field, a resize listener on the magnify handle, and a close button. Text,
 * position and size changes are written into the bean and pushed through NotesView update calls. A
 * Handler registered with MessageManager lets other tools strip this note's focus. The close
 * button, message 14 and detaching from the window each unregister that handler.
 */
package com.galmevia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.model.MessageManager;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.WhiteboardTextBean;

public class WhiteboardViewText extends LinearLayout {
	Context mContext;
	ViewGroup mConvertView;
	NotesView mNotesView;
	/**
	 * Shared with NotesView: the listeners write text, position, size and font size into it before
	 * each update call.
	 */
	WhiteboardTextBean data;
	/**
	 * When false, the note starts in the unfocused state, with its frame and handles hidden.
	 */
	boolean mIsUserAdd = false;
	Handler mHandler;
	@SuppressLint("ClickableViewAccessibility")
	public WhiteboardViewText(Context context, NotesView notesView, WhiteboardTextBean noteBean, boolean isUserAdd) {
		super(context);
		mContext = context;
		mNotesView = notesView;
		data = noteBean;
		mIsUserAdd = isUserAdd;
		// Inflated without a parent and then added to fill this layout; every child lookup below
		// goes through mConvertView.
		mConvertView = (ViewGroup) ViewGroup.inflate(context, R.layout.view_whiteboard_text, null);

		addView(mConvertView, new LinearLayout.LayoutParams(-1, -1));
		mConvertView.findViewById(R.id.view_manify).setOnTouchListener(new OnTouchManifyListener());
		mConvertView.findViewById(R.id.edittext).setOnTouchListener(new OnMoveListener(mNotesView));
		mConvertView.findViewById(R.id.view_x).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The handler is unregistered first so the removed note stops reacting to focus
				// messages; then both the view and its bean are removed from the board.
				removeHandlers();
				mNotesView.removeView(WhiteboardViewText.this);
				mNotesView.removeWhiteboardText(data);
			}
		});
		((EditText) mConvertView.findViewById(R.id.edittext)).setText(data.textContent);
		((EditText) mConvertView.findViewById(R.id.edittext)).setTextSize(data.fontsize);
		((EditText) mConvertView.findViewById(R.id.edittext)).setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		((EditText) mConvertView.findViewById(R.id.edittext)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit copies the full text into the bean and pushes it to NotesView.
				data.textContent = s.toString();
				mNotesView.updateWhiteboardTextContent(data);
			}
		});
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Message 13 means another item took focus, and obj[0] is that item, so this note
				// keeps its focus only when it is the sender.
				case 13:// 其他工具获取点击焦点
					Object[] obj = (Object[]) msg.obj;
					if (obj != null && obj[0] instanceof WhiteboardViewText && (((WhiteboardViewText) obj[0]) == WhiteboardViewText.this)) {
						return;
					}
					removeFocus();
					break;
				// Message 14 only unregisters the handler; the note stays on screen.
				case 14:
					removeHandlers();
					break;
				}
			}
		};
		MessageManager.getInstance().setHandlerListenner(mHandler);
		if (!mIsUserAdd) {
			removeFocus();
		}
	}

	public void removeHandlers() {
		if (mHandler != null) {
			MessageManager.getInstance().removeHandlerListenner(mHandler);
		}
	}

	/**
	 * 移除文本框焦点并隐藏键盘
	 */
	private void removeFocus() {
		// Focus is moved to the group_foucus container and the EditText's focus is cleared. Then
		// the frame background, the keyboard and both handles are hidden.
		mConvertView.findViewById(R.id.group_foucus).requestFocus();
		mConvertView.findViewById(R.id.group_foucus).setFocusable(true);
		mConvertView.findViewById(R.id.group_foucus).setFocusableInTouchMode(true);
		if (((EditText) mConvertView.findViewById(R.id.edittext)) != null) {
			((EditText) mConvertView.findViewById(R.id.edittext)).clearFocus();
		}
		mConvertView.findViewById(R.id.group_bg).setBackgroundResource(R.drawable.nulls);
		((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(((EditText) mConvertView.findViewById(R.id.edittext))
				.getWindowToken(), 0);
		mConvertView.findViewById(R.id.view_manify).setVisibility(View.INVISIBLE);
		mConvertView.findViewById(R.id.view_x).setVisibility(View.INVISIBLE);
	}

	/**
	 * Restores only the visual focused state; making the field editable and showing the keyboard
	 * are left to the caller.
	 */
	private void getFocus() {
		mConvertView.findViewById(R.id.view_manify).setVisibility(View.VISIBLE);
		mConvertView.findViewById(R.id.view_x).setVisibility(View.VISIBLE);
		mConvertView.findViewById(R.id.group_bg).setBackgroundResource(R.drawable.bg_whiteboard_text);
	}

	class OnMoveListener extends OnTouchMoveListener {
		public OnMoveListener(NotesView view) {
			super(view);
		}

		@Override
		public boolean upCallBack(MotionEvent event, float x, float y, boolean isMove) {
			// A release within 150 ms of the press, with no movement, counts as a tap. The field
			// becomes editable with the cursor at the end, the keyboard is toggled, the handles
			// are shown, and false is returned. Any other release is a drag: the new x and y are
			// stored in the bean and reported, and the code then falls through to leave edit mode.
			if (event.getEventTime() - event.getDownTime() < 150 && !isMove) {// 如果是点击事件
				((EditText) mConvertView.findViewById(R.id.edittext)).setFocusable(true);
				((EditText) mConvertView.findViewById(R.id.edittext)).setFocusableInTouchMode(true);
				String s = ((EditText) mConvertView.findViewById(R.id.edittext)).getText().toString();
				((EditText) mConvertView.findViewById(R.id.edittext)).setSelection(s.length());
				((EditText) mConvertView.findViewById(R.id.edittext)).setCursorVisible(true);
				((EditText) mConvertView.findViewById(R.id.edittext)).requestFocus();
				((InputMethodManager) ((EditText) mConvertView.findViewById(R.id.edittext)).getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
						.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				getFocus();
				return false;
			} else {
				data.iconX = x;
				data.iconY = y;
				mNotesView.updateWhiteboardTextXY(data);
			}
			((EditText) mConvertView.findViewById(R.id.edittext)).setCursorVisible(false);
			((EditText) mConvertView.findViewById(R.id.edittext)).setFocusable(false);
			((EditText) mConvertView.findViewById(R.id.edittext)).setFocusableInTouchMode(false);
			((InputMethodManager) ((EditText) mConvertView.findViewById(R.id.edittext)).getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(((EditText) mConvertView.findViewById(R.id.edittext)).getWindowToken(), 0);
			return true;
		}
	}

	class OnTouchManifyListener implements View.OnTouchListener {
		/**
		 * Margins are re-read on every move, so the note's top-left corner stays fixed while the
		 * handle changes its width and height.
		 */
		int topMargin, leftMargin;
		FrameLayout.LayoutParams moveLps;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// The cast requires the note's layout params to be FrameLayout params.
				moveLps = (FrameLayout.LayoutParams) getLayoutParams();
				leftMargin = moveLps.leftMargin;
				topMargin = moveLps.topMargin;
				break;
			}
			case MotionEvent.ACTION_UP: {
				((EditText) mConvertView.findViewById(R.id.edittext)).setCursorVisible(false);
				((EditText) mConvertView.findViewById(R.id.edittext)).setFocusable(false);
				((EditText) mConvertView.findViewById(R.id.edittext)).setFocusableInTouchMode(false);
				((InputMethodManager) ((EditText) mConvertView.findViewById(R.id.edittext)).getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(((EditText) mConvertView.findViewById(R.id.edittext)).getWindowToken(), 0);
				// Releasing the handle leaves edit mode and reports the new size and font size to
				// NotesView once.
				mNotesView.updateWhiteboardTextContentSize(data);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				float x = mNotesView.getWidth();
				float y = mNotesView.getHeight();
				moveLps = (FrameLayout.LayoutParams) getLayoutParams();
				leftMargin = moveLps.leftMargin;
				topMargin = moveLps.topMargin;
				// The event coordinates are relative to the handle, so they are added to the
				// current size: a note 200 wide dragged 30 to the right becomes 230.
				float xx = WhiteboardViewText.this.getWidth() + event.getX();
				float yy = WhiteboardViewText.this.getHeight() + event.getY();
				// A size that would push the right or bottom edge past the board is cut to end
				// exactly at the board edge, and then raised to the NotesView minimum if it falls
				// below it.
				if (WhiteboardViewText.this.getRight() + event.getX() > x) {
					xx = x - getLeft();
				}
				if (WhiteboardViewText.this.getBottom() + event.getY() > y) {
					yy = y - getTop();
				}
				if (xx <= mNotesView.WHITEBOARD_TEXT_WIDTH) {
					xx = mNotesView.WHITEBOARD_TEXT_WIDTH;
				}
				if (yy <= mNotesView.WHITEBOARD_TEXT_HEIGHT) {
					yy = mNotesView.WHITEBOARD_TEXT_HEIGHT;
				}
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (xx), (int) (yy));
				layoutParams.setMargins(leftMargin, topMargin, 0, 0);
				setLayoutParams(layoutParams);
				// At exactly the minimum size the font is reset to 20. Otherwise the font is the
				// smaller side divided by 14; for example, 280 by 140 gives 10.
				if (xx == mNotesView.WHITEBOARD_TEXT_WIDTH && yy == mNotesView.WHITEBOARD_TEXT_HEIGHT) {
					((EditText) mConvertView.findViewById(R.id.edittext)).setTextSize(20);
					data.fontsize = 20;
				} else {
					float real;
					if (xx > yy) {
						real = (float) yy / 14;
					} else {
						real = (float) xx / 14;
					}
					((EditText) mConvertView.findViewById(R.id.edittext)).setTextSize(real);
					data.fontsize = real;
				}
				// The size is stored in the bean on every move but reported to NotesView only on
				// ACTION_UP.
				data.textWidth = xx;
				data.textHeight = yy;
			}
			}
			// Every event is consumed, so touches on the handle do not reach the views beneath it.
			return true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregistering here also covers notes that leave the window without the close button
		// being used.
		if (mHandler != null) {
			MessageManager.getInstance().removeHandlerListenner(mHandler);
		}
	}
}
