/*
 * Holds one stroke point in three public mutable fields, all set by the constructor; it implements
 * Serializable, so points can also go through Java object serialization.
 */
package com.lorrazo.hkep.filpclassroom.data;

import java.io.Serializable;

/**
 * One point of a stroke, serialized by Gson as {x, y, t}: x and y in dp divided by the iOS
 * scale, t in ms since pen-down (0 while recording is paused).
 */
public class Points implements Serializable {
    public float x;
    public float y;
    public int t;

    public Points(float x, float y, int t) {
        this.x = x;
        this.y = y;
        this.t = t;
    }
}
