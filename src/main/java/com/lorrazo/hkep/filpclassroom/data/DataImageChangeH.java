/*
 * Operation payload carrying one boolean, isFitHeight, which starts false.
 */
package com.lorrazo.hkep.filpclassroom.data;

/**
 * 图片拉伸H
 *
 */
public class DataImageChangeH extends Data {
    public boolean isFitHeight;

    public void setIsFitHeight(boolean isFitHeight) {
        this.isFitHeight = isFitHeight;
    }
}
