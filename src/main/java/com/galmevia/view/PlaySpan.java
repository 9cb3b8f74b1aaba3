/*
 * Groups views that share an audio path, role id and group tag read from a map, and tints or
 * clears their backgrounds together. Each added view starts transparent. hightLight sets every
 * view in the list to the low-alpha red colour, or back to transparent, and records the state. A
 * click passes this span to the activity's karaoke handler.
 */
package com.galmevia.view;

import android.graphics.Color;
import android.view.View;

import com.lorrazo.hkep.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaySpan {

    public String TAG = "PlaySpan";

    public HashMap<String, Object> map;
    public String playPath =  "";
    public String roleId;
    public String grouptag  = "";
    public int highLightColor = Color.argb(0x1a, 255, 0, 0);
    public boolean isHighLight = false;
    public ArrayList<View> spans;

    public PluginView pluginView;

    public PlaySpan(HashMap<String, Object> map, View view, PluginView pluginView) {
        spans = new ArrayList<View>();
        this.map = map;
        this.pluginView = pluginView;
        playPath = (String) map.get("audio");
        roleId = (String) map.get("roleId");
        grouptag = (String) map.get("grouptag");
        addHightLightView(view);

    }

    public void addHightLightView(View view) {

        initHightLight(view);
        spans.add(view);
    }

    public void initHightLight(View view) {
        view.setBackgroundColor(0);
    }

    public void hightLight(boolean isHightLight) {

        for (View view : spans) {
            if (isHightLight) {
                view.setBackgroundColor(highLightColor);
            }else {
                view.setBackgroundColor(0);
            }
        }
        this.isHighLight = isHightLight;
    }


    /**
     * The plugin view's context is cast to MainActivity, so a context of any other type throws
     * here.
     */
    public void onClick() {
        ((MainActivity)pluginView.mContext).mKaraokePageWordHandler.initTask(this);

    }
}
