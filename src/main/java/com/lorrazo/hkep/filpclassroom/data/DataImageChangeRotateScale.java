/*
 * Operation payload carrying a float rotation and a double scale, each zero until its setter is
 * called.
 */
package com.lorrazo.hkep.filpclassroom.data;

/**
 * 图片旋转尺寸变换
 */
public class DataImageChangeRotateScale extends Data {
    public float rotation;
    public double scale;

    public DataImageChangeRotateScale() {
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

}
