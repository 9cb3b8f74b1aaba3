/*
 * Serializable note record holding a name, text content and separate icon and content positions.
 * All fields are public, with getters only for name and content.
 */
package com.galmevia.view.data;

import java.io.Serializable;

public class NoteViewItem implements Serializable {
	public float iconX,iconY;
	public float contentX,contentY;
	public String name = null;
	public String content = null;

	public void setIconX(float iconX) {
		this.iconX = iconX;
	}
	public void setIconY(float iconY) {
		this.iconY = iconY;
	}
	public void setContentX(float contentX) {
		this.contentX = contentX;
	}
	public void setContentY(float contentY) {
		this.contentY = contentY;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setContentString(String contentString) {
		this.content = contentString;
	}

	public String getContentString() {
		return content;
	}
}
