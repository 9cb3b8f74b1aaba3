/*
 * Shows the notes layer over one reader page: it loads saved text notes, tape recordings,
 * whiteboard icons and whiteboard texts for the current page and toolbox location, and adds one
 * child view for each. A quick tap, when the toolbox allows it, creates a new item whose kind is
 * chosen by mToolboxItem.state; the item is stored through mPageView.toolboxDBUtil first and then
 * added to the layout. Child views call back into the update and remove methods to keep the
 * database in step. When mPageView is null the layer holds flip-classroom notes instead, which are
 * placed from touches or records and tracked in mFlipNoteList.
 */
package com.galmevia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.model.DataLoader;
import com.model.Defines;
import com.model.MessageManager;
import com.model.data.FlipClassroomNoteItem;
import com.model.data.toolbox.ToolboxBase;
import com.galmevia.toolbox.IconView;
import com.galmevia.toolbox.WhiteboardViewUtil;
import com.galmevia.view.data.NoteType;
import com.galmevia.view.data.PDFCacheHandler;
import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.NoteBean;
import com.lorrazo.hkep.db.bean.TapeBean;
import com.lorrazo.hkep.db.bean.WhiteboardBean;
import com.lorrazo.hkep.db.bean.WhiteboardTextBean;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

@SuppressLint({ "SimpleDateFormat", "ClickableViewAccessibility", "HandlerLeak" })
public class NotesView extends AppendView implements PDFCacheHandler.OnChangeListener {
	// Minimum horizontal travel between two touch events, 3dp, before a move hands the gesture to
	// the enclosing PDFZoomView.
	private int									mTouchSlop;
	private Context								mContext;

	private PDFZoomView							mPDFZoomView;
	public EBookBean							mEBookObj;
	public WhiteboardViewUtil					mWhiteboardViewUtil;
	// Read once in the constructor; every insert and query in this view uses it, so a later book
	// change is not seen here.
	private String								ebookcode;

	// 自动产生固定高度，固定宽度的添加项尺寸
	public int									MICCONTENT_WIDTH;
	public int									MICCONTENT_HEIGHT;
	public int									MICCONTENT_WIDTH_BIG;
	public int									MICCONTENT_HEIGHT_BIG;
	public int									WHITEBOARD_WIDTH;
	public int									WHITEBOARD_HEIGHT;
	public int									WHITEBOARD_TEXT_WIDTH;
	public int									WHITEBOARD_TEXT_HEIGHT;
	public int									FlipClassroom_Note_Width;
	public int									FlipClassroom_Note_Height;

	// Icon widths wrap their content; only the heights are fixed in dp.
	protected int								AUTO_NOTEICON_WIDTH = FrameLayout.LayoutParams.WRAP_CONTENT;
	protected int								AUTO_NOTECONTENT_WIDTH;
	protected int								AUTO_NOTEICON_HEIGHT;
	protected int								AUTO_NOTECONTENT_HEIGHT;
	public int									MICICON_WIDTH = FrameLayout.LayoutParams.WRAP_CONTENT;
	public int									MICICON_HEIGHT;
	// Supplies state, location and whitebID for every insert and query, and decides getIsEnable;
	// it must be set before touch handling or loadData runs.
	private ToolboxBase							mToolboxItem;

    // When true, onInterceptTouchEvent keeps every touch for this layer so child icons get none.
    private boolean								mIsInterceptChild = false;
	// Position of the previous touch event, updated at the end of each onTouchEvent call;
	// ACTION_MOVE measures slop against mX.
	private float								mX;
	private float								mY;
	// Where the finger went down; on a tap it is moved back from the right or bottom edge and
	// becomes the new icon's position.
	private float								mCreateX, mCreateY;

    private Handler  							mHandler;

    private View 								mRootView;

