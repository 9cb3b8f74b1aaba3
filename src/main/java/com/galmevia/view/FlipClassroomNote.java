/*
 * A draggable, resizable note with an editable text box, shown inside a NotesView. initViews
 * inflates the layout and wires three things: move listeners on the note and its text, a resize
 * listener on the magnify handle, and a close button. User edits, moves, resizes and deletion are
 * sent to VideoRecordManager as JSON records with operation 13 (create), 14 (change) or 15
 * (delete), with geometry divided by density and scale. changeFlipNote and deleteFlipNote apply
 * incoming records whose shape id matches, multiplying geometry back. A Handler registered with
 * MessageManager reacts to messages 60, 61 and 63 to drop focus, unregister, or lock movement.
 */
package com.galmevia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.model.DataLoader;
import com.model.MessageManager;
import com.model.data.FlipClassroomNoteItem;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.data.DataBase;
import com.lorrazo.hkep.filpclassroom.data.DataNote;
import com.lorrazo.hkep.filpclassroom.data.OperationHandler;
import com.lorrazo.hkep.filpclassroom.data.VideoRecordManager;

import org.json.JSONObject;

public class FlipClassroomNote extends LinearLayout{
	/**
	 * Assigned in initViews, so it is only usable after that call.
	 */
	Context mContext;
	ViewGroup mConvertView;
	FlipClassroomNoteItem mNoteItem;
	NotesView mNotesView;
	/**
	 * When true, initViews skips the creation record and the next onTextChanged is not recorded;
	 * both places reset it to false after one use.
	 */
	boolean mIsAuto = false;
	/**
	 * Set from message 63; while false, both touch listeners consume events without moving or
	 * resizing.
	 */
	boolean mIsCanMove = true;
	Handler mHandler;
	/**
	 * Shape id that links this note to its records; incoming records for other ids are ignored.
	 * Stays 0 unless setRecordData or setNoteShapeId runs.
	 */
	int mNoteShapeId;

	/**
	 * Layout-inflation constructor: mIsAuto is true so no creation record is sent, and mNotesView
	 * and mNoteItem stay null.
	 */
	public FlipClassroomNote(Context context, AttributeSet attrs) {
		super(context, attrs);
		mIsAuto = true;
		initViews(context);
	}

	/**
	 * mNotesView must be set before initViews because the move listeners are built with it, and
	 * initViews must run before any findViewById call here. With isAuto false, initViews assigns a
	 * fresh shape id and records the creation.
	 */
	@SuppressLint("HandlerLeak")
	public FlipClassroomNote(Context context, NotesView notesView, FlipClassroomNoteItem noteItem, boolean isAuto) {
		super(context);
		
		mNotesView = notesView;
		mNoteItem = noteItem;
		mIsAuto = isAuto;
		initViews(context);
		
		mNotesView.addFlipNoteList(this);
		
		InputMethodManager imm = (InputMethodManager) ((EditText)mConvertView.findViewById(R.id.edittext)).getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(((EditText)mConvertView.findViewById(R.id.edittext)).getWindowToken(),0);
		
		mHandler = new Handler()
		{

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				Object[] obj;
				switch (msg.what) 
				{
				case 60:
					// another note took the focus: release ours unless the sender is this note
					obj = (Object[]) msg.obj;
					if(obj != null && obj[0] instanceof FlipClassroomNote && ((FlipClassroomNote)obj[0]) == FlipClassroomNote.this)
					{
						return;
					}
					// The close button is visible only while getFocus has made this note the
					// active one, so unfocused notes skip removeFocus.
					if(mConvertView != null && mConvertView.findViewById(R.id.view_x).getVisibility() == View.VISIBLE)
					{
						removeFocus();
					}
					break;
				// Unregisters this note's handler from MessageManager; the view itself stays in
				// place.
				case 61:
					removeHandlers();
					break;
				// The first array element must be a Boolean; a null or empty array leaves
				// mIsCanMove unchanged.
				case 63:
					obj = (Object[]) msg.obj;
					if(obj == null || obj.length == 0)
					{
						return;
					}
					else 
					{
						mIsCanMove = ((Boolean)obj[0]).booleanValue();
					}

					break;
				default:
					break;
				}

				
			}
			
		};
		
