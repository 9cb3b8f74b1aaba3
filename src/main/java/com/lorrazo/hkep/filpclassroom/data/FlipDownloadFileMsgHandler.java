/*
 * Keeps a String-to-String map on disk with Java object serialization, in a file named flipfileMsg
 * under the video cache directory. Callers read the map with getFileMsgMap, change it, and write
 * the whole map back with saveFileMsgMap; the shared instance comes from getInstance.
 */
package com.lorrazo.hkep.filpclassroom.data;

import android.content.Context;

import com.lorrarix.CacheHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class FlipDownloadFileMsgHandler {

    static FlipDownloadFileMsgHandler mFlipDownloadFileMsgHandler;

    public static FlipDownloadFileMsgHandler getInstance(){
        if(mFlipDownloadFileMsgHandler==null){
            mFlipDownloadFileMsgHandler = new FlipDownloadFileMsgHandler();
        }
        return mFlipDownloadFileMsgHandler;
    }

    /**
     * Creates the file empty when it does not exist, so reads always find a file; a failed create
     * is only printed.
     */
    public File getDownLoadInfoFile(Context context){
        File file = new File(CacheHandler.getInstance().getVideoDirs(context),"flipfileMsg");
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Opening the output stream truncates the file, so each save replaces every entry; errors are
     * swallowed and leave no sign.
     */
    public void  saveFileMsgMap(Context context,HashMap<String,String> map){
         File file = getDownLoadInfoFile(context);
         try{

            FileOutputStream fileout = new FileOutputStream(file);

            ObjectOutputStream objectoutput = new ObjectOutputStream(fileout);

            objectoutput.writeObject(map);

            fileout.flush();

            fileout.close();

            objectoutput.close();

        }catch(Exception e){

        }
    }

    /**
     * An empty, missing or unreadable file makes the read throw, which ends in a new empty map, so
     * callers never get null.
     */
    public HashMap<String,String> getFileMsgMap(Context context){
        HashMap<String,String> map = null;
        File file = getDownLoadInfoFile(context);
        try{

            FileInputStream fileinput = new FileInputStream(file);

            ObjectInputStream objectinput = new ObjectInputStream(fileinput);

            map = (HashMap<String,String>)objectinput.readObject();

            fileinput.close();

            objectinput.close();

        }catch(Exception e){

        }

        if(map==null)
            map = new HashMap<String,String>();
        return map;
    }



}
