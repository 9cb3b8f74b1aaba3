/*
 * Records a background change: DataBase's fields plus an int backgroundType.
 */
package com.lorrazo.hkep.filpclassroom.data;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * this class use for save the data about  background image change operation
 */
public class DataChangeBg extends DataBase {
    public int backgroundType;

    public DataChangeBg() {
    }

    public void setBackgroundType(int backgroundType) {
        this.backgroundType = backgroundType;
    }

    /**
     * Serializes through Gson, then drops shapeid and pageid, leaving data, operation, time and
     * backgroundType; returns null if conversion fails.
     */
    public JSONObject getJSONChangeBg() {
        JSONObject obj = null;
        try {
            Gson gson = new Gson();
            obj = new JSONObject(gson.toJson(this));
            obj.remove("shapeid");
            obj.remove("pageid");
        } catch (Exception e) {

        }
        return obj;
    }

}
