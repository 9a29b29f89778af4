// Stand-in for CameraView's PictureResult (CameraView needs a device camera): a taken picture, as
// JPEG bytes.
package com.otaliastudios.cameraview;

public final class PictureResult {
    private final byte[] data;

    PictureResult(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
