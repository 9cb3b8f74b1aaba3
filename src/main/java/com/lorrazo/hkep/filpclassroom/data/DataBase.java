package com.lorrazo.hkep.filpclassroom.data;

import com.google.gson.Gson;
import com.util.Utils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One recorded operation: which shape and page, what was done, when, and its payload. Gson names
 * the JSON keys after these public fields.
 */
public class DataBase implements Serializable {
    public int shapeid;
    public int pageid;
    public Data data;
    public int operation;
    public double time;

    public DataBase() {
    }

    public void setData(Data data) {
        this.data = data;
    }

    public void setShapeId(int shapeid) {
        this.shapeid = shapeid;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setPageId(int paegid) {
        this.pageid = paegid;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * convertion data to json by giving json key to remove
     * @param jsonKey key removed from the json
     */
    public JSONObject getJSON(String jsonKey) {
        // Returns null if the Gson output cannot be parsed. A null or empty key removes nothing.
        JSONObject obj = null;
        try {
            Gson gson = new Gson();
            obj = new JSONObject(gson.toJson(this));
            if (!Utils.isTextEmpty(jsonKey)) {
                obj.remove(jsonKey);
            }
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * convertion data to json by giving json keys to remove
     * @param jsonKeys keys removed from the json
     */
    public JSONObject getJSONs(Object... jsonKeys) {
        // Empty keys are skipped. A non-String key throws inside the loop, so the keys before it
        // are removed and the rest are kept.
        JSONObject obj = null;
        try {
            Gson gson = new Gson();
            obj = new JSONObject(gson.toJson(this));
            for (Object jsonKey : jsonKeys) {
                if (!Utils.isTextEmpty((String) jsonKey)) {
                    obj.remove((String) jsonKey);
                }
            }


        } catch (Exception e) {

        }
        return obj;
    }
}
