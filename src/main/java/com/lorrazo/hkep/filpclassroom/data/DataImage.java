/*
 * Plain payload whose public fields are set one by one through setters and then serialized. No
 * field has a default, so an unset number is 0 and an unset path is null.
 */
package com.lorrazo.hkep.filpclassroom.data;

/**
 * Payload of an image add (op 3) or change (op 4). Positions and sizes are in dp, rotation in
 * radians, path is the image's base name in the video folder. The fit and lock flags are
 * primitives so that they are always serialized (StickerView.changeSticker needs both fit keys).
 */
public class DataImage extends Data {
    /**
     * x, y and centerX, centerY are stored independently, and no setter derives one pair from the
     * other, so a sender must set both.
     */
    public float x;
    public float y;
    public float centerX;
    public float centerY;
    public int w;
    public int h;
    public float rotation;
    /**
     * The scale factor is the only double, while every other geometry field is a float or an int.
     */
    public double scale;
    public String path;
    public boolean isFitWidth;
    public boolean isFitHeight;
    public boolean isLock;

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public void setW(int w) {
        this.w = w;
    }

    public void setH(int h) {
        this.h = h;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setIsFitWidth(boolean isFitWidth) {
        this.isFitWidth = isFitWidth;
    }

    public void setIsFitHeight(boolean isFitHeight) {
        this.isFitHeight = isFitHeight;
    }

    public void setIsLock(boolean isLock) {
        this.isLock = isLock;
    }
}
