package com.lorrazo.hkep.filpclassroom.data;

import java.util.ArrayList;

/**
 * Payload for one stroke. The colour setter is spelled setStokeColor.
 */
public class DataPainter extends Data {
    public int strokeColor; // color in painter
    public int lineWidth; // line width in painter
    public boolean isEraser; //is paint eraser in painter
    public int lineType;
    /**
     * Points in drawing order. The setter stores the caller's list itself, so the caller's later
     * edits show here.
     */
    public ArrayList<Points> points; // points in painter
    public void setStokeColor(int color){
        this.strokeColor = color;
    }

    public void setLineWidth(int width){
        this.lineWidth = width;
    }

    public void setIsEraser(boolean isEraser){
        this.isEraser = isEraser;
    }
    public void setLineType(int lineType){
        this.lineType = lineType;
    }
    public void setPoints(ArrayList<Points> points) {
        this.points = points;
    }
}