	// All fixed sizes are converted from dp once here, so they follow the screen density of the
	// given context.
	public NotesView(Context context, PageView view, ToolboxBase toolboxitem) {
        super(context, view);
		mContext = context;
		mToolboxItem = toolboxitem;
		ebookcode = DataLoader.getInstance().getCurrentEbookcode();
		mTouchSlop = Utils.dipToPixels(mContext, 3);

		MICCONTENT_WIDTH = Utils.dipToPixels(mContext, 320);
		MICCONTENT_HEIGHT = Utils.dipToPixels(mContext, 134);
		MICCONTENT_WIDTH_BIG = Utils.dipToPixels(mContext, 320);
		MICCONTENT_HEIGHT_BIG = Utils.dipToPixels(mContext, 169);
		WHITEBOARD_WIDTH = FrameLayout.LayoutParams.WRAP_CONTENT;
		WHITEBOARD_HEIGHT = Utils.dipToPixels(mContext, 45);
		WHITEBOARD_TEXT_WIDTH = Utils.dipToPixels(mContext, 200);
		WHITEBOARD_TEXT_HEIGHT = Utils.dipToPixels(mContext, 140);
		FlipClassroom_Note_Width = Utils.dipToPixels(mContext, 210);
		FlipClassroom_Note_Height = Utils.dipToPixels(mContext, 160);

		AUTO_NOTEICON_HEIGHT = Utils.dipToPixels(mContext, 45);
		AUTO_NOTECONTENT_WIDTH = Utils.dipToPixels(mContext, 285);
		AUTO_NOTECONTENT_HEIGHT = Utils.dipToPixels(mContext, 180);

		MICICON_WIDTH = FrameLayout.LayoutParams.WRAP_CONTENT;
		MICICON_HEIGHT = Utils.dipToPixels(mContext, 45);
	}

	public void setToolbox(ToolboxBase toolboxitem) {
		mToolboxItem = toolboxitem;
	}

	public void setEBookObj(EBookBean ebookobj) {
		mEBookObj = ebookobj;
	}

    public void setRootView(View view) {
        mRootView = view;
    }

    public void setIsInterceptChild(boolean intercept) {
        mIsInterceptChild = intercept;
    }

    @Override
    public void onLoadBegin() {

    }

    @Override
    public void onLoadFinish(NoteType type, Object position, Object param) {

    }

    @Override
    public void onSaveBegin() {

    }

    @Override
    public void onSaveFinish(NoteType type, Object param) {

    }

    // Drops every child view and reloads from the database, so items never appear twice after a
    // page change or notification.
    public void resetProperty() {
		removeAllViews();
		mY = 0;
		mX = 0;
		mCreateX = 0;
		mCreateY = 0;
        loadData();
	}

	@Override
	public boolean showPage(final Object page) {
		// Nothing is reset or reloaded when the parent refuses the page.
		if (!super.showPage(page)) {
			return false;
		}
		resetProperty();
		return true;
	}

