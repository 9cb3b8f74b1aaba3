/*
 * Stores one string in a file named ebookList under the last user directory, using Java object
 * serialization, through a shared instance created on first use. Saving deletes and recreates the
 * file before writing. Reading returns null when the file is empty or cannot be deserialized.
 */
package com.lorrarix;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BookListMsgHandler {

	static BookListMsgHandler mBookListMsgHandler;
	
	public static BookListMsgHandler getInstance(){
		if(mBookListMsgHandler==null)mBookListMsgHandler= new BookListMsgHandler();
		return mBookListMsgHandler;
	}
	/**
	 * Creates the file empty if it is missing; a creation failure is only printed, and the File is
	 * still returned.
	 */
	public File getEBookListFile(Context mContext){
		File file = new File(CacheHandler.getInstance().getLastUserDirs(mContext),"ebookList");
		if(!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
	public void saveEBookList(Context mContext,String hhhp1014_JsonDT){
		File file = getEBookListFile(mContext);
		// The file usually exists after the call above, so it is normally deleted and recreated
		// empty before being overwritten.
		if(file.exists()){
			file.delete();
			file = getEBookListFile(mContext);
		}
		try {
			FileOutputStream fileOut = new FileOutputStream(file);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(hhhp1014_JsonDT);
			fileOut.flush();
			fileOut.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public String getEBookList(Context mContext){
		File f =getEBookListFile(mContext);
		String hhhp1014_JsonDT=null;
		try {
			FileInputStream fileIn = new FileInputStream(f);
			ObjectInputStream in = new ObjectInputStream(fileIn);
			// A freshly created empty file makes the stream constructor throw, so the caught
			// exception leaves the result null.
			hhhp1014_JsonDT = (String) in.readObject();
			fileIn.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hhhp1014_JsonDT;
	}
}
