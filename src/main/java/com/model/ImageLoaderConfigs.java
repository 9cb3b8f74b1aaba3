/*
 * Configures the Universal Image Loader singleton and builds the shared DisplayImageOptions
 * presets used by image views. initImageLoader must run once before any image loads. It sets
 * thread use, an on-disk cache in the CacheHandler image directory and an AuthImageDownloader. It
 * then calls initDisplayImageOptions to fill the static presets, which stay null until that method
 * assigns them.
 */
package com.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.lorrarix.CacheHandler;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.lorrazo.hkep.R;

import java.io.File;

public class ImageLoaderConfigs {

    public static DisplayImageOptions displayImageOptions;
    public static DisplayImageOptions displayImageOptionsBg; // 默认图片
    public static DisplayImageOptions displayImageOptionsFlipVideoList;
    public static DisplayImageOptions displayImageOptionsUserBg; // 用户默认图片
    public static DisplayImageOptions displayImageOptionsRoundcorner; // 图片为带有圆角的Bitmao
    public static DisplayImageOptions displayImageOptionsRound;
    public static DisplayImageOptions displayImageOptionsPreRound;
    public static DisplayImageOptions displayImageOptionsListBg; // 书籍list默认图片
    public static DisplayImageOptions displayImageOptionsGridBg; // 书籍grid默认图片

    public ImageLoaderConfigs() {
    }

    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        builder.threadPriority(Thread.NORM_PRIORITY);

        // Keeps only one decoded size of each URI in memory and drops other sizes of the same
        // image.
        builder.denyCacheImageMultipleSizesInMemory();
        File cacheDir = CacheHandler.getInstance().getImageCacheDir(context);
        // UnlimitedDiskCache never evicts by size, and each cache file is named by the MD5 of its
        // image URI.
        builder.discCache(new UnlimitedDiskCache(cacheDir));
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // LIFO starts the most recently requested image first.
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        builder.imageDownloader(new AuthImageDownloader(context));
        // These later setters override the earlier ones. Priority becomes NORM_PRIORITY - 2, that
        // is 5 - 2 = 3, with three loader threads, and WeakMemoryCache lets the garbage collector
        // reclaim cached bitmaps.
        builder.threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory().memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.LIFO);
        // Initialize ImageLoader with configuration.

        ImageLoader.getInstance().init(builder.build());

        // Called after init, so the presets exist as soon as the loader is ready.
        initDisplayImageOptions();
    }

    public static void initDisplayImageOptions() {

        // A plain caching preset with no placeholder images.
        displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisc(true).build();

        displayImageOptionsBg = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_launcher).cacheInMemory(true)
                .showImageOnFail(R.drawable.ic_launcher).cacheOnDisc(true).build();

        displayImageOptionsUserBg = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.user_img).cacheInMemory(true)
                .showImageOnFail(R.drawable.user_img).cacheOnDisc(true).build();

        // RoundedBitmapDisplayer(5) rounds corners with a 5-pixel radius, and
        // delayBeforeLoading(300) waits 300 ms before the load starts.
        displayImageOptionsRoundcorner = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .displayer(new RoundedBitmapDisplayer(5)).cacheInMemory(true)
                .delayBeforeLoading(300).cacheOnDisc(true).build();

        // RGB_565 uses 2 bytes per pixel instead of 4, which halves bitmap memory and drops alpha.
        // The same cover image shows while loading, for an empty URI and on failure.
        displayImageOptionsListBg = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.list_nocover).cacheInMemory(true)
                .showImageOnFail(R.drawable.list_nocover)
                .showImageOnLoading(R.drawable.list_nocover)
                .bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc(true).build();

        // Grid covers combine the same RGB_565 saving with a 300 ms delay before loading.
        displayImageOptionsGridBg = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.thumbnail_defaultcover)
                .cacheInMemory(true)
                .showImageOnFail(R.drawable.thumbnail_defaultcover)
                .showImageOnLoading(R.drawable.thumbnail_defaultcover)
                .bitmapConfig(Bitmap.Config.RGB_565).delayBeforeLoading(300).cacheOnDisc(true)
                .build();

        // The same placeholder image shows for an empty URI and on failure.
        displayImageOptionsFlipVideoList = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.huanchong).cacheInMemory(true)
                .showImageOnFail(R.drawable.huanchong).cacheOnDisc(true)
                .build();
    }
}
