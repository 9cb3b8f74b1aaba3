// Stand-in for PanoramaGL (renamed com.panoramagl, an OpenGL panorama viewer), for this project's
// PanoramaActivity. No OpenGL: PLView shows the panorama's images flat (a cube as a cross of
// faces) around where the camera looks.
package com.panoramagl;

import android.graphics.Canvas;

import com.panoramagl.enumerations.PLCubeFaceOrientation;

/**
 * A cube of six face images, shown as a cross: left, front, right, back in a row, up above and
 * down below the front face.
 */
public class PLCubicPanorama extends PLPanoramaBase {
    private final PLImage[] mFaces = new PLImage[6];

    public void setImage(PLImage image, PLCubeFaceOrientation face) {
        mFaces[face.ordinal()] = image;
    }

    public PLImage getImage(PLCubeFaceOrientation face) {
        return mFaces[face.ordinal()];
    }

    @Override
    void draw(Canvas canvas, int width, int height) {
        float size = Math.min(width / 4f, height / 3f) * zoomScale();
        float strip = size * 4;
        float frontLeft = width / 2f - size / 2f - camera().getYaw() / 90f * size;
        float frontTop = height / 2f - size / 2f + camera().getPitch() / 90f * size;
        drawWrapped(canvas, getImage(PLCubeFaceOrientation.PLCubeFaceOrientationLeft), frontLeft - size, frontTop, size, size, strip);
        drawWrapped(canvas, getImage(PLCubeFaceOrientation.PLCubeFaceOrientationFront), frontLeft, frontTop, size, size, strip);
        drawWrapped(canvas, getImage(PLCubeFaceOrientation.PLCubeFaceOrientationRight), frontLeft + size, frontTop, size, size, strip);
        drawWrapped(canvas, getImage(PLCubeFaceOrientation.PLCubeFaceOrientationBack), frontLeft + 2 * size, frontTop, size, size, strip);
        drawWrapped(canvas, getImage(PLCubeFaceOrientation.PLCubeFaceOrientationUp), frontLeft, frontTop - size, size, size, strip);
        drawWrapped(canvas, getImage(PLCubeFaceOrientation.PLCubeFaceOrientationDown), frontLeft, frontTop + size, size, size, strip);
    }
}
