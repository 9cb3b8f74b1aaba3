// Stand-in for PanoramaGL (renamed com.panoramagl, an OpenGL panorama viewer), for this project's
// PanoramaActivity. No OpenGL: PLView shows the panorama's images flat (a cube as a cross of
// faces) around where the camera looks.
package com.panoramagl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PLUtils {

    /**
     * The bitmap at url: "res://type/name" (an app resource, e.g. res://raw/pano), "file://path"
     * or a plain file path. Null when url is null or the image cannot be read.
     */
    public static Bitmap getBitmap(Context context, String url) {
        if (url == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = openStream(context, url);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** The text at url (same forms as getBitmap), read as UTF-8. */
    public static String readText(Context context, String url) throws IOException {
        InputStream in = openStream(context, url);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static InputStream openStream(Context context, String url) throws IOException {
        if (url.startsWith("res://")) {
            String[] parts = url.substring("res://".length()).split("/");
            if (parts.length != 2) {
                throw new IOException("Bad resource url " + url);
            }
            int id = context.getResources().getIdentifier(parts[1], parts[0], context.getPackageName());
            if (id == 0) {
                throw new IOException("No resource " + url);
            }
            return context.getResources().openRawResource(id);
        }
        if (url.startsWith("file://")) {
            url = url.substring("file://".length());
        }
        return new FileInputStream(url);
    }
}
