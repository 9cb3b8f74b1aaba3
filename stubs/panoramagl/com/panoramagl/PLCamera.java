// Stand-in for PanoramaGL (renamed com.panoramagl, an OpenGL panorama viewer), for this project's
// PanoramaActivity. No OpenGL: PLView shows the panorama's images flat (a cube as a cross of
// faces) around where the camera looks.
package com.panoramagl;

/**
 * The camera of a panorama. Pitch stays in the pitch range (default -90 to 90), yaw in
 * [-180, 180); the zoom factor goes from 0 to 1 in steps of 1/4. reset() looks at 0,0 unzoomed.
 */
public class PLCamera implements PLICamera {
    private static final int ZOOM_LEVELS = 4;

    private float mPitch;
    private float mYaw;
    private float mPitchMin = -90f;
    private float mPitchMax = 90f;
    private float mZoomFactor;
    private Runnable mOnChange;

    /**
     * The animated argument is ignored here: zoomIn and zoomOut move the zoom factor a quarter
     * step at once, whereas PanoramaGL animates the zoom when animated is true.
     */
    @Override
    public void zoomIn(boolean animated) {
        setZoomFactor(mZoomFactor + 1f / ZOOM_LEVELS);
    }

    @Override
    public void zoomOut(boolean animated) {
        setZoomFactor(mZoomFactor - 1f / ZOOM_LEVELS);
    }

    @Override
    public void setPitchRange(float min, float max) {
        mPitchMin = Math.min(min, max);
        mPitchMax = Math.max(min, max);
        lookAt(mPitch, mYaw);
    }

    @Override
    public void lookAt(float pitch, float yaw) {
        mPitch = Math.max(mPitchMin, Math.min(mPitchMax, pitch));
        mYaw = ((yaw + 180f) % 360f + 360f) % 360f - 180f;
        changed();
    }

    public void reset() {
        mZoomFactor = 0;
        lookAt(0, 0);
    }

    public float getPitch() {
        return mPitch;
    }

    public float getYaw() {
        return mYaw;
    }

    public float getZoomFactor() {
        return mZoomFactor;
    }

    private void setZoomFactor(float zoomFactor) {
        mZoomFactor = Math.max(0f, Math.min(1f, zoomFactor));
        changed();
    }

    /** PLView redraws when the camera of the panorama it shows changes. */
    void setOnChange(Runnable onChange) {
        mOnChange = onChange;
    }

    private void changed() {
        if (mOnChange != null) {
            mOnChange.run();
        }
    }
}
