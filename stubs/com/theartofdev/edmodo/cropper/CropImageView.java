// Stand-in for android-image-cropper's CropImageView: shows a bitmap with a crop window (drag its
// corners, or drag inside it to move it) and really rotates, flips and crops the bitmap. The crop
// window starts as the whole image, so a crop the user never narrowed returns the whole image.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CropImageView extends View {
    /** Largest side of the bitmap held for cropping; bigger images are decoded subsampled. */
    private static final int MAX_SIDE = 4096;
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "CropImageView");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The library also has a SAMPLING option, which this stub lacks.
     */
    public enum RequestSizeOptions { NONE, RESIZE_INSIDE, RESIZE_FIT, RESIZE_EXACT }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** Outcome of a crop: the written image's URI, or the error; geometry in original image pixels. */
    public static class CropResult {
        final Uri originalUri;
        final Uri uri;
        final Exception error;
        final float[] cropPoints;
        final Rect cropRect;
        final int rotation;
        final Rect wholeImageRect;
        final int sampleSize;

        CropResult(Uri originalUri, Uri uri, Exception error, float[] cropPoints, Rect cropRect, int rotation,
                   Rect wholeImageRect, int sampleSize) {
            this.originalUri = originalUri;
            this.uri = uri;
            this.error = error;
            this.cropPoints = cropPoints;
            this.cropRect = cropRect;
            this.rotation = rotation;
            this.wholeImageRect = wholeImageRect;
            this.sampleSize = sampleSize;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        public int getSampleSize() {
            return sampleSize;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float touchRadius;
    // rotations and flips applied so far, about the bitmap's origin
    private final Matrix transform = new Matrix();
    private final Matrix display = new Matrix();
    private final Matrix inverse = new Matrix();
    private Bitmap bitmap;
    private int sampleSize = 1;
    private Uri imageUri;
    private int rotatedDegrees;
    // the crop window, in bitmap pixels
    private final RectF crop = new RectF();
    private int handle = -1; // 0..3 corner (tl, tr, br, bl), 4 = move, -1 = none
    private float lastX, lastY;
    private OnSetImageUriCompleteListener setImageListener;
    private OnCropImageCompleteListener cropListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchRadius = 24 * context.getResources().getDisplayMetrics().density;
        dimPaint.setColor(0x99000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        setImageListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropListener = listener;
    }

    /** Decodes the image off the main thread, then shows it uncropped and unrotated and tells the listener. */
    public void setImageUriAsync(Uri uri) {
        load(uri, null);
    }

    private void load(Uri uri, Bundle restore) {
        Context context = getContext().getApplicationContext();
        WORKER.execute(() -> {
            Bitmap decoded = null;
            int sample = 1;
            Exception error = null;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(in, null, bounds);
                }
                while (bounds.outWidth / sample > MAX_SIDE || bounds.outHeight / sample > MAX_SIDE) sample *= 2;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    decoded = BitmapFactory.decodeStream(in, null, options);
                }
                if (decoded == null) throw new IOException("Failed to decode image: " + uri);
            } catch (Exception e) {
                error = e;
            }
            Bitmap result = decoded;
            int resultSample = sample;
            Exception resultError = error;
            mainHandler.post(() -> {
                if (result != null) {
                    bitmap = result;
                    sampleSize = resultSample;
                    imageUri = uri;
                    transform.reset();
                    rotatedDegrees = 0;
                    // The window always starts as the whole image, because this stub never reads
                    // the initial padding ratio; the library insets the window by that ratio.
                    crop.set(0, 0, result.getWidth(), result.getHeight());
                    if (restore != null) {
                        float[] values = restore.getFloatArray("transform");
                        if (values != null) transform.setValues(values);
                        rotatedDegrees = restore.getInt("rotation");
                        RectF saved = restore.getParcelable("crop");
                        if (saved != null) crop.set(saved);
                    }
                    invalidate();
                }
                if (restore == null && setImageListener != null) {
                    setImageListener.onSetImageUriComplete(this, uri, resultError);
                }
            });
        });
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public int getRotatedDegrees() {
        return rotatedDegrees;
    }

    public void setRotatedDegrees(int degrees) {
        if (degrees != rotatedDegrees) rotateImage(degrees - rotatedDegrees);
    }

    /** Rotates the image (and the crop window with it) by {@code degrees}, clockwise. */
    public void rotateImage(int degrees) {
        if (bitmap == null) return;
        transform.postRotate(degrees);
        rotatedDegrees = ((rotatedDegrees + degrees) % 360 + 360) % 360;
        invalidate();
    }

    public void flipImageHorizontally() {
        if (bitmap == null) return;
        transform.postScale(-1f, 1f);
        invalidate();
    }

    public void flipImageVertically() {
        if (bitmap == null) return;
        transform.postScale(1f, -1f);
        invalidate();
    }

    /** The whole image, in original image pixels; null before an image is set. */
    public Rect getWholeImageRect() {
        if (bitmap == null) return null;
        return new Rect(0, 0, bitmap.getWidth() * sampleSize, bitmap.getHeight() * sampleSize);
    }

    /** The crop window, in original image pixels (before rotation and flips); null before an image is set. */
    public Rect getCropRect() {
        if (bitmap == null) return null;
        Rect rect = cropPixels();
        return new Rect(rect.left * sampleSize, rect.top * sampleSize, rect.right * sampleSize, rect.bottom * sampleSize);
    }

    /** Sets the crop window, in original image pixels; null or a rect outside the image selects the whole image. */
    public void setCropRect(Rect rect) {
        if (bitmap == null) return;
        crop.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (rect != null) {
            RectF wanted = new RectF(rect.left / (float) sampleSize, rect.top / (float) sampleSize,
                    rect.right / (float) sampleSize, rect.bottom / (float) sampleSize);
            if (wanted.intersect(crop) && wanted.width() >= 1 && wanted.height() >= 1) crop.set(wanted);
        }
        invalidate();
    }

    /** The crop window's corners (left-top, right-top, right-bottom, left-bottom) in original image pixels. */
    public float[] getCropPoints() {
        Rect r = getCropRect();
        if (r == null) return null;
        return new float[]{r.left, r.top, r.right, r.top, r.right, r.bottom, r.left, r.bottom};
    }

    /**
     * Crops, rotates and flips the image off the main thread, resizes it as asked (reqWidth/reqHeight
     * 0 = no resize), writes it to {@code saveUri} and tells the crop listener.
     */
    public void saveCroppedImageAsync(Uri saveUri, Bitmap.CompressFormat saveCompressFormat, int saveCompressQuality,
                                      int reqWidth, int reqHeight, RequestSizeOptions options) {
        // The library throws IllegalArgumentException here when no crop listener is set; this stub
        // crops anyway and drops the result.
        if (bitmap == null) return;
        Context context = getContext().getApplicationContext();
        Bitmap source = bitmap;
        Rect pixels = cropPixels();
        Matrix matrix = new Matrix(transform);
        Uri original = imageUri;
        float[] points = getCropPoints();
        Rect cropRect = getCropRect();
        Rect whole = getWholeImageRect();
        int rotation = rotatedDegrees;
        int sample = sampleSize;
        WORKER.execute(() -> {
            Exception error = null;
            try {
                Bitmap cropped = Bitmap.createBitmap(source, pixels.left, pixels.top, pixels.width(), pixels.height(),
                        matrix, true);
                cropped = resize(cropped, reqWidth, reqHeight, options);
                try (OutputStream out = context.getContentResolver().openOutputStream(saveUri)) {
                    if (out == null || !cropped.compress(saveCompressFormat, saveCompressQuality, out)) {
                        throw new IOException("Failed to write the cropped image to " + saveUri);
                    }
                }
            } catch (Exception e) {
                error = e;
            }
            CropResult result = new CropResult(original, error == null ? saveUri : null, error, points, cropRect,
                    rotation, whole, sample);
            mainHandler.post(() -> {
                if (cropListener != null) cropListener.onCropImageComplete(this, result);
            });
        });
    }

    private static Bitmap resize(Bitmap bitmap, int reqWidth, int reqHeight, RequestSizeOptions options) {
        if (reqWidth <= 0 || reqHeight <= 0 || options == null || options == RequestSizeOptions.NONE) return bitmap;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (options == RequestSizeOptions.RESIZE_EXACT) {
            return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
        }
        float scale = Math.min(reqWidth / (float) w, reqHeight / (float) h);
        if (options == RequestSizeOptions.RESIZE_INSIDE && scale >= 1f) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }

    private Rect cropPixels() {
        Rect rect = new Rect();
        crop.round(rect);
        if (!rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || rect.isEmpty()) {
            rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        return rect;
    }

    // bitmap -> view: the rotations and flips, then fitted and centred in the view
    private void updateDisplayMatrix() {
        display.set(transform);
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        display.mapRect(bounds);
        display.postTranslate(-bounds.left, -bounds.top);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min(width / bounds.width(), height / bounds.height());
        display.postScale(scale, scale);
        display.postTranslate(getPaddingLeft() + (width - bounds.width() * scale) / 2f,
                getPaddingTop() + (height - bounds.height() * scale) / 2f);
        display.invert(inverse);
    }

    private RectF windowOnScreen() {
        RectF window = new RectF(crop);
        display.mapRect(window);
        return window;
    }

    private RectF imageOnScreen() {
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        display.mapRect(image);
        return image;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        updateDisplayMatrix();
        canvas.drawBitmap(bitmap, display, bitmapPaint);
        RectF image = imageOnScreen();
        RectF window = windowOnScreen();
        // dim what lies outside the crop window
        canvas.drawRect(image.left, image.top, image.right, window.top, dimPaint);
        canvas.drawRect(image.left, window.bottom, image.right, image.bottom, dimPaint);
        canvas.drawRect(image.left, window.top, window.left, window.bottom, dimPaint);
        canvas.drawRect(window.right, window.top, image.right, window.bottom, dimPaint);
        canvas.drawRect(window, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || !isEnabled()) return false;
        updateDisplayMatrix();
        RectF window = windowOnScreen();
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handle = grab(window, x, y);
                lastX = x;
                lastY = y;
                if (handle >= 0 && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return handle >= 0;
            case MotionEvent.ACTION_MOVE:
                if (handle < 0) return false;
                drag(window, x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle = -1;
                return true;
            default:
                return handle >= 0;
        }
    }

    private int grab(RectF window, float x, float y) {
        float[][] corners = {{window.left, window.top}, {window.right, window.top},
                {window.right, window.bottom}, {window.left, window.bottom}};
        for (int i = 0; i < 4; i++) {
            if (Math.hypot(x - corners[i][0], y - corners[i][1]) <= touchRadius) return i;
        }
        return window.contains(x, y) ? 4 : -1;
    }

    private void drag(RectF window, float dx, float dy) {
        RectF image = imageOnScreen();
        float min = 2 * touchRadius;
        if (handle == 4) {
            dx = Math.max(image.left - window.left, Math.min(image.right - window.right, dx));
            dy = Math.max(image.top - window.top, Math.min(image.bottom - window.bottom, dy));
            window.offset(dx, dy);
        } else {
            if (handle == 0 || handle == 3) window.left = Math.max(image.left, Math.min(window.right - min, window.left + dx));
            if (handle == 1 || handle == 2) window.right = Math.min(image.right, Math.max(window.left + min, window.right + dx));
            if (handle == 0 || handle == 1) window.top = Math.max(image.top, Math.min(window.bottom - min, window.top + dy));
            if (handle == 2 || handle == 3) window.bottom = Math.min(image.bottom, Math.max(window.top + min, window.bottom + dy));
        }
        inverse.mapRect(window);
        if (window.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) crop.set(window);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        if (imageUri != null) {
            state.putParcelable("uri", imageUri);
            float[] values = new float[9];
            transform.getValues(values);
            state.putFloatArray("transform", values);
            state.putInt("rotation", rotatedDegrees);
            state.putParcelable("crop", new RectF(crop));
        }
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        Uri uri = bundle.getParcelable("uri");
        // The image is decoded again and the saved rotation, flips and window put back, without a callback.
        if (uri != null) load(uri, bundle);
    }
}
