/*
 * Extracts a zip archive into a temporary directory and then puts that directory in place of the
 * destination. startUnzip builds the temp path from descDir and streams each entry into it after
 * checkInsideDir confirms the resolved path stays under the temp directory. Only then does it
 * clear descDir through CacheHandler and rename the temp directory onto it. Any exception inside
 * the try is printed and gives a false result.
 */
package com.model;

import com.lorrarix.CacheHandler;
import com.zip.tool.ZipEntry;
import com.zip.tool.ZipInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ZipHandler {

   /**
    * Description: 解压到临时目录，再替换指定目录
    * @param zipPath
    * @param descDir
    * @throws Exception 
    */
   public static boolean startUnzip(String zipPath,String descDir) throws Exception {
	   
	   boolean isFinished = false;
	   
	   // The temp path is the text before the last "/" plus "temp/": descDir "/books/b1/" gives
	   // "/books/b1temp/". A descDir without "/" makes lastIndex -1, so substring throws before
	   // the try and the exception reaches the caller.
	   int lastIndex = descDir.lastIndexOf("/");
	    String dirPath = descDir.substring(0, lastIndex) + "temp"+"/";
		File tempFile = new File(dirPath);
		if (!tempFile.exists()) {
			tempFile.mkdirs();
		}
	   
	   try {
		    // 先指定压缩档的位置和档名，建立FileInputStream对象
		    FileInputStream fins = new FileInputStream(zipPath);
		    // 将fins传入ZipInputStream中
		    ZipInputStream zins = new ZipInputStream(new BufferedInputStream(fins));
		    com.zip.tool.ZipEntry ze = null;
		    int i=0;
		    while ((ze = zins.getNextEntry()) != null) {
            	byte[] buffer = new byte[4096];
            	String zipEntryName = ze.getName();
            	if(ze.isDirectory()) { 
            		// Drops the trailing "/" of a directory entry name, so "img/" becomes "img".
            		String name = zipEntryName.substring(0, zipEntryName.length() - 1);
            		File folder = new File(dirPath + File.separator + name); 
            		checkInsideDir(dirPath, folder);
            		if(!folder.exists()){ 
            			folder.mkdirs(); 
            		}
            		if(i==0){
            			folder.toString();
            		}
            		i++;
            	}else{
        		    File file = new File(dirPath + zipEntryName);
        		    // The check runs before any parent folder or file is created, so a rejected
        		    // entry writes nothing, and its IOException is caught below as a false result.
        		    checkInsideDir(dirPath, file);
        			File paf = new File(file.getParent());
        			if (!paf.exists()) {
        				paf.mkdirs();
        			}
        			FileOutputStream fos = new FileOutputStream(file);
        			BufferedOutputStream bos = new BufferedOutputStream(fos, 4096);
        			int size = 0;
        			while ((size = zins.read(buffer, 0, 4096)) != -1) {
        				bos.write(buffer, 0, size);
        			}
        			bos.flush();
        			bos.close();	
			    }
		    }
		    zins.close();
		    
		    
		    //删除原压缩包下的所有文件
		    CacheHandler.getInstance().deleteFileInDir(descDir);
		    //重命名临时目录
		    tempFile.renameTo(new File(descDir));

		    isFinished = true;
		   } catch (Exception e) {
		    e.printStackTrace();
		   }
	   return isFinished;
   }

   /**
    * Canonical paths resolve "..", so an entry "../x" under base "/t" becomes "/x" and throws.
    * Requiring the separator after the base keeps "/tother" from passing as inside "/t".
    */
   private static void checkInsideDir(String baseDir, File file) throws IOException {
	   String base = new File(baseDir).getCanonicalPath();
	   String target = file.getCanonicalPath();
	   String prefix = base.endsWith(File.separator) ? base : base + File.separator;
	   if (!target.equals(base) && !target.startsWith(prefix)) {
		   throw new IOException("Zip entry outside target directory: " + file.getPath());
	   }
   }

}
