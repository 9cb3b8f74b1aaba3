package com.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Thumbnail {
	/**
	 * 
	 * @return returns a bitmap given a path, downsampled toward the given width and height so that
	 * the memory footprint is smaller when the Bitmap is finally created at the end.
	 */
	public static Bitmap getBitmap(String path, int width, int height){
		int sampleSize = 1;
		/*
		 * BitmapFactory.Options is used to tweak the resolution of the image to show
		 */
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		// The bounds-only pass fills outWidth and outHeight without allocating pixels, so the
		// sample size is chosen before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = computeSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;


		Bitmap image = BitmapFactory.decodeFile(path, options);
		return image;
	}
	

	static int computeSampleSize(BitmapFactory.Options options, int target_width, int target_height) {
		final int image_width = options.outWidth;
		final int image_height = options.outHeight;
		float candidate_w = (float) image_width / (float) target_width;
		float candidate_h = (float) image_height / (float) target_height;

		// The larger ratio sets the scale. For example, a 4000x3000 image with a 1000x1000 target
		// gives 4.0 and 3.0, so the result is 4.
		float candidate = Math.max(candidate_w, candidate_h);

		// Images under about half the target in both sides round to 0, and the sample size must be
		// at least 1.
		if (Math.round(candidate) == 0) {
			return 1;
		}

		// Steps down by one when dividing by the candidate would shrink that side below its
		// target.
		if (candidate > 1) {
			if ((image_width > target_width) && (image_width / candidate) < target_width) {
				candidate -= 1.0;
			}

			if ((image_height > target_height)
					&& (image_height / candidate) < target_height) {
				candidate -= 1.0;
			}
		}
		System.out.println("candidate"+candidate_w+"  "+candidate_h+"  "+Math.round(candidate));

		return Math.round(candidate);
	}
}
