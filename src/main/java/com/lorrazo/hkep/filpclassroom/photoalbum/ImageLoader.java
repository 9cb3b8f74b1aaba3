/*
 * Loads local pictures into ImageViews through one process-wide instance. loadImage tags the view
 * with the path and answers from the LRU cache when it can. Otherwise it decodes a down-sampled
 * bitmap on one of two pool threads, caches it and posts it to the main thread. The posted
 * runnable checks the tag again, so a view reused for another path in the meantime is not
 * overwritten. The cache, the pool and the handler are created once, in the private constructor.
 */
package com.lorrazo.hkep.filpclassroom.photoalbum;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地图片异步加载: decodes local pictures as thumbnails sized to their ImageView, off the UI
 * thread, and keeps them in a memory cache. A recycled ImageView shows only the last path asked
 * for (the path is kept in its tag).
 */
public class ImageLoader {

	private static ImageLoader mInstance;

	private LruCache<String, Bitmap> mLruCache;
	private ExecutorService mThreadPool;
	private Handler mUIHandler;

	public static ImageLoader getInstance() {
		if (mInstance == null) {
			synchronized (ImageLoader.class) {
				if (mInstance == null) {
					mInstance = new ImageLoader();
				}
			}
		}
		return mInstance;
	}

	private ImageLoader() {
		// 1/8 of the heap for thumbnails
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counts each bitmap in bytes, so eviction follows the byte limit set above rather
				// than the number of entries.
				return value.getRowBytes() * value.getHeight();
			}
		};
		// Two workers bound how many decodes run at once; further requests wait in the pool's
		// queue.
		mThreadPool = Executors.newFixedThreadPool(2);
		mUIHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Shows the picture at localPath in imageView, from the cache or after decoding it.
	 */
	public void loadImage(final String localPath, final ImageView imageView) {
		// The tag is set before any return, so a decode still pending for an earlier path finds a
		// mismatch and drops its result.
		imageView.setTag(localPath);
		if (localPath == null) {
			imageView.setImageBitmap(null);
			return;
		}
		Bitmap bm = mLruCache.get(localPath);
		if (bm != null) {
			imageView.setImageBitmap(bm);
			return;
		}
		// Clears the recycled view's old picture while the decode runs.
		imageView.setImageBitmap(null);
		// Measured before the task is queued, so the worker thread never reads the view; an unlaid
		// view gets a square, e.g. 270x270 on a 1080 px wide screen.
		final int[] size = getImageViewSize(imageView);
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decodeSampledBitmap(localPath, size[0], size[1]);
				// A failed decode leaves the view blank and caches nothing, so a later call tries
				// again.
				if (bitmap == null) {
					return;
				}
				mLruCache.put(localPath, bitmap);
				mUIHandler.post(new Runnable() {
					@Override
					public void run() {
						if (localPath.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/** The view's size, or a quarter of the screen width when it is not laid out yet. */
	private int[] getImageViewSize(ImageView imageView) {
		DisplayMetrics dm = imageView.getContext().getResources().getDisplayMetrics();
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		if (width <= 0) {
			width = dm.widthPixels / 4;
		}
		if (height <= 0) {
			height = width;
		}
		return new int[] { width, height };
	}

	private Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only outWidth and outHeight, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int inSampleSize = 1;
			if (options.outWidth > reqWidth || options.outHeight > reqHeight) {
				int widthRatio = Math.round(options.outWidth * 1.0f / reqWidth);
				int heightRatio = Math.round(options.outHeight * 1.0f / reqHeight);
				// For a 4000x3000 picture into 270x270 the ratios are round(14.8)=15 and
				// round(11.1)=11, and the smaller, 11, is used, so neither side drops below the
				// request.
				inSampleSize = Math.max(1, Math.min(widthRatio, heightRatio));
			}
			options.inSampleSize = inSampleSize;
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
}
