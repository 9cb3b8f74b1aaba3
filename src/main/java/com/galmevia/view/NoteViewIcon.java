/*
 * Shows a note on a page as a small icon with a shortened name label, and opens an editable panel
 * for that note on a quick tap. The icon and its panel are both added to the notes view and share
 * one NoteBean. Every edit, drag or delete writes into that bean and then reports it through
 * updateNoteXY, updateNoteContent, updateNoteName or removeNote. The mIsContentVisible flag stops
 * a second panel from opening while one is shown, and the icon stays hidden until that panel is
 * dismissed.
 */
package com.galmevia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.util.LogUtil;
import com.util.Utils;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.NoteBean;

public class NoteViewIcon extends LinearLayout {

    private String TAG = "NoteViewIcon";

    private boolean ISLOG = true;
    NotesView mNotesView;

    View mRootView;

    NoteBean data;
    View mIconView;
    /**
     * Set to true by the NoteViewContent constructor and back to false by its hide button. The tap
     * handler checks it so repeated taps do not stack panels.
     */
    boolean mIsContentVisible = false;

    private PageView mPageView;

    @SuppressLint("ClickableViewAccessibility")
    public NoteViewIcon(final Context context, NotesView notesView, final NoteBean data){
        super(context);
        this.data = data;
        this.mNotesView = notesView;
        this.mPageView = notesView.mPageView;
        mIconView = ViewGroup.inflate(context, R.layout.view_notes_icon, null);
        // The width wraps the inflated layout, while the height is fixed by the notes view's
        // AUTO_NOTEICON_HEIGHT.
        addView(mIconView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mNotesView.AUTO_NOTEICON_HEIGHT));
        mIconView.findViewById(R.id.view_icon).setBackgroundResource(R.drawable.icon_note);
        String name = data.getName();
        // Names longer than seven characters keep their first seven plus "...", so "Shopping list"
        // becomes "Shoppin...". A name of exactly seven characters is left whole.
        if (!Utils.isTextEmpty(name) && name.length() > 7) {
            name = name.substring(0, 7) + "...";
        }
        ((TextView) mIconView.findViewById(R.id.textview_name)).setText(name);
        // The label is hidden only when the name is empty, which truncation never causes.
        mIconView.findViewById(R.id.textview_name).setVisibility(Utils.isTextEmpty(name) ? View.GONE : View.VISIBLE);

