/*
 * Controls the whiteboard toolbar. Every tap, on a tool button or the toolbar itself, closes open
 * popups, hides the keyboard for the name field, passes the view to an outside listener and then
 * redraws the pressed markers from the ToolboxItemWB state. The listener decides what to open.
 * showWbBrush and showWbBg show the palette in modes 3 and 2, and showWbRubber shows the rubber
 * box in mode 4. Hiding the toolbar through show() also notifies the cancel listener.
 */
package com.lorrazo.hkep.toolbox;

import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.res.TypedArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.PopupWindow.OnDismissListener;

import com.priledor.PopupViewPalette;
import com.priledor.PopupViewRubberBox;
import com.model.data.toolbox.ToolboxItemWB;
import com.lorrazo.hkep.R;

public class ToolBoxWBController implements OnClickListener {
    public Context mContext;
    public View mContentView;
    private ToolboxItemWB mToolboxItemWB;
    TypedArray mPenBrushList, mPenHighlighterList;
    PopupViewPalette mPopupViewPalette;
    PopupViewRubberBox mPopupViewRubberBox;

    OnClickListener mOnClickListener;
    OnClickListener mOnClearAllListener;
    OnCancelListener mOnCancelListener;

    /**
     * Stores only the item; the view methods need the three-argument constructor.
     */
    public ToolBoxWBController(ToolboxItemWB toolboxItemWB) {
        mToolboxItemWB = toolboxItemWB;
    }

    public ToolBoxWBController(Context context, View contentView,
                               ToolboxItemWB toolboxItemWB) {
        mContext = context;
        mContentView = contentView;
        mToolboxItemWB = toolboxItemWB;
        mContentView.findViewById(R.id.group_back).setOnClickListener(this);
        mContentView.findViewById(R.id.group_delete).setOnClickListener(this);
        mContentView.findViewById(R.id.group_bgselect).setOnClickListener(this);
        mContentView.findViewById(R.id.group_brush).setOnClickListener(this);
        mContentView.findViewById(R.id.group_screenshots).setOnClickListener(
                this);
        mContentView.findViewById(R.id.group_wbtext).setOnClickListener(this);
        mContentView.findViewById(R.id.group_rubber).setOnClickListener(this);
        // The toolbar root is routed through onClick too, so a tap on empty toolbar space also
        // closes popups and the keyboard.
        mContentView.setOnClickListener(this);
    }

    public ToolBoxCancelListener toolBoxCancelListener;

    public void setToolBoxCancelListener(ToolBoxCancelListener t) {
        toolBoxCancelListener = t;
    }

    public interface ToolBoxCancelListener {
        public void tooBoxCancel();
    }

    public void setOnCancelListener(OnCancelListener l) {
        mOnCancelListener = l;
    }

    public void setToolsClickLitener(OnClickListener l) {
        mOnClickListener = l;
    }

    public void setClearAllListener(OnClickListener l) {
        mOnClearAllListener = l;
    }

    @Override
    public void onClick(final View v) {
        popuCancel();
        hideKey();
        // Only a default branch exists, so every id is handled alike. setDownView runs after the
        // listener, so the markers reflect any state it set.
        switch (v.getId()) {
            default:
                if (mOnClickListener != null)
                    mOnClickListener.onClick(v);
                setDownView();
                break;
        }

    }


    public void showWbRubber(final View v) {
        // The rubber box is built once, and initRubberBox copies the clear-all listener at that
        // moment. setClearAllListener must therefore be called before the first showWbRubber to
        // take effect.
        if (mPopupViewRubberBox == null) {
            initRubberBox();
            mPopupViewRubberBox
                    .setOnItemClickListeners(new OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            mToolboxItemWB.setSizeRubber(position);
                        }
                    });
        }
        mPopupViewRubberBox.showPopupView(mContext, v, 4);
    }

    public void showWbBrush(View v) {
        initPalettePopup(v);
        mPopupViewPalette.showPopupView(mContext, v, 3);

    }

    public void showWbBg(View v) {
        initPalettePopup(v);
        mPopupViewPalette.showPopupView(mContext, v, 2);
    }

    /**
     * Needs edittext_wbname in the content view. It clears the field's focus and asks the input
     * method to hide the keyboard for its window.
     */
    public void hideKey() {
        View et = mContentView.findViewById(R.id.edittext_wbname);
        et.clearFocus();
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }


    /**
     * The palette is built once, with true as the second argument and the WB item. Its dismiss
     * listener does nothing, so no marker changes on dismissal.
     */
    private void initPalettePopup(final View v) {
        if (mPopupViewPalette == null)
            mPopupViewPalette = new PopupViewPalette(mContext, true,
                    mToolboxItemWB);

        mPopupViewPalette.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });

    }

    private void initRubberBox() {
        mPopupViewRubberBox = new PopupViewRubberBox(mContext, true);
        mPopupViewRubberBox.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {

            }
        });
        mPopupViewRubberBox.setClearAllListeners(mOnClearAllListener);
    }

    /**
     * All four markers are hidden first so at most one shows: 3003 for text, 3004 for rubber. Any
     * other state leaves all four hidden.
     */
    public void setDownView() {
        mContentView.findViewById(R.id.view_bgselect_downbg).setVisibility(
                View.GONE);
        mContentView.findViewById(R.id.view_brush_downbg).setVisibility(
                View.GONE);
        mContentView.findViewById(R.id.view_wbtext_downbg).setVisibility(
                View.GONE);
        mContentView.findViewById(R.id.view_rubber_downbg).setVisibility(
                View.GONE);
        switch (mToolboxItemWB.state) {
            case 3001: // bgselect
                mContentView.findViewById(R.id.view_bgselect_downbg)
                        .setVisibility(View.VISIBLE);
                break;
            case 3002: // brush
                mContentView.findViewById(R.id.view_brush_downbg).setVisibility(
                        View.VISIBLE);
                break;
            case 3003:
                mContentView.findViewById(R.id.view_wbtext_downbg)
                        .setVisibility(View.VISIBLE);
                break;
            case 3004:
                mContentView.findViewById(R.id.view_rubber_downbg)
                        .setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Hiding closes popups and notifies toolBoxCancelListener if one is set. Showing repaints the
     * brush swatch from the item.
     */
    public void show() {
        if (mContentView.getVisibility() == View.VISIBLE) {
            mContentView.setVisibility(View.INVISIBLE);
            popuCancel();
            if (toolBoxCancelListener != null) {
                toolBoxCancelListener.tooBoxCancel();
            }
        } else {
            mContentView.setVisibility(View.VISIBLE);
            mContentView.findViewById(R.id.view_brush).setBackgroundDrawable(
                    mToolboxItemWB.getPenBrushColorImage());
        }
    }

    public void popuCancel() {
        if (mPopupViewRubberBox != null)
            mPopupViewRubberBox.disMiss();
        if (mPopupViewPalette != null)
            mPopupViewPalette.disMiss();
    }
}
