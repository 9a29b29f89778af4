// Stand-in for CameraX's ImageCapture use case (there is no camera on this host). Once bound to a
// started lifecycle, takePicture writes what the plain virtual camera sees, an image of one solid
// colour, as a JPEG into the file that the OutputFileOptions name. The capture mode sets the JPEG
// quality (minimise latency: lower) and the target aspect ratio the picture's shape (portrait).
// Results reach the callback through the executor that the caller passes, as in CameraX.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture {
    private static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    private static final int RATIO_16_9 = 1;
    private static final int SHORT_SIDE = 480;
    private static final int FRONT_COLOR = Color.rgb(0xC0, 0x8A, 0x60);
    private static final int BACK_COLOR = Color.rgb(0x50, 0x78, 0xA0);

    private final int captureMode;
    private final int aspectRatio;
    private LifecycleOwner owner;
    private Integer lensFacing;

    private ImageCapture(int captureMode, int aspectRatio) {
        this.captureMode = captureMode;
        this.aspectRatio = aspectRatio;
    }

    /** Called by ProcessCameraProvider when it binds (owner set) or unbinds (owner null) this use case. */
    public void bind(LifecycleOwner owner, CameraSelector selector) {
        this.owner = owner;
        this.lensFacing = selector == null ? null : selector.lensFacing;
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        LifecycleOwner current = owner;
        if (current == null || !current.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Camera is closed", null)));
            return;
        }
        int width = SHORT_SIDE;
        int height = aspectRatio == RATIO_16_9 ? SHORT_SIDE * 16 / 9 : SHORT_SIDE * 4 / 3;
        int quality = captureMode == CAPTURE_MODE_MINIMIZE_LATENCY ? 85 : 95;
        int color = lensFacing != null && lensFacing == CameraSelector.LENS_FACING_FRONT ? FRONT_COLOR : BACK_COLOR;
        executor.execute(() -> {
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            try (OutputStream out = new FileOutputStream(options.file)) {
                if (!frame.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                    throw new IOException("JPEG encoding failed");
                }
            } catch (IOException e) {
                callback.onError(new ImageCaptureException("Failed to write " + options.file, e));
                return;
            } finally {
                frame.recycle();
            }
            callback.onImageSaved(new OutputFileResults());
        });
    }

    public static final class Builder {
        /**
         * Starts at 0, which takes the higher-quality path here. CameraX defaults to minimise
         * latency when setCaptureMode is not called.
         */
        private int captureMode;
        private int aspectRatio;

        public Builder setCaptureMode(int captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public Builder setTargetAspectRatio(int aspectRatio) {
            this.aspectRatio = aspectRatio;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(captureMode, aspectRatio);
        }
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class OutputFileResults {
        OutputFileResults() {
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }
}
