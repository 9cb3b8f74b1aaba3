/*
 * Captures an activity window or a single view as a bitmap from its drawing cache, scales it to a
 * target size and writes it as a JPEG file. The shoot methods start from a fixed 1280×800 target,
 * while shootView starts from the view's own size. On an exception they shrink the target by 280
 * pixels and try again, using takeScreenShot to capture and savePic to write.
 */
package com.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.io.FileOutputStream;

public class ScreenShot {
     
        /**
         * A null layout means the whole decor view is captured. The scaled copy is made before
         * destroyDrawingCache, since b1 is the cache's own bitmap and is released with it.
         */
        private static Bitmap takeScreenShot(Window window,View layout,int width,int height) {
            // View是你需要截图的View  
            if(layout==null){
                layout = window.getDecorView();
            }
            layout.setDrawingCacheEnabled(true);

            layout.buildDrawingCache();  
          Bitmap b1 = layout.getDrawingCache();
            
            System.out.println("dcscsdc===="+b1.getWidth()+" "+layout.getWidth()); 
          // 获取状态栏高度
          Rect frame = new Rect();
          window.getDecorView().getWindowVisibleDisplayFrame(frame);
          int statusBarHeight = frame.top;
     
          // 获取屏幕长和高
          window.getWindowManager().getDefaultDisplay().getWidth();
          window.getWindowManager().getDefaultDisplay().getHeight();

            Bitmap b = BitmapUtil.getZoomImage(b1, width, height);
          layout.destroyDrawingCache();
          return b;
        }
    
    /**
     * Enabling walks the whole view tree recursively; disabling destroys only v's own cache and
     * does not visit its children.
     */
    private static void setViewsCacheEnabled(View v, boolean asCache) {
        if (asCache) {

        v.setDrawingCacheEnabled(true);

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View cv = vg.getChildAt(i);
                setViewsCacheEnabled(cv, asCache);
            }
        }
        } else {
            v.destroyDrawingCache();
        }
    }


    
    private static void savePic(Bitmap b, String strFileName) throws Exception{
        FileOutputStream fos = null;
        
            // The file at strFileName is created or overwritten, with JPEG quality 90.
            fos = new FileOutputStream(strFileName);
            if (null != fos) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
            }
        
        
    }
    
    /**
     * 对Activity的全屏幕截屏
     */
    public static void shoot(Activity a, String path) throws Exception{
        int width = 1280;
        int height = 800;
        // The first attempt uses 1280×800. If it throws, the catch retries at 1000×800, and an
        // exception there leaves the method. If that retry succeeds, the loop goes round, saves
        // again at 1000 and returns. Each further failed round takes another 280 off the width.
        while (true) {
            try {
                savePic(takeScreenShot(a.getWindow(),null,width,height), path);
                return;
            } catch (Exception e) {
                // 失败时缩小宽度重试
                width = width-280;
                savePic(takeScreenShot(a.getWindow(),null,width,height), path);
            }
        }
    }
    
    /**
     * 针对指定的View进行截图
     */
    public static void shoot(Activity a,View view, String path) throws Exception{
        // Follows the same retry pattern as the full-window shoot, but captures the given view, or
        // the decor view when view is null.
        int width = 1280;
        int height = 800;
        while (true) {
            try {
                savePic(takeScreenShot(a.getWindow(),view,width,height), path);
                return;
            } catch (Exception e) {
                // 失败时缩小宽度重试
                width = width-280;
                savePic(takeScreenShot(a.getWindow(),view,width,height), path);
            }
        }
    }
    
    public static void shootView(Activity a,View view, String path) throws Exception{
        // Starts at the view's measured size and takes 280 off both dimensions per failed attempt;
        // for example, 1500×1000 becomes 1220×720.
        int width = view.getWidth();
        int height = view.getHeight();
        while (true) {
            try {
                savePic(takeScreenShot(a.getWindow(),view,width,height), path);
                return;
            } catch (Exception e) {
                // 失败时缩小尺寸重试
                width = width-280;
                height = height-280;
                savePic(takeScreenShot(a.getWindow(),view,width,height), path);
            }
        }
    }
}
