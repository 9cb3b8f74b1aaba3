/*
 * Controls a drawing toolbox panel whose six tool buttons each set a numeric state on the shared
 * ToolboxItem, close any open popup and report the click to an outside listener. Brush and
 * highlighter open a palette popup and rubber opens a rubber-size popup, with a pressed marker
 * under the button while its popup is open. After each tap, showOpenByState paints the chosen
 * tool's icon into the bottom bar. While the panel is shown, its Handler is registered with
 * MessageManager so colour messages refresh the icons; hiding the panel or cancle unregisters it.
 */
package com.lorrazo.hkep.toolbox;

import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.PopupWindow.OnDismissListener;

import com.priledor.PopupViewPalette;
import com.priledor.PopupViewRubberBox;
import com.model.MessageManager;
import com.model.data.toolbox.ToolboxItem;
import com.lorrazo.hkep.R;

public class ToolBoxController implements OnClickListener {
    public Context mContext;
    public View mToolboxView;
    private ToolboxItem mToolboxItem;
    TypedArray mPenBrushList, mPenHighlighterList;
    PopupViewPalette mPopupViewPalette;
    PopupViewRubberBox mPopupViewRubberBox;

    OnClickListener mOnClickListener;
    OnClickListener mOnClearAllListener;
    OnCancelListener mOnCancelListener;
    private View groupBottomView;

    /**
     * Sets only the item and wires no views, so the view-based methods need the four-argument
     * constructor.
     */
    public ToolBoxController(ToolboxItem toolboxItem, View view) {
        mToolboxItem = toolboxItem;

    }

