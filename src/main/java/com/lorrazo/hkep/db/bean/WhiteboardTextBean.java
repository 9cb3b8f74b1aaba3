/*
 * ORMLite entity for the whiteboardtext table, describing one text box on a whiteboard by
 * position, size, font size and content, alongside the columns inherited from FloatToolBaseBean.
 * All float and string columns go through the getters and setters, and toString joins every field
 * into one debug line.
 */
package com.lorrazo.hkep.db.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "whiteboardtext")
public class WhiteboardTextBean extends FloatToolBaseBean {
    /**
     * Coordinates are stored as floats with no range check, so whatever coordinate space the
     * caller uses is kept as is.
     */
    public static final String COLUMNNAME_TEXTX = "textX";
    @DatabaseField(columnName = WhiteboardTextBean.COLUMNNAME_TEXTX, useGetSet = true, dataType = DataType.FLOAT)
    public float textX;
    public static final String COLUMNNAME_TEXTY = "textY";
    @DatabaseField(columnName = WhiteboardTextBean.COLUMNNAME_TEXTY, useGetSet = true, dataType = DataType.FLOAT)
    public float textY;
    public static final String COLUMNNAME_TEXTWIDTH = "textWidth";
    @DatabaseField(columnName = WhiteboardTextBean.COLUMNNAME_TEXTWIDTH, useGetSet = true, dataType = DataType.FLOAT)
    public float textWidth;
    public static final String COLUMNNAME_TEXTHEIGHT = "textHeight";
    @DatabaseField(columnName = WhiteboardTextBean.COLUMNNAME_TEXTHEIGHT, useGetSet = true, dataType = DataType.FLOAT)
    public float textHeight;
    public static final String COLUMNNAME_FONTSIZE = "fontsize";
    /**
     * Unlike the WhiteboardBean fields, this 20.0F initializer has no matching defaultValue, so 20
     * applies to objects built in Java but is not part of the column definition.
     */
    @DatabaseField(columnName = WhiteboardTextBean.COLUMNNAME_FONTSIZE, useGetSet = true, dataType = DataType.FLOAT)
    public float fontsize = 20.0F;
    public static final String COLUMNNAME_TEXTCONTENT = "textContent";
    /**
     * May be null. toString then prints the word null in its place.
     */
    @DatabaseField(columnName = WhiteboardTextBean.COLUMNNAME_TEXTCONTENT, useGetSet = true, dataType = DataType.STRING)
    public String textContent;

    public float getTextX() {
        return textX;
    }

    public void setTextX(float textX) {
        this.textX = textX;
    }

    public float getTextY() {
        return textY;
    }

    public void setTextY(float textY) {
        this.textY = textY;
    }

    public float getTextWidth() {
        return textWidth;
    }

    public void setTextWidth(float textWidth) {
        this.textWidth = textWidth;
    }

    public float getTextHeight() {
        return textHeight;
    }

    public void setTextHeight(float textHeight) {
        this.textHeight = textHeight;
    }

    public float getFontsize() {
        return fontsize;
    }

    public void setFontsize(float fontsize) {
        this.fontsize = fontsize;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    @Override
    public String toString() {
        // Example: textX 10, textY 20, other fields at their initial values and no content gives
        // textX::10.0---textY::20.0---textWidth::0.0---textHeight::0.0---fontsize::20.0---textContent::null---.
        return "textX::" + textX + "---textY::" + textY + "---textWidth::" + textWidth + "---textHeight::" + textHeight + "---fontsize::" + fontsize + "---textContent::" + textContent + "---";
    }
}
