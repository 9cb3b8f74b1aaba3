// Stand-in for PanoramaGL (renamed com.panoramagl, an OpenGL panorama viewer), for this project's
// PanoramaActivity. No OpenGL: PLView shows the panorama's images flat (a cube as a cross of
// faces) around where the camera looks.
package com.panoramagl.loaders;

import android.content.Context;

import com.panoramagl.PLCubicPanorama;
import com.panoramagl.PLCylindricalPanorama;
import com.panoramagl.PLImage;
import com.panoramagl.PLPanoramaBase;
import com.panoramagl.PLQuadricPanorama;
import com.panoramagl.PLSpherical2Panorama;
import com.panoramagl.PLSphericalPanorama;
import com.panoramagl.enumerations.PLCubeFaceOrientation;
import com.panoramagl.utils.PLUtils;

import org.json.JSONObject;

/**
 * Builds a panorama from a JSON description at url (res://raw/name, file://path or a path):
 * {"urlBase": "res://raw", "type": "cubic|spherical|spherical2|cylindrical",
 * "images": {"front", "back", "left", "right", "up", "down"} or {"image"}, "height" (cylindrical),
 * "camera": {"atvmin", "atvmax", "vlookat", "hlookat"}}. Image names without a scheme are
 * taken under urlBase (default: the JSON's own folder).
 */
public class PLJSONLoader implements PLILoader {
    private final String mUrl;

    public PLJSONLoader(String url) {
        mUrl = url;
    }

    @Override
    public PLPanoramaBase load(Context context) throws Exception {
        JSONObject json = new JSONObject(PLUtils.readText(context, mUrl));
        String urlBase = json.optString("urlBase", mUrl.substring(0, mUrl.lastIndexOf('/')));
        String type = json.getString("type");
        JSONObject images = json.getJSONObject("images");
        PLPanoramaBase panorama;
        if (type.equals("cubic")) {
            PLCubicPanorama cubic = new PLCubicPanorama();
            String[] names = { "front", "back", "left", "right", "up", "down" };
            for (int i = 0; i < names.length; i++) {
                cubic.setImage(image(context, urlBase, images.getString(names[i])), PLCubeFaceOrientation.values()[i]);
            }
            panorama = cubic;
        } else {
            PLQuadricPanorama quadric;
            if (type.equals("spherical")) {
                quadric = new PLSphericalPanorama();
            } else if (type.equals("spherical2")) {
                quadric = new PLSpherical2Panorama();
            } else if (type.equals("cylindrical")) {
                PLCylindricalPanorama cylindrical = new PLCylindricalPanorama();
                if (json.has("height")) {
                    cylindrical.setHeight((float) json.getDouble("height"));
                }
                quadric = cylindrical;
            } else {
                throw new IllegalArgumentException("Unknown panorama type " + type);
            }
            quadric.setImage(image(context, urlBase, images.getString("image")));
            panorama = quadric;
        }
        // Only urlBase, type, images, height and these camera keys are read, and hotspots in the
        // JSON are ignored, whereas PanoramaGL's JSON loader also builds hotspots.
        JSONObject camera = json.optJSONObject("camera");
        if (camera != null) {
            panorama.getCamera().setPitchRange((float) camera.optDouble("atvmin", -90), (float) camera.optDouble("atvmax", 90));
            panorama.getCamera().lookAt((float) camera.optDouble("vlookat", 0), (float) camera.optDouble("hlookat", 0));
        }
        return panorama;
    }

    private static PLImage image(Context context, String urlBase, String name) {
        String url = name.contains("://") || name.startsWith("/") ? name : urlBase + "/" + name;
        PLImage image = new PLImage(PLUtils.getBitmap(context, url), false);
        if (image.getBitmap() == null) {
            throw new IllegalArgumentException("Cannot read image " + url);
        }
        return image;
    }
}