        mIsContentVisible = false;
        this.clearFocus();
        setOnTouchListener(new OnTouchMoveListener(notesView) {

            @Override
            public boolean upCallBack(MotionEvent event, float x, float y, boolean isMove) {
                // A release within 150 ms of the press with no movement counts as a tap and opens
                // the panel. Any other release is treated as the end of a drag.
                if (event.getEventTime() - event.getDownTime() < 150 && !isMove) {
                    if (!mIsContentVisible) {
                        NoteViewContent noteViewContent = new NoteViewContent(context, mNotesView.AUTO_NOTECONTENT_WIDTH, mNotesView.AUTO_NOTECONTENT_HEIGHT);
                        FrameLayout.LayoutParams noteViewContentlp = new FrameLayout.LayoutParams(mNotesView.AUTO_NOTECONTENT_WIDTH, mNotesView.AUTO_NOTECONTENT_HEIGHT);
                        // The margins come from the stored content position before the shift
                        // below. The adjusted value therefore only affects the next panel opened
                        // from this bean.
                        noteViewContentlp.setMargins((int) data.contentX, (int) data.contentY, 0, 0);

                        // Shift the stored content position, clamping it near the right and bottom edges
                        if ((int)data.contentX >= mNotesView.getWidth()-Utils.dipToPixels(context,315)){
                            // Worked case at one pixel per dp with a 1000 px wide notes view: the
                            // threshold is 685. A contentX of 700 snaps to 715, while 600 moves
                            // right to 630. The vertical check below uses 210/180 dp in the same
                            // way.
                            data.contentX = mNotesView.getWidth()-Utils.dipToPixels(context,285);
                        }else {
                            data.contentX += Utils.dipToPixels(context,30);

                        }
                        if ((int)data.contentY >= mNotesView.getHeight()-Utils.dipToPixels(context,210)){
                            data.contentY = mNotesView.getHeight()-Utils.dipToPixels(context,180);
                        }else {
                            data.contentY += Utils.dipToPixels(context,30);
                        }
                        LogUtil.e(TAG, "noteViewContentlp---" + data.contentX + ":::" + data.contentY, ISLOG);
                        // The panel is a sibling of the icon in the notes view, placed by the
                        // margin-based layout params built above.
                        mNotesView.addView(noteViewContent, noteViewContentlp);
                    }
                } else {
                    // The drag's release point gets the same edge clamp or 30 dp shift as a tap.
                    // It is then stored as both the icon and the content position. This handler
                    // does not change the icon's own layout params; it only records the position
                    // and passes it to updateNoteXY.
                    if ((int)x >= mNotesView.getWidth()-Utils.dipToPixels(context,315)){
                        x = mNotesView.getWidth()-Utils.dipToPixels(context,285);
                    }else {
                        x += Utils.dipToPixels(context,30);

                    }
                    if ((int)y >= mNotesView.getHeight()-Utils.dipToPixels(context,210)){
                        y = mNotesView.getHeight()-Utils.dipToPixels(context,180);
                    }else {
                        y += Utils.dipToPixels(context,30);
                    }
                    data.setContentX(x);
                    data.setContentY(y);
                    data.setIconX(x);
                    data.setIconY(y);
                    mNotesView.updateNoteXY(data);
                }
                // Returning true consumes the release, so nothing else handles it as a click.
                return true;
            }

        });


    }

    public void setRootView(View rootView) {
        this.mRootView = rootView;
    }


    /**
     * An inner class, so it reads and writes the enclosing icon's data, mIsContentVisible and
     * mIconView directly.
     */
    public class NoteViewContent extends LinearLayout {
        /**
         * Multiplies the text sizes of 17 and 15 set on the two edit fields. At 1.0 they are used
         * unchanged.
         */
        float scale = 1.0f;
        float defautWidth = 200;
        float defautHight = 100;

        @SuppressLint("ClickableViewAccessibility")
        public NoteViewContent(final Context context, int width, int hight) {

            super(context);
            this.setLayoutParams(new FrameLayout.LayoutParams(width, hight));
            // Marking visible here means that constructing a panel counts as opening it, even
            // before it is added to the notes view.
            mIsContentVisible = true;
            mContentLayout = ViewGroup.inflate(context, R.layout.view_notes_content, null);
            mContentLayout.findViewById(R.id.view_manify).setOnTouchListener(new OnTouchManifyListener());
            addView(mContentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            ((EditText) mContentLayout.findViewById(R.id.edittext)).setTextSize(17 * scale);
            ((EditText) mContentLayout.findViewById(R.id.edittext)).setText(Utils.isTextEmpty(data.getContent()) ? "" : data.getContent());
            ((EditText) mContentLayout.findViewById(R.id.edittext_name)).setTextSize(15 * scale);
            ((EditText) mContentLayout.findViewById(R.id.edittext_name)).setText(Utils.isTextEmpty(data.getName()) ? "" : data.getName());

            ((EditText) mContentLayout.findViewById(R.id.edittext)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each change writes the whole current text into the bean and notifies the
                    // notes view, so saving happens on every keystroke. The icon's label is not
                    // refreshed here.
                    data.setContent(s.toString());
                    mNotesView.updateNoteContent(data);
                }
            });

            ((EditText) mContentLayout.findViewById(R.id.edittext_name)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The name is saved on every keystroke. The icon label only picks it up when
                    // the panel is hidden.
                    data.setName(s.toString());
                    mNotesView.updateNoteName(data);
                }
            });
            mContentLayout.findViewById(R.id.view_delete).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both views are removed from the notes view before the note record, so
                    // nothing remains on screen for a deleted note.
                    mNotesView.removeView(NoteViewIcon.this);
                    mNotesView.removeView(NoteViewContent.this);
                    mNotesView.removeNote(data);
                }
            });

            mContentLayout.findViewById(R.id.view_gone).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding removes only the panel and clears the flag so a later tap can open a
                    // new one. It then reapplies the seven-character truncation, because the name
                    // may have been edited in the panel.
                    mNotesView.removeView(NoteViewContent.this);
                    mIsContentVisible = false;
                    NoteViewIcon.this.setVisibility(VISIBLE);
                    String name = data.getName();
                    if (!Utils.isTextEmpty(name) && name.length() > 7) {
                        name = name.substring(0, 7) + "...";
                    }
                    ((TextView) mIconView.findViewById(R.id.textview_name)).setText(name);
                    mIconView.findViewById(R.id.textview_name).setVisibility(Utils.isTextEmpty(name) ? View.GONE : View.VISIBLE);
                }
            });
            // INVISIBLE keeps the icon's space in the layout while the panel covers it. The hide
            // button restores VISIBLE.
            NoteViewIcon.this.setVisibility(View.INVISIBLE);
            this.setOnTouchListener(new OnTouchMoveListener(mNotesView) {
                @Override
                public boolean upCallBack(MotionEvent event, float x, float y, boolean isMove) {
                    // The release point is pulled 20 dp up and left only when it lies beyond 20
                    // dp. At one pixel per dp, x=50 gives 30 and x=15 stays 15, so it never goes
                    // negative from this step.
                    int left = (int) x;
                    if (left > Utils.dipToPixels(context, 20)) {
                        left = (int) (x - Utils.dipToPixels(context, 20));
                    }
                    int top = (int) y;
                    if (top > Utils.dipToPixels(context, 20)) {
                        top = (int) (y - Utils.dipToPixels(context, 20));
                    }
                    // This moves the icon's layout params, not the panel's, and assumes the icon's
                    // params are FrameLayout.LayoutParams. The same point is saved as both the
                    // icon and the content position.
                    FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) NoteViewIcon.this.getLayoutParams();
                    lps.setMargins(left, top, 0, 0);
                    NoteViewIcon.this.setLayoutParams(lps);
                    data.setContentX(left);
                    data.setContentY(top);

                    data.setIconX(left);
                    data.setIconY(top);
                    mNotesView.updateNoteXY(data);
                    return true;
                }
            });
        }

        View mContentLayout;


        // Resizes the content panel while dragging its corner handle, bounded by the notes view
        class OnTouchManifyListener implements OnTouchListener {

            /**
             * The panel's left and top margins are captured on the press and re-read on every
             * move. Each resize therefore keeps the top-left corner fixed.
             */
            FrameLayout.LayoutParams lps;
            int ox;
            int oy;

            public OnTouchManifyListener() {
            }

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lps = (FrameLayout.LayoutParams) NoteViewContent.this.getLayoutParams();
                        ox = lps.leftMargin;
                        oy = lps.topMargin;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int width = mNotesView.getWidth();
                        int height = mNotesView.getHeight();
                        lps = (FrameLayout.LayoutParams) NoteViewContent.this.getLayoutParams();
                        ox = lps.leftMargin;
                        oy = lps.topMargin;
                        // The new size is the current size plus the touch offset within the resize
                        // handle. It is clamped below by the AUTO_NOTECONTENT sizes and above by
                        // the notes view's edges. For example, a panel with left 650 and right 950
                        // in a 960 px wide view, dragged with getX 20, would reach 970 and is
                        // capped at 960 - 650 = 310.
                        float desWidth = NoteViewContent.this.getWidth() + motionEvent.getX();
                        float desHight = NoteViewContent.this.getHeight() + motionEvent.getY();
                        desWidth = desWidth < mNotesView.AUTO_NOTECONTENT_WIDTH ? mNotesView.AUTO_NOTECONTENT_WIDTH : desWidth;
                        desHight = desHight < mNotesView.AUTO_NOTECONTENT_HEIGHT ? mNotesView.AUTO_NOTECONTENT_HEIGHT : desHight;
                        if (NoteViewContent.this.getRight() + motionEvent.getX() > width) desWidth = width - NoteViewContent.this.getLeft();
                        if (NoteViewContent.this.getBottom() + motionEvent.getY() > height) desHight = height - NoteViewContent.this.getTop();
                        // Fresh params replace the old ones, and the saved margins are copied in
                        // so the panel does not jump.
                        FrameLayout.LayoutParams newlps = new FrameLayout.LayoutParams((int) desWidth, (int) desHight);
                        newlps.setMargins(ox, oy, 0, 0);
                        NoteViewContent.this.setLayoutParams(newlps);
                        break;
                }
                // Returning true for every action, including the press, is what lets the handle
                // keep receiving the move events.
                return true;
            }
        }
    }


    int mCurrentPage = 0;

    public void setCurrentPage(int currentPage) {
        this.mCurrentPage = currentPage;
    }
}