    /**
     * groupBottomView is the bar whose view_type and downbg children this class updates. A tap on
     * the panel itself toggles it through show().
     */
    public ToolBoxController(Context context, View contentView,
                             ToolboxItem toolboxItem, View groupBottomView) {
        mContext = context;
        mToolboxView = contentView;
        mToolboxItem = toolboxItem;
        this.groupBottomView = groupBottomView;
        initView();
        mToolboxView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                show();
                Log.e("ToolBoxController", "OnClickListener");
            }
        });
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

    /**
     * Called after this class has handled a tool tap; for rubber it receives the group_rubber
     * view.
     */
    public void setToolsClickLitener(OnClickListener l) {
        mOnClickListener = l;
    }

    /**
     * Read at click time, so it may be set after the rubber popup is built.
     */
    public void setClearAllListener(OnClickListener l) {
        mOnClearAllListener = l;
    }

    @Override
    public void onClick(final View v) {
        // State codes are 2001 brush, 2002 highlighter, 2003 rubber, 2004 note, 2005 mic and 2006
        // whiteboard. showOpenByState and showCloseByState map the same codes to icons.
        switch (v.getId()) {
            case R.id.group_brush:
                mToolboxItem.setState(2001);
                // Dismissing first lets the previous popup's own listener hide its marker, before
                // initPalettePopup rebinds the listener and shows the new marker.
                popuCancel();
                initPalettePopup(v);
                // The third argument is 0 for a brush tap and 1 for a highlighter tap.
                mPopupViewPalette.showPopupView(mContext, v, 0);
                if (mOnClickListener != null)
                    mOnClickListener.onClick(v);
                break;
            case R.id.group_highlighter:
                mToolboxItem.setState(2002);
                popuCancel();
                initPalettePopup(v);
                mPopupViewPalette.showPopupView(mContext, v, 1);
                if (mOnClickListener != null)
                    mOnClickListener.onClick(v);
                break;
            case R.id.group_rubber:
                mToolboxItem.setState(2003);
                popuCancel();
                setDownView(v, View.VISIBLE);
                // The rubber popup and its three listeners are built once and reused. Its dismiss
                // listener always targets the rubber marker, unlike the palette's, which is
                // rebound on each tap.
                if (mPopupViewRubberBox == null) {
                    mPopupViewRubberBox = new PopupViewRubberBox(mContext, false);
                    mPopupViewRubberBox
                            .setOnDismissListener(new OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    setDownView(mToolboxView
                                            .findViewById(R.id.group_rubber), View.GONE);
                                }
                            });
                    mPopupViewRubberBox
                            .setClearAllListeners(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (mOnClearAllListener != null)
                                        mOnClearAllListener
                                                .onClick(mToolboxView
                                                        .findViewById(R.id.group_rubber));
                                }
                            });
                    mPopupViewRubberBox
                            .setOnItemClickListeners(new OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent,
                                                        View view, int position, long id) {
                                    // The list position is stored directly as the rubber size
                                    // index.
                                    mToolboxItem.setSizeRubber(position);
                                }
                            });
                }
                // Unlike the palette tools, the outside listener hears of a rubber tap before its
                // popup appears.
                if (mOnClickListener != null)
                    mOnClickListener.onClick(mToolboxView
                            .findViewById(R.id.group_rubber));
                mPopupViewRubberBox.showPopupView(mContext, v, 5);

                break;
            case R.id.group_note:
                mToolboxItem.setState(2004);
                popuCancel();
                if (mOnClickListener != null)
                    mOnClickListener.onClick(v);
                break;
            case R.id.group_mic:
                mToolboxItem.setState(2005);
                popuCancel();
                if (mOnClickListener != null)
                    mOnClickListener.onClick(v);
                break;
            case R.id.group_whiteboard:
                mToolboxItem.setState(2006);
                popuCancel();
                if (mOnClickListener != null)
                    mOnClickListener.onClick(v);
                break;
            default:
                break;
        }
        // Every tap, even on an unknown id, clears the forbidden flag and repaints the bottom-bar
        // icon from the current state.
        mToolboxItem.setForbidden(false);
        showOpenByState();
    }

    private void initView() {
        mToolboxView.findViewById(R.id.group_brush).setOnClickListener(this);
        mToolboxView.findViewById(R.id.group_highlighter).setOnClickListener(
                this);
        mToolboxView.findViewById(R.id.group_rubber).setOnClickListener(this);
        mToolboxView.findViewById(R.id.group_note).setOnClickListener(this);
        mToolboxView.findViewById(R.id.group_mic).setOnClickListener(this);
        mToolboxView.findViewById(R.id.group_whiteboard).setOnClickListener(
                this);
    }

    /**
     * Creates the palette once, bound to the ToolboxItem. The dismiss listener is rebound on each
     * call so it clears the marker of whichever button v opened it.
     */
    private void initPalettePopup(final View v) {

        if (mPopupViewPalette == null)
            mPopupViewPalette = new PopupViewPalette(mContext, false,
                    mToolboxItem);
        mPopupViewPalette.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                setDownView(v, View.GONE);
            }
        });
        setDownView(v, View.VISIBLE);

    }

    /**
     * States 2001 and 2002 take the item's current colour drawables and the rest use fixed
     * resources. Any other state leaves the icon as it was.
     */
    public void showOpenByState() {
        switch (mToolboxItem.getState()) {
            case 2001:
                groupBottomView.findViewById(R.id.view_type)
                        .setBackgroundDrawable(
                                mToolboxItem.getPenBrushColorImage());
                break;
            case 2002:
                groupBottomView.findViewById(R.id.view_type)
                        .setBackgroundDrawable(
                                mToolboxItem.getPenHighlightColorImage());
                break;
            case 2003:
                groupBottomView.findViewById(R.id.view_type).setBackgroundResource(R.drawable.bb_eraser);
                break;
            case 2004:
                groupBottomView.findViewById(R.id.view_type).setBackgroundResource(R.drawable.bb_note);
                break;
            case 2005:
                groupBottomView.findViewById(R.id.view_type).setBackgroundResource(R.drawable.bb_tape);
                break;
            case 2006:
                groupBottomView.findViewById(R.id.view_type).setBackgroundResource(R.drawable.bb_whiteboard);
                break;
        }
    }

    /**
     * res defaults to the brush icon, so state 2001 and any unknown state both show bb_pen01_dim.
     */
    public void showCloseByState() {
        int res = R.drawable.bb_pen01_dim;
        switch (mToolboxItem.getState()) {
            case 2002:
                res = R.drawable.bb_light01_dim;
                break;
            case 2003:
                res = R.drawable.bb_eraser_dim;
                break;
            case 2004:
                res = R.drawable.bb_note_dim;
                break;
            case 2005:
                res = R.drawable.bb_tape_dim;
                break;
            case 2006:
                res = R.drawable.bb_whiteboard_dim;
                break;
        }
        groupBottomView.findViewById(R.id.view_type).setBackgroundResource(res);
    }

    /**
     * For the brush, highlighter or rubber id it sets that one marker. Any other id, such as
     * group_note, sets all three markers at once.
     */
    public void setDownView(View view, int visiabilty) {
        switch (view.getId()) {
            case R.id.group_brush:
                mToolboxView.findViewById(R.id.view_brush_downbg).setVisibility(
                        visiabilty);
                break;
            case R.id.group_highlighter:
                mToolboxView.findViewById(R.id.view_highlighter_downbg)
                        .setVisibility(visiabilty);
                break;
            case R.id.group_rubber:
                mToolboxView.findViewById(R.id.view_rubber_downbg)
                        .setVisibility(visiabilty);
                break;
            default:
                mToolboxView.findViewById(R.id.view_brush_downbg).setVisibility(
                        visiabilty);
                mToolboxView.findViewById(R.id.view_highlighter_downbg)
                        .setVisibility(visiabilty);
                mToolboxView.findViewById(R.id.view_rubber_downbg).setVisibility(
                        visiabilty);
                break;
        }
    }

    /**
     * Hiding uses INVISIBLE, so the panel keeps its layout space; it also closes popups, clears
     * both bottom-bar markers and stops colour messages. Showing repaints both swatches from the
     * item and registers the Handler.
     */
    public void show() {
        if (mToolboxView.getVisibility() == View.VISIBLE) {
            mToolboxView.setVisibility(View.INVISIBLE);
            popuCancel();
            groupBottomView.findViewById(R.id.view_box_downbg).setVisibility(View.GONE);
            groupBottomView.findViewById(R.id.view_type_downbg).setVisibility(View.GONE);
            MessageManager.getInstance().removeHandlerListenner(mHandler);
        } else {
            mToolboxView.setVisibility(View.VISIBLE);
            mToolboxView.findViewById(R.id.view_brush).setBackgroundDrawable(
                    mToolboxItem.getPenBrushColorImage());
            mToolboxView.findViewById(R.id.view_highlighter)
                    .setBackgroundDrawable(
                            mToolboxItem.getPenHighlightColorImage());
            MessageManager.getInstance().setHandlerListenner(mHandler);
        }
    }

    public void popuCancel() {
        if (mPopupViewRubberBox != null)
            mPopupViewRubberBox.disMiss();
        if (mPopupViewPalette != null)
            mPopupViewPalette.disMiss();
    }


    /**
     * Bound to the Looper of the thread that built the controller. what 5 repaints the brush icons
     * and 6 the highlighter icons, in both the bottom bar and the panel; 15 and other codes do
     * nothing.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // 操作界面代码
            super.handleMessage(msg);
            Object[] object = (Object[]) msg.obj;
            int what = msg.what;
            switch (what) {
                case 15:
                    break;
                case 5:
                    groupBottomView.findViewById(R.id.view_type).setBackgroundDrawable(mToolboxItem.getPenBrushColorImage());
                    mToolboxView.findViewById(R.id.view_brush).setBackgroundDrawable(mToolboxItem.getPenBrushColorImage());
                    break;
                case 6:
                    groupBottomView.findViewById(R.id.view_type).setBackgroundDrawable(
                            mToolboxItem
                                    .getPenHighlightColorImage());
                    mToolboxView.findViewById(R.id.view_highlighter)
                            .setBackgroundDrawable(
                                    mToolboxItem
                                            .getPenHighlightColorImage());
                    break;
            }
        }
    };

    /**
     * Unregisters the Handler without hiding the panel, so no more colour messages reach this
     * controller.
     */
    public void cancle() {
        MessageManager.getInstance().removeHandlerListenner(mHandler);
    }
}