		// removeHandlers undoes this registration; it runs on message 61, on the close button path
		// and in deleteFlipNote.
		MessageManager.getInstance().setHandlerListenner(mHandler);
		
	}
	
	public void removeHandlers()
	{
		if(mHandler != null)
		{
			MessageManager.getInstance().removeHandlerListenner(mHandler);
		}
	}

	public void setIsAuto(boolean isAuto)
	{
		mIsAuto = isAuto;
	}
	
	/**
	 * OperationHandler advances to a new shape id, which becomes this note's id before the
	 * operation-13 record is built with an empty content. Pixel geometry is divided by density and
	 * then scale: textX 300 with density 2 and scale 1.5 is sent as 100.
	 */
	public void setRecordData()
	{
		OperationHandler.getInstance().changeShapeId();
		setNoteShapeId(OperationHandler.getInstance().getShapeId());
		DataBase db = new DataBase();
		db.setOperation(13);
		db.setShapeId(OperationHandler.getInstance().getShapeId());
		db.setTime(OperationHandler.getInstance().getTime());
		
		DataNote note = new DataNote();
		note.setX(mNoteItem.textX/DataLoader.getInstance().getDensity(mContext)/DataLoader.getInstance().getIOSScale(mContext));
		note.setY(mNoteItem.textY/DataLoader.getInstance().getDensity(mContext)/DataLoader.getInstance().getIOSScale(mContext));
		note.setW(mNoteItem.textWidth/DataLoader.getInstance().getDensity(mContext)/DataLoader.getInstance().getIOSScale(mContext));
		note.setH(mNoteItem.textHeight/DataLoader.getInstance().getDensity(mContext)/DataLoader.getInstance().getIOSScale(mContext));
		note.setTextSize(mNoteItem.textSize);
		note.setContent("");
		
		db.setData(note);
		
		VideoRecordManager.getInstance().sendMessage(13, db.getJSON("pageid"));
	}
	
	public void setNoteShapeId(int id)
	{
		mNoteShapeId = id;
	}
	
	public int getNoteShapeId()
	{
		return mNoteShapeId;
	}
	
	
	/**
	 * No-op before initViews has created mConvertView.
	 */
	public void setContent(String str)
	{
		if(mConvertView != null) (((EditText)mConvertView.findViewById(R.id.edittext))).setText(str);
	}

	public void setTextSize(float textSize)
	{
		if(mConvertView != null) (((EditText)mConvertView.findViewById(R.id.edittext))).setTextSize(textSize);
	}

	
	/**
	 * Moving focus to the group_foucus container pulls it off the EditText. Backgrounds are
	 * cleared, the keyboard is hidden, and the handle and close button are hidden, which also
	 * marks the note as unfocused for message 60.
	 */
	public void removeFocus()
	{
		if(mConvertView == null)
		{
			return;
		}
		
		mConvertView.findViewById(R.id.group_foucus).requestFocus();
		mConvertView.findViewById(R.id.group_foucus).setFocusable(true);
		mConvertView.findViewById(R.id.group_foucus).setFocusableInTouchMode(true);
		
		if((EditText)(mConvertView.findViewById(R.id.edittext)) != null)
		{
			((EditText)(mConvertView.findViewById(R.id.edittext))).clearFocus();
		}
		
		mConvertView.findViewById(R.id.group_bg).setBackgroundResource(R.drawable.nulls);
		mConvertView.findViewById(R.id.edittext).setBackgroundResource(R.drawable.nulls);
		
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(((EditText)mConvertView.findViewById(R.id.edittext)).getWindowToken(),0);
		
		mConvertView.findViewById(R.id.view_manify).setVisibility(View.INVISIBLE);
		mConvertView.findViewById(R.id.view_x).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Sends message 59 before showing the handle, close button and edit backgrounds, then focuses
	 * the text and opens the keyboard.
	 */
	private void getFocus()
	{
		if(mConvertView == null)
		{
			return;
		}
		
		MessageManager.getInstance().sendMessage(59, new Object());
		mConvertView.findViewById(R.id.view_manify).setVisibility(View.VISIBLE);
		mConvertView.findViewById(R.id.view_x).setVisibility(View.VISIBLE);
		
		mConvertView.findViewById(R.id.group_bg).setBackgroundResource(R.drawable.bg_flipclassroom_note_bg);
		mConvertView.findViewById(R.id.edittext).setBackgroundResource(R.drawable.bg_flipclassroom_note_edit);
		((EditText)mConvertView.findViewById(R.id.edittext)).setFocusable(true);
		((EditText)mConvertView.findViewById(R.id.edittext)).setFocusableInTouchMode(true);
		
		// Places the cursor after the last character, so text "abc" gets selection index 3.
		String textString = ((EditText)mConvertView.findViewById(R.id.edittext)).getText().toString();
		((EditText)mConvertView.findViewById(R.id.edittext)).setSelection(textString.length());
		((EditText)mConvertView.findViewById(R.id.edittext)).setCursorVisible(true);
		((EditText)mConvertView.findViewById(R.id.edittext)).requestFocus();
		
		InputMethodManager inputManager = (InputMethodManager) ((EditText)mConvertView.findViewById(R.id.edittext)).getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
        // toggleSoftInput flips the keyboard state instead of forcing it open.
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  

	}
	public void newAddView()
	{
		if(mConvertView == null)
		{
			return;
		}
	}
	
	/**
	 * Inflates the note layout into a full-size child, then attaches listeners. It ends by sending
	 * the creation record unless mIsAuto is set.
	 */
	private void initViews(Context context)
	{
		mContext = context;
		mConvertView = (ViewGroup) ViewGroup.inflate(mContext, R.layout.view_flip_note, null);
		addView(mConvertView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// 设置监听器
		setOnTouchListener(new OnMoveListener(mNotesView));
		// The EditText gets its own move listener so a drag that starts on the text still moves
		// the whole note.
		mConvertView.findViewById(R.id.edittext).setOnTouchListener(new OnMoveListener(mNotesView));
		mConvertView.findViewById(R.id.view_manify)
				.setOnTouchListener(new OnTouchManifyListener());
		
		// Close: hides the keyboard, removes the note from the NotesView list and its children,
		// then records the deletion.
		mConvertView.findViewById(R.id.view_x).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) ((EditText)mConvertView.findViewById(R.id.edittext)).getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(((EditText)mConvertView.findViewById(R.id.edittext)).getWindowToken(),0);
				
				mNotesView.deleteFlipNoteList(FlipClassroomNote.this);
				
				mNotesView.removeView(FlipClassroomNote.this);
				
				//數據傳遞//
				deleteNote();

			}
		});
		
		((EditText)mConvertView.findViewById(R.id.edittext)).addTextChangedListener(new TextWatcher() {
			
			// Text set by code while mIsAuto is true is not echoed back as a change; the flag
			// covers one change only.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!mIsAuto)
				{
					mNoteItem.textContent = s.toString();
					changeNote();
				}
				mIsAuto = false;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		if(!mIsAuto) setRecordData();
		mIsAuto = false;
	}
	
	/**
	 * Records operation 14 with the current shape id, converted geometry and current text. It is
	 * called after typing, moving and resizing.
	 */
	private void changeNote() {
		
		DataBase db = new DataBase();
		db.setOperation(14);
		db.setShapeId(getNoteShapeId());
		db.setTime(OperationHandler.getInstance().getTime());
		
		DataNote note = new DataNote();
		note.setX(mNoteItem.textX/DataLoader.getInstance().getDensity(mContext)/DataLoader.getInstance().getIOSScale(mContext));
		note.setY(mNoteItem.textY/DataLoader.getInstance().getDensity(mContext)/DataLoader.getInstance().getIOSScale(mContext));
		note.setW(mNoteItem.textWidth/DataLoader.getInstance().getDensity(mContext)/DataLoader.getInstance().getIOSScale(mContext));
		note.setH(mNoteItem.textHeight/DataLoader.getInstance().getDensity(mContext)/DataLoader.getInstance().getIOSScale(mContext));
		note.setTextSize(mNoteItem.textSize);
		note.setContent(mNoteItem.textContent);
		
		db.setData(note);
		
		VideoRecordManager.getInstance().sendMessage(14, db.getJSON("pageid"));
	
	}

	/**
	 * The delete record has no note data; the full snapshot from getUndoDeleteNote goes as the
	 * third argument.
	 */
	private void deleteNote() {
		removeHandlers();
		DataBase db = new DataBase();
		db.setOperation(15);
		db.setShapeId(getNoteShapeId());
		db.setTime(OperationHandler.getInstance().getTime());
		VideoRecordManager.getInstance().sendMessage(15, db.getJSON("pageid"), getUndoDeleteNote());
	}

	
	/**
	 * Builds an operation-15 record carrying the note's geometry and text, in the same units as
	 * setRecordData, and does not send it.
	 */
	public JSONObject getUndoDeleteNote()
	{
		DataBase db = new DataBase();
		db.setOperation(15);
		db.setShapeId(getNoteShapeId());
		db.setTime(OperationHandler.getInstance().getTime());
		
		DataNote note = new DataNote();
		note.setX(mNoteItem.textX/DataLoader.getInstance().getDensity(mContext)/DataLoader.getInstance().getIOSScale(mContext));
		note.setY(mNoteItem.textY/DataLoader.getInstance().getDensity(mContext)/DataLoader.getInstance().getIOSScale(mContext));
		note.setW(mNoteItem.textWidth/DataLoader.getInstance().getDensity(mContext)/DataLoader.getInstance().getIOSScale(mContext));
		note.setH(mNoteItem.textHeight/DataLoader.getInstance().getDensity(mContext)/DataLoader.getInstance().getIOSScale(mContext));
		note.setTextSize(mNoteItem.textSize);
		note.setContent(mNoteItem.textContent);
		
		db.setData(note);
		return db.getJSON("pageid");

	}

	
	/**
	 * Resizes the note from the magnify handle while its top-left corner stays fixed, and scales
	 * the text size with the box.
	 */
	class OnTouchManifyListener implements OnTouchListener {
		FrameLayout.LayoutParams moveLps;
		int leftMargin;
		int topMargin;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(!mIsCanMove)
			{
				return true;
			}
			
			float textWidth = 0f;
			float textHeight = 0f;
			
			switch (event.getAction()) {
			// Stores the current margins; ACTION_MOVE reads them again, so only the position at
			// move time is used.
			case MotionEvent.ACTION_DOWN:
				moveLps = (FrameLayout.LayoutParams) FlipClassroomNote.this.getLayoutParams();
				leftMargin = moveLps.leftMargin;
				topMargin = moveLps.topMargin;
				break;
			case MotionEvent.ACTION_MOVE:
				int pageWidth=mNotesView.getWidth();  //整個筆記的頁面寬高
				int pageHeight=mNotesView.getHeight();
				moveLps = (FrameLayout.LayoutParams) FlipClassroomNote.this.getLayoutParams();
				leftMargin = moveLps.leftMargin;
				topMargin = moveLps.topMargin;
				float w,h;
				// The handle's touch offset is added to the current size, so a drag of 30 pixels
				// right widens the note by 30.
				w=FlipClassroomNote.this.getWidth()+event.getX();
				h=FlipClassroomNote.this.getHeight()+event.getY();
				// Keeps the right edge inside the page: with page width 1000, left 700, right 950
				// and x 80, 1030 exceeds 1000, so w becomes 300.
				if(FlipClassroomNote.this.getRight()+event.getX()>pageWidth  )
				{
					w=pageWidth-FlipClassroomNote.this.getLeft(); //不超出頁面右邊
				}
				if(FlipClassroomNote.this.getBottom()+event.getY()>pageHeight  )
				{
					h=pageHeight-FlipClassroomNote.this.getTop(); //不超出頁面下邊
				}
				// Width and height never go below the NotesView minimum text box size.
				if(w<=mNotesView.WHITEBOARD_TEXT_WIDTH)
				{
					w=mNotesView.WHITEBOARD_TEXT_WIDTH;	//錯誤的拖曳會使得方框邊變小
				}
				if(h<=mNotesView.WHITEBOARD_TEXT_HEIGHT)
				{
					h=mNotesView.WHITEBOARD_TEXT_HEIGHT;	//錯誤的拖曳會使得方框邊變小
				}
				
				textWidth = w;
				textHeight = h;
				
				FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams((int)w, (int)h);
				// Re-applying the stored margins keeps the top-left corner where it was while the
				// size changes.
				lps.setMargins(leftMargin, topMargin, 0, 0);
				FlipClassroomNote.this.setLayoutParams(lps);
				//20為最小字體
				if(w==mNotesView.WHITEBOARD_TEXT_WIDTH&&h==mNotesView.WHITEBOARD_TEXT_HEIGHT)
				{
					((EditText)mConvertView.findViewById(R.id.edittext)).setTextSize(20);
					mNoteItem.textSize = 20;
				}
				else
				{
					//字體的變化
					float size;
					// Text size is the shorter side divided by 14: w 420 and h 280 gives 20.
					if(w>h)
					{
						size=h/14;
					}
					else
					{
						size=w/14;
					}
					((EditText)mConvertView.findViewById(R.id.edittext)).setTextSize(size);
					mNoteItem.textSize = size;
				}
				
				// The note item keeps pixel sizes; conversion happens only when records are built.
				mNoteItem.textWidth = textWidth;
				mNoteItem.textHeight = textHeight;
				
				break;
			// The change is recorded once, when the finger lifts, not on every move.
			case MotionEvent.ACTION_UP:
				InputMethodManager imm = (InputMethodManager) ((EditText)mConvertView.findViewById(R.id.edittext)).getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(((EditText)mConvertView.findViewById(R.id.edittext)).getWindowToken(),0);

				changeNote();
				break;
			}
			return true;
		}
	}

	// 手指移动的监听器
	class OnMoveListener extends OnTouchMoveListener
	{

		public OnMoveListener(NotesView notesView)
		{
			super(notesView);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(!mIsCanMove)
			{
				return true;
			}
			return super.onTouch(v, event);
		}
		
		/**
		 * A release under 150 ms with no movement counts as a tap: other notes are told to drop
		 * focus and this one takes it. Otherwise the new position is stored and recorded.
		 */
		@Override
		public boolean upCallBack(MotionEvent event, float translateX,float translateY, boolean isMove)
		{
			// 判断是否移动
			if (event.getEventTime() - event.getDownTime() < 150 && !isMove) // 没有移动
			{
				MessageManager.getInstance().sendMessage(60, FlipClassroomNote.this);
				getFocus();
				return true;
			} else
			{
				// translateX and translateY come from OnTouchMoveListener and are stored as
				// pixels.
				mNoteItem.textX = translateX;
				mNoteItem.textY = translateY;
				
				InputMethodManager imm = (InputMethodManager) ((EditText)mConvertView.findViewById(R.id.edittext)).getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(((EditText)mConvertView.findViewById(R.id.edittext)).getWindowToken(),0);
				
				changeNote();
				
				return true;
			}
		}

	}

	/**
	 * Applies an incoming record only when shapeId matches this note. It multiplies geometry by
	 * density and scale, the inverse of the division used when sending. Missing keys become 0;
	 * text size is not scaled.
	 */
	public void changeFlipNote(JSONObject jsonObj, int shapeId) {
		if(getNoteShapeId() != shapeId)
		{
			return;
		}
		try {
			
			// Setting mIsAuto stops the setText below from sending a change record back.
			mIsAuto = true;

			float textX = (float) jsonObj.optDouble("textX", 0) * DataLoader.getInstance().getDensity(mContext)*DataLoader.getInstance().getIOSScale(mContext);
			float textY = (float) jsonObj.optDouble("textY", 0) * DataLoader.getInstance().getDensity(mContext)*DataLoader.getInstance().getIOSScale(mContext);

			float textWidth = (float) jsonObj.optDouble("textWidth", 0) * DataLoader.getInstance().getDensity(mContext)*DataLoader.getInstance().getIOSScale(mContext);
			float textHeight = (float) jsonObj.optDouble("textHeight", 0) * DataLoader.getInstance().getDensity(mContext)*DataLoader.getInstance().getIOSScale(mContext);

			float textSize = (float) jsonObj.optDouble("textSize", 0);
			
			mNoteItem.textX = textX;
			mNoteItem.textY = textY;
			mNoteItem.textWidth = textWidth;
			mNoteItem.textHeight = textHeight;
			mNoteItem.textSize = textSize;
			mNoteItem.textContent = jsonObj.optString("textContent");
			
			((EditText)mConvertView.findViewById(R.id.edittext)).setText(mNoteItem.textContent);
			((EditText)mConvertView.findViewById(R.id.edittext)).setTextSize(textSize);
			
			// Size and margins are truncated to whole pixels, so a width of 120.9 lays out as 120.
			FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams((int)textWidth, (int)textHeight);
			lps.setMargins((int)textX, (int)textY, 0, 0);
			setLayoutParams(lps);
		} catch (Exception e) {
		} catch (OutOfMemoryError e)
		{
		
		}
		
	}
	

	/**
	 * Removes the note only when shapeId matches and reports whether it did. Unlike the close
	 * button it sends no delete record.
	 */
	public boolean deleteFlipNote(int shapeId)
	{
		if(getNoteShapeId() != shapeId)
		{
			return false;
		}
		removeHandlers();
		mNotesView.removeView(FlipClassroomNote.this);
		return true;
	}
}
