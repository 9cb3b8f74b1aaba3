/*
 * Operation payload carrying one boolean, isFitWidth, which starts false.
 */
package com.lorrazo.hkep.filpclassroom.data;

/**
 * 图片拉伸W
 *
 */
public class DataImageChangeW extends Data{
    public boolean isFitWidth;

    public void setIsFitWidth(boolean isFitWidth){
        this.isFitWidth = isFitWidth;
    }
}
