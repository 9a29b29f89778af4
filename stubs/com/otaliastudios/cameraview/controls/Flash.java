// Stand-in for CameraView's Flash control (CameraView needs a device camera): the flash modes.
package com.otaliastudios.cameraview.controls;

public enum Flash {
    OFF,
    ON,
    AUTO,
    TORCH
}
