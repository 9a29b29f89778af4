// Stand-in for CameraView's CameraListener (CameraView needs a device camera): the camera's events,
// each delivered on the main thread. Every method does nothing unless overridden.
package com.otaliastudios.cameraview;

import android.graphics.PointF;

/**
 * This lacks the library's onCameraClosed and onCameraError, so closing here reports nothing.
 */
public abstract class CameraListener {
    public void onCameraOpened(CameraOptions options) {
    }

    public void onPictureTaken(PictureResult result) {
    }

    public void onVideoTaken(VideoResult result) {
    }

    public void onVideoRecordingStart() {
    }

    public void onVideoRecordingEnd() {
    }

    public void onZoomChanged(float newValue, float[] bounds, PointF[] fingers) {
    }
}
