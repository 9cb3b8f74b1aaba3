package com.model.data;

import java.io.Serializable;

/**
 * The default text size is 15, while FlipClassroomNoteItem starts at 20.
 */
public class WhiteBoardTextItem implements Serializable {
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
	public float textSize = 15;
}
