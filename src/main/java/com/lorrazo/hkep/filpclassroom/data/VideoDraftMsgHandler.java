/*
 * Caches the draft user message text and stores all drafts on disk as a map of string maps,
 * serialized to a file named draftMsg under the video draft directory. getUserMsg loads the text
 * from DataLoader and keeps it until resetUserMsg clears it. The draft map is read whole and
 * written back whole.
 */
package com.lorrazo.hkep.filpclassroom.data;

import android.content.Context;

import com.lorrarix.CacheHandler;
import com.model.DataLoader;
import com.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class VideoDraftMsgHandler {

    static VideoDraftMsgHandler mVideoDraftMsgHandler;


    private String mUserMsg;

    public VideoDraftMsgHandler() {

    }

    public static VideoDraftMsgHandler getInstance() {
        if (mVideoDraftMsgHandler == null) {
            mVideoDraftMsgHandler = new VideoDraftMsgHandler();
        }
        return mVideoDraftMsgHandler;
    }

    /**
     * Reloads whenever the cached value is empty by Utils.isTextEmpty, so an empty result from
     * DataLoader is fetched again on the next call.
     */
    public String getUserMsg() {
        if (Utils.isTextEmpty(mUserMsg)) {
            mUserMsg = DataLoader.getInstance().getFlipDraftUserMsg();
        }
        return mUserMsg;
    }

    public void resetUserMsg() {
        mUserMsg = null;
    }


    /**
     * Creates the file empty when missing; a failed create is only printed.
     */
    public File getVideoDraftMsgFile(Context context) {
        File file = new File(CacheHandler.getInstance().getVideoDraftDirs(context),"draftMsg");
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
     * Any read failure, including on the empty file made by getVideoDraftMsgFile, yields a new
     * empty map instead of null.
     */
    public HashMap<String,HashMap<String,String>> getVideoDraftMsgMap(Context context){
        HashMap<String,HashMap<String,String>> map = null;
        File file = getVideoDraftMsgFile(context);
        try{

            FileInputStream fileinput = new FileInputStream(file);

            ObjectInputStream objectinput = new ObjectInputStream(fileinput);

            map = (HashMap<String,HashMap<String,String>>)objectinput.readObject();

            fileinput.close();

            objectinput.close();

        }catch(Exception e){

        }

        if(map==null)
            map = new HashMap<String,HashMap<String,String>>();
        return map;
    }

    /**
     * Truncates and rewrites the file, so the map passed in must hold every user's drafts;
     * failures are swallowed.
     */
    public void saveAllUserDraftMap(Context context,HashMap<String,HashMap<String,String>> map){
        File file = getVideoDraftMsgFile(context);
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

}
