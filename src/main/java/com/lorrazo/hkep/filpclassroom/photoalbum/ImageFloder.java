/*
 * Describes one picture folder by its path, first picture and picture count, each set on its own.
 * The display name has no setter: setDir derives it from the path each time it runs.
 */
package com.lorrazo.hkep.filpclassroom.photoalbum;

/**
 * 相册文件夹: one folder of local pictures for the album tab.
 */
public class ImageFloder {
	/** 文件夹路径 */
	private String dir;
	/** 第一张图片的路径 */
	private String firstImagePath;
	/** 文件夹名称, with its leading "/" (the list strips it) */
	private String name;
	/** 图片数量 */
	private int count;

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
		// Keeps everything from the last '/' on, so "/sdcard/DCIM/Camera" gives "/Camera"; dir
		// must be non-null and contain a '/'.
		this.name = dir.substring(dir.lastIndexOf("/"));
	}

	public String getFirstImagePath() {
		return firstImagePath;
	}

	public void setFirstImagePath(String firstImagePath) {
		this.firstImagePath = firstImagePath;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
