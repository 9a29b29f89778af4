// Stand-in for CameraView's Facing control (CameraView needs a device camera): which camera looks out.
package com.otaliastudios.cameraview.controls;

public enum Facing {
    BACK,
    FRONT
}
