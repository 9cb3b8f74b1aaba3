package com.lorrazo.hkep.filpclassroom.data;

/**
 * set bg from pdf or album
 *
 */
public class DataImagePdfbg extends Data{
    /**
     * Path of the background image source. It stays null until setPath is called.
     */
    public String path;

    public void setPath(String path){
        this.path = path;
    }

}
