// Stand-in for CameraX's ImageCaptureException: why a capture to a file failed.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    /**
     * No error code, unlike CameraX.
     */
    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
