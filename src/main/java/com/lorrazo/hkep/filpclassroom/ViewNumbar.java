/*
 * Shows a total heading, an optional description line and a count inside a FrameLayout. Both
 * constructors inflate one layout and add it as the only child. setTotalDesc picks the heading and
 * description strings by a type code, and setListNum writes the count; each looks its TextView up
 * by id on every call.
 */
package com.lorrazo.hkep.filpclassroom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorrazo.hkep.R;

/**
 * Total number view
 */
public class ViewNumbar extends FrameLayout {

    View mGroupView;

    public ViewNumbar(Context context) {
        super(context);

        initViews(context);
    }

    public ViewNumbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    /**
     * The layout is inflated with no parent, so its root layout attributes are dropped; the
     * MATCH_PARENT params with CENTER gravity passed to addView are what size it.
     */
    private void initViews(Context context) {
        //creat the view group
        mGroupView = ViewGroup.inflate(context, R.layout.view_group_flipclassroom_numbar, null);

        addView(mGroupView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }


    /**
     * Types 0 and 3 change only the heading and leave the description as it was, types 1 and 2 set
     * both, and any other value changes nothing.
     */
    public void setTotalDesc(int type) {
        if (mGroupView == null)
            return;

        switch (type) {
            case 0:
                TextView totals = (TextView) mGroupView.findViewById(R.id.textview_totals);
                totals.setText(R.string.flipcr_totals);
                break;
            case 1:
                TextView totals1 = (TextView) mGroupView.findViewById(R.id.textview_totals);
                totals1.setText(R.string.flipcr_totals2);
                TextView totals_desc = (TextView) mGroupView.findViewById(R.id.textview_totals_desc);
                totals_desc.setText(R.string.flipcr_totals_desc);
                break;
            case 2:
                TextView totals2 = (TextView) mGroupView.findViewById(R.id.textview_totals);
                totals2.setText(R.string.flipcr_totals3);
                TextView totals_desc2 = (TextView) mGroupView.findViewById(R.id.textview_totals_desc);
                totals_desc2.setText(R.string.flipcr_totals_desc2);
                break;
            case 3:
                TextView totals3 = (TextView) mGroupView.findViewById(R.id.textview_totals);
                totals3.setText(R.string.flipcr_totals4);
                break;
            default:
                break;
        }
    }

    /**
     * The count is shown as plain decimal text, so 12 becomes "12" and a negative number keeps its
     * minus sign.
     */
    public void setListNum(int num) {
        if (mGroupView != null) {
            TextView totals = (TextView) mGroupView.findViewById(R.id.textview_totals_sum);
            totals.setText(num + "");
        }
    }
}
