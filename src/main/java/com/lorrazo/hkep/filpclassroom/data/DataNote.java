/*
 * Operation payload for a text note: a double position, float width and height, a font size
 * defaulting to 20, and the text.
 */
package com.lorrazo.hkep.filpclassroom.data;

public class DataNote extends Data {
    public float textSize = 20;
    public float textHeight;
    public float textWidth;
    public double textX;
    public double textY;
    public String textContent;

    /**
     * setX, setY, setW and setH write textX, textY, textWidth and textHeight.
     */
    public void setX(double x) {
        this.textX = x;
    }

    public void setY(double y) {
        this.textY = y;
    }

    public void setW(float w) {
        this.textWidth = w;
    }

    public void setH(float h) {
        this.textHeight = h;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setContent(String content) {
        this.textContent = content;
    }
}
