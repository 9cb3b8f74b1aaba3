package com.model.data;

/**
 * 筆記資訊
 * 
 */
public class FlipClassroomNoteItem {

    /**
     * 文字X, Y座標
     */
    public float textX, textY;

    /**
     * 文字內容
     */
    public String textContent;

    /**
     * 文字寬, 高
     */
    public float textWidth, textHeight;

    /**
     * 文字字型設定
     */
    public float textSize = 20;

}
