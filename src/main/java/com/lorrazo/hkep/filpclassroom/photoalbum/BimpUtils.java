/*
 * Bitmap helpers. zoomImg rescales a bitmap to an exact size. saveCroppedImage decodes an image
 * file, shrinks it to 80 percent per side when either side is 2000 px or more, and writes it as a
 * quality-100 JPEG to another path. It returns false when decoding or writing fails.
 */
package com.lorrazo.hkep.filpclassroom.photoalbum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class BimpUtils {

	/** 图片缩放 */
	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		// 获得图片的宽高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				true);
		return newbm;
	}

	/** 内部保存的图片 输入相对路径 保存 复制一份 */
	public static boolean saveCroppedImage(Context mContext, String imagePath,
			String saveImagePath) {

		Bitmap mBitmap = null;
		try {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A 100 KB scratch buffer for the decoder.
				options.inTempStorage = new byte[100 * 1024];
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inPurgeable = true;
				options.inInputShareable = true;
				FileInputStream fs = null;
				File file = new File(imagePath);
				fs = new FileInputStream(file);
				if (fs != null) {
					mBitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(),
							null, options);
				}
				if (fs != null) {
					try {
						fs.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				// Decode failures leave mBitmap null, so the method returns false at the check
				// below. OutOfMemoryError is caught by the outer try.
				if (mBitmap != null) {
					mBitmap.recycle();
					mBitmap = null;
				}
				System.gc();
			}
		} catch (OutOfMemoryError e) {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
		}
		if (mBitmap == null) {
			return false;
		}
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		float sw = 0.8f;
		Bitmap bit;
		// A 2500x1500 image fails this test because its width is not under 2000, so it becomes
		// 2000x1200. Smaller images keep their size but are still re-encoded as JPEG.
		if (w < 2000 && h < 2000) {
			bit = mBitmap;
		} else {
			bit = BimpUtils.zoomImg(mBitmap, (int) (w * sw),
					(int) (h * sw));
		}
		File f = new File(saveImagePath);
		try {
			try {
				// createNewFile returns false if the file exists, and FileOutputStream then
				// overwrites it.
				f.createNewFile();
				FileOutputStream fOut = new FileOutputStream(f);
				bit.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.flush();
				fOut.close();
				if (mBitmap != null) {
					mBitmap.recycle();
					mBitmap = null;
				}
				if (bit != null) {
					bit.recycle();
					bit = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (mBitmap != null) {
					mBitmap.recycle();
					mBitmap = null;
				}
				if (bit != null) {
					bit.recycle();
					bit = null;
				}
				return false;
			}
		} finally {
			// On both the success and failure paths these references are already null, so this
			// recycles only when an unchecked error escapes the inner block.
			if (mBitmap != null) {
				mBitmap.recycle();
			}
			if (bit != null) {
				bit.recycle();
			}
		}
		return true;
	}
}
