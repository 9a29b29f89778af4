// Stand-in for CameraView's Mode control (CameraView needs a device camera): pictures or videos.
package com.otaliastudios.cameraview.controls;

public enum Mode {
    PICTURE,
    VIDEO
}