    // The position argument is not read; every TapeView child stops both recording and playback.
    public void changePage(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof TapeView) {
                TapeView tapeview = (TapeView)view;
                tapeview.stopRecoding();
                tapeview.stopPlaying();
            }
        }
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mIsInterceptChild;
    }

	// A press counts as a tap only by time (under 300 ms from down to up), whatever the finger
	// travelled; longer presses create nothing. Returning false when the toolbox disables notes
	// leaves the touch unconsumed.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        MessageManager.getInstance().sendMessage(60, new Object());
		if (!getIsEnable()) {
			return false;
		}
		float scale = getScaleByToolbox();
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN: {
			mCreateX = event.getX();
			mCreateY = event.getY();
		}
			break;
		// 手势抬起
		case MotionEvent.ACTION_UP: {

			if (event.getEventTime() - event.getDownTime() < 300) {

				// A flip-classroom page has no reader page: the tap adds a text note there.
				if (mPageView == null) {
					addFlipNote(mCreateX, mCreateY, 0, true);
					break;
				}

				// Example at 2x density: width 1000, tap at x 990. 1000 - 990 = 10 is under 25dp
				// (50px), so the icon moves left 45dp to 900 and contentX becomes 950; a tap at x
				// 500 keeps the icon at 500 and puts the content at 540.
				int parent_width = getWidth();
				int parent_height = getHeight();

				float contentX = mCreateX;
				float contentY = mCreateY;

				// 靠近右边或底边时，图标往回移
				if (parent_width - mCreateX < Utils.dipToPixels(mContext, 25)) {
					mCreateX = mCreateX - Utils.dipToPixels(mContext, 45);
					contentX = parent_width - Utils.dipToPixels(mContext, 25);
				} else {
					contentX += Utils.dipToPixels(mContext, 20);
				}

				if (parent_height - mCreateY < Utils.dipToPixels(mContext, 18)) {
					mCreateY = mCreateY - Utils.dipToPixels(mContext, 45);
					contentY = parent_height - Utils.dipToPixels(mContext, 18);
				} else {
					contentY += Utils.dipToPixels(mContext, 20);
				}
                // Only these three state values have their own branch; any other state creates a
                // text note.
                if (mToolboxItem.state == 2005) {
                    addTape(scale, parent_width, parent_height, mCreateX, mCreateY, contentX, contentY);
                } else if (mToolboxItem.state == 3003) {
                    // The text box is pulled left or up just enough to fit; otherwise it starts at
                    // the (possibly shifted) icon position, not at the offset contentX/contentY.
                    if (parent_width - contentX < WHITEBOARD_TEXT_WIDTH) {
                        contentX = parent_width - WHITEBOARD_TEXT_WIDTH;
                    } else {
                        contentX = mCreateX;
                    }
                    if (parent_height - contentY < WHITEBOARD_TEXT_HEIGHT) {
                        contentY = parent_height - WHITEBOARD_TEXT_HEIGHT;
                    } else {
                        contentY = mCreateY;
                    }
                    WhiteboardTextBean mWhiteboardTextBean = new WhiteboardTextBean();
                    mWhiteboardTextBean.setEbookcode(ebookcode);
                    mWhiteboardTextBean.setPage(mPage);
                    mWhiteboardTextBean.setWhitebID(mToolboxItem.whitebID);
                    mWhiteboardTextBean.setLocation(mToolboxItem.location);
                    mWhiteboardTextBean.setIconX(mCreateX);
                    mWhiteboardTextBean.setIconY(mCreateY);
                    mWhiteboardTextBean.textWidth = WHITEBOARD_TEXT_WIDTH;
                    mWhiteboardTextBean.textHeight = WHITEBOARD_TEXT_HEIGHT;
                    mWhiteboardTextBean.textX = contentX;
                    mWhiteboardTextBean.textY = contentY;
                    // The DAO receives the same scale that loadData multiplies stored coordinates
                    // by.
                    mPageView.toolboxDBUtil.getWhiteboardTextDao().insert(mWhiteboardTextBean, scale);

                    // 本地插入一条显示
                    initWhiteBoardText(mWhiteboardTextBean, true);
                } else if (mToolboxItem.state == 2006) {

                    // 最后插入本地ui，插入之前先插入到数据库
                    WhiteboardBean mWhiteboardBean = new WhiteboardBean();
                    mWhiteboardBean.setEbookcode(ebookcode);
                    mWhiteboardBean.setPage(mPage);
                    // The current time in milliseconds serves as the new whiteboard's whitebID.
                    mWhiteboardBean.setWhitebID("" + new java.util.Date().getTime());
                    mWhiteboardBean.setLocation(mToolboxItem.location);
                    mWhiteboardBean.setIconX(mCreateX);
                    mWhiteboardBean.setIconY(mCreateY);
                    mPageView.toolboxDBUtil.getWhiteboardDao().insert(mWhiteboardBean, scale);

                    // 本地插入一条显示
                    IconView wbview = initWhiteBoard(mWhiteboardBean);
                    // A new whiteboard is opened at once, unlike whiteboards restored by loadData.
                    wbview.showWb();
                } else {
                    // Example: width 1000, contentX 950, content width 570px; 1000 - 950 = 50 <
                    // 570, so contentX becomes 430 and the panel ends at the right edge. A view
                    // narrower than the panel gives a negative margin.
                    if (parent_width - contentX < AUTO_NOTECONTENT_WIDTH) {
                        contentX = parent_width - AUTO_NOTECONTENT_WIDTH;
                    }
                    if (parent_height - contentY < AUTO_NOTECONTENT_HEIGHT) {
                        contentY = parent_height - AUTO_NOTECONTENT_HEIGHT;
                    }

                    // 最后插入本地ui，插入之前先插入到数据库
                    NoteBean mNoteBean = new NoteBean();
                    mNoteBean.setEbookcode(ebookcode);
                    mNoteBean.setPage(mPage);
                    mNoteBean.setWhitebID("" + new java.util.Date().getTime());
                    mNoteBean.setLocation(mToolboxItem.location);
                    mNoteBean.setIconX(mCreateX);
                    mNoteBean.setIconY(mCreateY);
                    mNoteBean.contentX = contentX;
                    mNoteBean.contentY = contentY;
                    mNoteBean.contentWidth = AUTO_NOTECONTENT_WIDTH;
                    mNoteBean.contentHeight = AUTO_NOTECONTENT_HEIGHT;
                    mPageView.toolboxDBUtil.getNoteDao().insert(mNoteBean, scale);

                    // 本地插入一条显示
                    NoteViewIcon mNote = initNote(mNoteBean);

                    NoteViewIcon.NoteViewContent mNoteContent = mNote.new NoteViewContent(mContext, AUTO_NOTECONTENT_WIDTH, AUTO_NOTECONTENT_HEIGHT);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AUTO_NOTECONTENT_WIDTH, AUTO_NOTECONTENT_HEIGHT);
                    params.setMargins((int) contentX, (int) contentY, 0, 0);
                    addView(mNoteContent, params);
                }
            }
        }

        break;
        // When the finger has moved at least mTouchSlop horizontally since the previous event, the
        // nearest PDFZoomView ancestor is told to intercept, so further moves go to it rather than
        // here.
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(event.getX() - mX) >= mTouchSlop) {
                this.mPDFZoomView = (PDFZoomView) Utils.getParentView(PDFZoomView.class, NotesView.this);
                if (mPDFZoomView != null) {
                    mPDFZoomView.setIsInterceptChild(true);
                }
            }
            break;
        }

        mX = event.getX();
        mY = event.getY();

        return true;
    }

    // At most five tapes per page: the database count is checked first, and at five or more only a
    // dialog is shown and nothing is stored.
    public void addTape(float scale, int parent_width,int parent_height, float mCreateX, float mCreateY, float contentX, float contentY) {
        if (mPageView.toolboxDBUtil.getTapeDao().selectCountByCurrPage(ebookcode, mPage) < 5) {
            // The clamped contentX and contentY only place the panel added below; the bean records
            // the icon position and the smaller MICCONTENT size.
            if (parent_width - contentX < MICCONTENT_WIDTH_BIG) {
                contentX = parent_width - MICCONTENT_WIDTH_BIG;
            }
            if (parent_height - contentY < MICCONTENT_HEIGHT_BIG) {
                contentY = parent_height - MICCONTENT_HEIGHT_BIG;
            }

            // 最后插入本地ui，插入之前先插入到数据库
            TapeBean mTapeBean = new TapeBean();
            mTapeBean.setEbookcode(ebookcode);
            mTapeBean.setPage(mPage);
            mTapeBean.setWhitebID("" + new java.util.Date().getTime());
            mTapeBean.setLocation(mToolboxItem.location);
            mTapeBean.setIconX(mCreateX);
            mTapeBean.setIconY(mCreateY);
            mTapeBean.contentWidth = MICCONTENT_WIDTH;
            mTapeBean.contentHeight = MICCONTENT_HEIGHT;
            mPageView.toolboxDBUtil.getTapeDao().insert(mTapeBean, scale);

            // 本地插入一条显示
            TapeView mTape = initTape(mTapeBean);

            TapeView.TapeViewContent mTapeContent = mTape.new TapeViewContent(mContext, MICCONTENT_WIDTH_BIG, FrameLayout.LayoutParams.WRAP_CONTENT);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MICCONTENT_WIDTH_BIG, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) contentX, (int) contentY, 0, 0);//always at the end of all views
            addView(mTapeContent, params);
        } else {
            Defines.showMsgDialog(mContext, R.string.mic_two_only);
        }
    }

	// Applies the same edge shift as a tap in onTouchEvent, then calls the full addTape with this
	// view's current size and toolbox scale.
	public void addTape(float mCreateX, float mCreateY) {
		int parent_width = getWidth();
		int parent_height = getHeight();
		float contentX = mCreateX;
		float contentY = mCreateY;
		// 靠近右边或底边时，图标往回移
		if (parent_width - mCreateX < Utils.dipToPixels(mContext, 25)) {
			mCreateX = mCreateX - Utils.dipToPixels(mContext, 45);
			contentX = parent_width - Utils.dipToPixels(mContext, 25);
		} else {
			contentX += Utils.dipToPixels(mContext, 20);
		}

		if (parent_height - mCreateY < Utils.dipToPixels(mContext, 18)) {
			mCreateY = mCreateY - Utils.dipToPixels(mContext, 45);
			contentY = parent_height - Utils.dipToPixels(mContext, 18);
		} else {
			contentY += Utils.dipToPixels(mContext, 20);
		}
		addTape(getScaleByToolbox(), getWidth(), getHeight(), mCreateX, mCreateY, contentX, contentY);
	}

	@Override
	protected void loadData() {

        LogUtil.e(TAG, "loadData---", ISLOG);
        // Flip-classroom notes live in the lesson's records, not in the page database.
        if (mPageView == null) {
            return;
        }
		final float scale = getScaleByToolbox();

		if (mToolboxItem.location != 0) {

			List<WhiteboardTextBean> mWhiteboardTextBeanList = mPageView.toolboxDBUtil
					.getWhiteboardTextDao().selectAllByBPL(ebookcode, mPage,
							mToolboxItem.location, mToolboxItem.whitebID);
			Iterator<WhiteboardTextBean> Iterator = mWhiteboardTextBeanList
					.iterator();
			while (Iterator.hasNext()) {
				WhiteboardTextBean tmp = Iterator.next();
				// 位置跟宽高转换到本地分辨率
				tmp.textX = tmp.textX * scale;
				tmp.textY = tmp.textY * scale;
				tmp.textWidth = tmp.textWidth * scale;
				tmp.textHeight = tmp.textHeight * scale;
                // Font size is scaled too, so text keeps its proportion to the scaled box.
                tmp.fontsize *= scale;
                LogUtil.e(TAG, "WhiteboardTextBean---" + tmp.toString(), ISLOG);
				initWhiteBoardText(tmp, false);
			}
		} else {
            List<NoteBean> mNoteBeanList = mPageView.toolboxDBUtil.getNoteDao().selectAllByBPL(
                    ebookcode, mPage, mToolboxItem.location,
                    mToolboxItem.whitebID);
            List<TapeBean> mTapeBeanList = mPageView.toolboxDBUtil.getTapeDao()
                    .selectAllByBPL(ebookcode, mPage,
                            mToolboxItem.location, mToolboxItem.whitebID);
            List<WhiteboardBean> mWhiteboardBeanList = mPageView.toolboxDBUtil.getWhiteboardDao().selectAllByBPL(ebookcode, mPage, mToolboxItem.location, mToolboxItem.whitebID);
            Iterator<NoteBean> Iterator = mNoteBeanList.iterator();
            while (Iterator.hasNext()) {
                NoteBean tmp = Iterator.next();
                // 位置转换到本地分辨率
                tmp.iconX = tmp.iconX * scale;
                tmp.iconY = tmp.iconY * scale;
                tmp.contentX = tmp.contentX * scale;
                tmp.contentY = tmp.contentY * scale;
                initNote(tmp);
            }
            Iterator<TapeBean> Iterator2 = mTapeBeanList.iterator();
            while (Iterator2.hasNext()) {
                TapeBean tmp = Iterator2.next();
                // 位置转换到本地分辨率
                tmp.iconX = tmp.iconX * scale;
                tmp.iconY = tmp.iconY * scale;
                initTape(tmp);
            }
            Iterator<WhiteboardBean> Iterator3 = mWhiteboardBeanList.iterator();
            while (Iterator3.hasNext()) {
                WhiteboardBean tmp = Iterator3.next();
                // 位置转换到本地分辨率
                tmp.iconX = tmp.iconX * scale;
                tmp.iconY = tmp.iconY * scale;
                initWhiteBoard(tmp);
            }
		}
	}

	// Each icon is placed by top-left margins inside this FrameLayout; views added later draw
	// above earlier ones.
	private IconView initWhiteBoard(WhiteboardBean whiteboard) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WHITEBOARD_WIDTH, WHITEBOARD_HEIGHT);
		params.setMargins((int) whiteboard.getIconX(),
				(int) whiteboard.getIconY(), 0, 0);
		IconView mIcon = new IconView(mContext, this, whiteboard);
		addView(mIcon, params);
		return mIcon;
	}

    // The root view and page are passed on for the note's own use; mRootView must be set before
    // loading for them to get it.
    public NoteViewIcon initNote(NoteBean note) {
        NoteViewIcon mNote = new NoteViewIcon(mContext, this, note);
        mNote.setRootView(mRootView);
        mNote.setCurrentPage(mPage);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AUTO_NOTEICON_WIDTH, AUTO_NOTEICON_HEIGHT);
        params.setMargins((int) note.getIconX(), (int) note.getIconY(), 0, 0);

        addView(mNote, params);
        return mNote;
    }

    public TapeView initTape(TapeBean tape) {
        TapeView mTape = new TapeView(mContext, this, tape);
        mTape.setCurrentPage(mPage);
        mTape.setRootView(mRootView);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MICICON_WIDTH, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins((int) tape.getIconX(), (int) tape.getIconY(), 0, 0);

        addView(mTape, params);
        return mTape;
    }

    // The box size comes from the bean, already scaled, unlike notes and tapes, which use this
    // view's fixed sizes.
    public WhiteboardViewText initWhiteBoardText(WhiteboardTextBean whiteboard, boolean onrefresh) {

        WhiteboardViewText wbt = new WhiteboardViewText(mContext, this, whiteboard, onrefresh);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) whiteboard.textWidth, (int) whiteboard.textHeight);
        params.setMargins((int) whiteboard.getTextX(), (int) whiteboard.getTextY(), 0, 0);

        addView(wbt, params);
        return wbt;
    }

    // Position and size updates pass the toolbox scale to the DAO, as inserts do; content, name
    // and delete calls pass only the bean.
    public void updateNoteXY(NoteBean note) {
        mPageView.toolboxDBUtil.getNoteDao().updateXY(note, getScaleByToolbox());
    }

    public void updateNoteContent(NoteBean note) {
        mPageView.toolboxDBUtil.getNoteDao().updateContent(note);
    }

    public void updateNoteName(NoteBean note) {
        mPageView.toolboxDBUtil.getNoteDao().updateName(note);
    }

    public void removeNote(NoteBean note) {
        mPageView.toolboxDBUtil.getNoteDao().delete(note);
    }

    public void updateTapeXY(TapeBean tape) {
        mPageView.toolboxDBUtil.getTapeDao().updateXY(tape, getScaleByToolbox());
    }

    public void updateTapeContent(TapeBean tape) {
        mPageView.toolboxDBUtil.getTapeDao().updateContent(tape);
    }

    public void updateTapeName(TapeBean tape) {
        mPageView.toolboxDBUtil.getTapeDao().updateName(tape);
    }

    public void removeTape(TapeBean tape) {
        mPageView.toolboxDBUtil.getTapeDao().delete(tape);
    }

    public void updateWhiteboardXY(WhiteboardBean whiteboard) {
        mPageView.toolboxDBUtil.getWhiteboardDao().updateXY(whiteboard, getScaleByToolbox());
    }

    public void updateWhiteboardName(WhiteboardBean whiteboard) {
        mPageView.toolboxDBUtil.getWhiteboardDao().updateName(whiteboard);
    }

    public void updateWhiteboardContent(WhiteboardBean whiteboard) {
        mPageView.toolboxDBUtil.getWhiteboardDao().updateContent(whiteboard);
    }

    public void removeWhiteboard(WhiteboardBean whiteboard) {
        mPageView.toolboxDBUtil.getWhiteboardDao().delete(whiteboard);
    }

    public void updateWhiteboardTextContent(WhiteboardTextBean whiteboardtext) {
        mPageView.toolboxDBUtil.getWhiteboardTextDao().updateContent(whiteboardtext);
    }

    public void updateWhiteboardTextContentSize(WhiteboardTextBean whiteboardtext) {
        mPageView.toolboxDBUtil.getWhiteboardTextDao().updateContentSize(whiteboardtext, getScaleByToolbox());
    }

    public void updateWhiteboardTextXY(WhiteboardTextBean whiteboardtext) {
        mPageView.toolboxDBUtil.getWhiteboardTextDao().updateXY(whiteboardtext, getScaleByToolbox());
    }

    public void removeWhiteboardText(WhiteboardTextBean whiteboardtext) {
        mPageView.toolboxDBUtil.getWhiteboardTextDao().delete(whiteboardtext);
    }

	// The whole touch path depends on this: when it is false no tap creates anything.
	public boolean getIsEnable() {
		return mToolboxItem.isOtherTool();
	}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MessageManager.getInstance().removeHandlerListenner(mHandler);
    }

    @Override
    public boolean onNotify(int messageId, Object... params) {
        // Only message id 2 reloads the layer; the result is always false.
        if (messageId == 2) {
            resetProperty();
        }
        return false;
    }

    ArrayList<FlipClassroomNote> mFlipNoteList;
	public ArrayList<FlipClassroomNoteItem> mFlipClassroomNoteItem;

	// Created lazily, so callers never see null.
	public ArrayList<FlipClassroomNote> getFlipNoteList() {
        if(mFlipNoteList == null) {
            mFlipNoteList = new ArrayList<FlipClassroomNote>();
        }
		return mFlipNoteList;
	}

	/**
	 * Adds a flip-classroom text note at (iconX, iconY): pixels when createFromTouch, otherwise a
	 * record's stored values, scaled back the way FlipClassroomNote stores them. Shape id 0 makes a
	 * new note, which records itself; any other id restores that note without a record.
	 */
	public void addFlipNote(double iconX, double iconY, int textResId, boolean createFromTouch) {
		// Example: a record holding (100, 50) on a device where density times the iOS scale is 3
		// is placed at (300, 150); a touch uses the pixel values as they are.
		float scale = createFromTouch ? 1 : DataLoader.getInstance().getDensity(mContext) * DataLoader.getInstance().getIOSScale(mContext);
		FlipClassroomNoteItem item = new FlipClassroomNoteItem();
		item.textX = (float) iconX * scale;
		item.textY = (float) iconY * scale;
		// New and restored flip notes all get the fixed flip note size.
		item.textWidth = FlipClassroom_Note_Width;
		item.textHeight = FlipClassroom_Note_Height;
		FlipClassroomNote note = new FlipClassroomNote(mContext, this, item, textResId != 0);
		if (textResId != 0) {
			note.setNoteShapeId(textResId);
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) item.textWidth, (int) item.textHeight);
		params.setMargins((int) item.textX, (int) item.textY, 0, 0);
		addView(note, params);
	}

	// Each note applies the change only when the shape id is its own.
    public void changeFlipNote(JSONObject noteMap, int textResId) {
		for (FlipClassroomNote note : getFlipNoteList()) {
			note.changeFlipNote(noteMap, textResId);
		}
	}

	// Stops at the first note that reports deleting the shape; returning at once after removing it
	// from the list keeps the for-each loop from continuing over a changed list.
	public void deleteFlipNote(int textResId) {
		for (FlipClassroomNote note : getFlipNoteList()) {
			if (note.deleteFlipNote(textResId)) {
				deleteFlipNoteList(note);
				return;
			}
		}
	}

	// No duplicate check is made, so a note added twice needs two removals.
	public void addFlipNoteList(FlipClassroomNote note) {
		getFlipNoteList().add(note);
	}

	public void deleteFlipNoteList(FlipClassroomNote note) {
		if (getFlipNoteList().contains(note)) {
			getFlipNoteList().remove(note);
		}
	}
}
