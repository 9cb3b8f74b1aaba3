/*
 * Groups UrlIconView buttons under one tag and switches their hint display together.
 * setShowHintsBtByState selects buttons by the "type" entry in their message map. It either
 * changes only their look, or also stores the shown state in mIsShow. beingUse turns every button
 * on, and notUse calls the no-argument onSwitch and showHint on each.
 */
package com.galmevia.view;

import android.content.Context;

import com.lorrazo.hkep.PDFView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PHGroup {
    private String TAG = "PHView";
    private boolean ISLOG = true;
    public final static String DELIMITER_COMMA = ",";
    public String grouptag;
    public List grouptags;
    private PDFView mPDFView;
    private Context mContext;
    public ArrayList<UrlIconView> showHintsBts = new ArrayList<>();

    public PHGroup(Context context, String grouptag) {
        mContext = context;
        this.grouptag = grouptag;
        // grouptags is set only when the tag has a comma, so "a,b" gives [a, b]; a tag without a
        // comma leaves it null.
        if (grouptag.contains(DELIMITER_COMMA))
            grouptags = (Arrays.asList(grouptag.split(DELIMITER_COMMA)));
    }

    public void addShowHintsBt(UrlIconView bt) {
        // The contains check keeps each button in the list once.
        if (!showHintsBts.contains(bt)) showHintsBts.add(bt);
    }

    public void setShowHintsBtEffect(UrlIconView bt, boolean isShow) {
        bt.onSwitch(isShow);
        bt.showHint(isShow);
    }

    public void setShowHintsBtEffectAndState(UrlIconView bt, boolean isShow) {
        bt.mIsShow = isShow;
        bt.onSwitch(isShow);
        bt.showHint(isShow);
    }

    public void setShowHintsBtByState(String type, boolean isShow, boolean isState) {
        for (UrlIconView bt : showHintsBts) {
            // Each button's map must have a "type" entry, or the equals call throws
            // NullPointerException.
            if (bt.mMsgMap.get("type").equals(type)) {
                if (isState) setShowHintsBtEffectAndState(bt, isShow);
                else setShowHintsBtEffect(bt, isShow);
            }
        }
    }

    public void beingUse() {
        for (UrlIconView bt : showHintsBts) {
            bt.onSwitch(true);
            bt.showHint(true);
        }
    }

    public void notUse() {
        for (UrlIconView bt : showHintsBts) {
            bt.onSwitch();
            bt.showHint();
        }
    }

}
