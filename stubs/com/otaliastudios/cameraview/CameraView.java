// Stand-in for CameraView's CameraView (a device camera view; there is no camera on this host). It
// follows its lifecycle owner as the library does: opened on resume, closed on pause and destroy.
// While open it "previews" a plain scene of one solid colour (one colour per facing); a picture is
// that scene as JPEG bytes; a video is a short file written where takeVideo asks when recording stops
// (an MP4 'ftyp' header and no tracks: nothing here can encode video frames). A mode or facing change
// reopens the camera, so onCameraOpened comes again, as with the library. A two-finger pinch changes
// the zoom (0..1) and reports it through onZoomChanged; setZoom from code does not report.
// Listeners are called on the main thread.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Mode;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class CameraView extends FrameLayout {
    private static final String TAG = "CameraView";
    private static final int PICTURE_WIDTH = 480;
    private static final int PICTURE_HEIGHT = 640;
    private static final int BACK_COLOR = Color.rgb(0x50, 0x78, 0xA0);
    private static final int FRONT_COLOR = Color.rgb(0xC0, 0x8A, 0x60);
    // An MP4 file-type box: size 20, "ftyp", major brand "isom", minor version 0x200, brand "isom".
    private static final byte[] MP4_FTYP = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm',
            0, 0, 2, 0, 'i', 's', 'o', 'm'};

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<CameraListener> listeners = new ArrayList<>();
    private final ScaleGestureDetector pinchDetector;
    private final LifecycleEventObserver lifecycleObserver = (source, event) -> {
        if (event == Lifecycle.Event.ON_RESUME) {
            open();
        } else if (event == Lifecycle.Event.ON_PAUSE) {
            close();
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            close();
            setLifecycleOwner(null);
        }
    };
    private LifecycleOwner lifecycleOwner;
    private MotionEvent lastTouch;
    private boolean opened;
    private Mode mode = Mode.PICTURE;
    private Flash flash = Flash.OFF;
    private Facing facing = Facing.BACK;
    private float zoom;
    private File videoFile;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        pinchDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!opened) {
                    return false;
                }
                zoom = Math.max(0f, Math.min(1f, zoom + detector.getScaleFactor() - 1f));
                float newZoom = zoom;
                PointF[] fingers = new PointF[lastTouch.getPointerCount()];
                for (int i = 0; i < fingers.length; i++) {
                    fingers[i] = new PointF(lastTouch.getX(i), lastTouch.getY(i));
                }
                dispatch(listener -> listener.onZoomChanged(newZoom, new float[]{0f, 1f}, fingers));
                return true;
            }
        });
    }

    public void setLifecycleOwner(LifecycleOwner owner) {
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);
        }
        lifecycleOwner = owner;
        if (owner != null) {
            owner.getLifecycle().addObserver(lifecycleObserver);
        }
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        if (this.mode != mode) {
            this.mode = mode;
            reopen();
        }
    }

    public Flash getFlash() {
        return flash;
    }

    public void setFlash(Flash flash) {
        // The flash is only stored here, so pictures come out the same with any value.
        this.flash = flash;
    }

    public Facing getFacing() {
        return facing;
    }

    public void setFacing(Facing facing) {
        if (this.facing != facing) {
            this.facing = facing;
            reopen();
        }
    }

    public Facing toggleFacing() {
        setFacing(facing == Facing.BACK ? Facing.FRONT : Facing.BACK);
        return facing;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = Math.max(0f, Math.min(1f, zoom));
    }

    public boolean isTakingVideo() {
        return videoFile != null;
    }

    /**
     * This also works in VIDEO mode, unlike the library, which throws IllegalStateException for a
     * takePicture call there.
     */
    public void takePicture() {
        if (!opened) {
            return;
        }
        Bitmap frame = Bitmap.createBitmap(PICTURE_WIDTH, PICTURE_HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(sceneColor());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        frame.recycle();
        PictureResult result = new PictureResult(jpeg.toByteArray());
        dispatch(listener -> listener.onPictureTaken(result));
    }

    public void takeVideo(File file) {
        if (mode != Mode.VIDEO) {
            throw new IllegalStateException("Can't record video while in PICTURE mode");
        }
        if (!opened || videoFile != null) {
            return;
        }
        videoFile = file;
        dispatch(CameraListener::onVideoRecordingStart);
    }

    public void stopVideo() {
        File file = videoFile;
        if (file == null) {
            return;
        }
        videoFile = null;
        boolean written;
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(MP4_FTYP);
            written = true;
        } catch (IOException e) {
            Log.e(TAG, "could not write the video to " + file, e);
            written = false;
        }
        dispatch(CameraListener::onVideoRecordingEnd);
        if (written) {
            VideoResult result = new VideoResult(file);
            dispatch(listener -> listener.onVideoTaken(result));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lastTouch = event;
        pinchDetector.onTouchEvent(event);
        return true;
    }

    private void open() {
        if (opened) {
            return;
        }
        opened = true;
        setBackgroundColor(sceneColor());
        // The back camera has a flash (with torch); the front one has none.
        EnumSet<Flash> flashes = facing == Facing.BACK ? EnumSet.allOf(Flash.class) : EnumSet.of(Flash.OFF);
        CameraOptions options = new CameraOptions(Arrays.asList(Facing.values()), flashes, true);
        dispatch(listener -> listener.onCameraOpened(options));
    }

    private void close() {
        if (!opened) {
            return;
        }
        stopVideo();
        opened = false;
        setBackgroundColor(Color.BLACK);
    }

    private void reopen() {
        if (opened) {
            close();
            open();
        }
    }

    private int sceneColor() {
        return facing == Facing.FRONT ? FRONT_COLOR : BACK_COLOR;
    }

    private interface Event {
        void send(CameraListener listener);
    }

    private void dispatch(Event event) {
        List<CameraListener> targets = Collections.unmodifiableList(new ArrayList<>(listeners));
        mainHandler.post(() -> {
            for (CameraListener listener : targets) {
                event.send(listener);
            }
        });
    }
}
