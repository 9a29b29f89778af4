// Stand-in for chrisbanes PhotoView's PhotoViewAttacher: makes an ImageView zoomable. The zoom is the
// view's own scale around a pivot (the image stays fitted inside the view at scale 1): pinch and
// double tap zoom, a drag while zoomed moves the pivot, so the zoomed image always covers the view.
package com.github.chrisbanes.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {
    private final ImageView imageView;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private float minimumScale = 1.0f;
    private float mediumScale = 1.75f;
    private float maximumScale = 3.0f;
    private int zoomTransitionDuration = 200;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                drag(-distanceX, -distanceY);
                return true;
            }
        });
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return imageView.performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setScale(getScale() < mediumScale ? mediumScale : minimumScale, e.getX(), e.getY(), true);
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScale(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), false);
                return true;
            }
        });
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed, a parent pager must not take the drag for a page swipe.
        if (v.getParent() != null) {
            v.getParent().requestDisallowInterceptTouchEvent(getScale() > minimumScale);
        }
        return true;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestureDetector.setOnDoubleTapListener(listener);
    }

    public float getScale() {
        return imageView.getScaleX();
    }

    public float getMinimumScale() {
        return minimumScale;
    }

    public float getMediumScale() {
        return mediumScale;
    }

    public void setMaximumScale(float maximumScale) {
        if (maximumScale <= mediumScale) {
            throw new IllegalArgumentException("Maximum scale must be greater than the medium scale");
        }
        this.maximumScale = maximumScale;
    }

    public void setZoomTransitionDuration(int milliseconds) {
        zoomTransitionDuration = milliseconds;
    }

    /** Zooms to {@code scale} (kept within minimum..maximum) around the point (focalX, focalY) of the view. */
    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        // Out-of-range scales are clamped here, unlike PhotoView, whose setScale throws
        // IllegalArgumentException when the scale is outside minimum..maximum.
        float target = Math.max(minimumScale, Math.min(maximumScale, scale));
        float current = getScale();
        imageView.animate().cancel();
        // The content point under the focus stays where it is on screen: pick the pivot for the new
        // scale accordingly (touch points arrive in the view's unscaled coordinates).
        imageView.setPivotX(clamp(pivotFor(imageView.getPivotX(), current, focalX, target), imageView.getWidth()));
        imageView.setPivotY(clamp(pivotFor(imageView.getPivotY(), current, focalY, target), imageView.getHeight()));
        if (animate && zoomTransitionDuration > 0) {
            imageView.animate().scaleX(target).scaleY(target).setDuration(zoomTransitionDuration).start();
        } else {
            imageView.setScaleX(target);
            imageView.setScaleY(target);
        }
    }

    // Solves pivot + scale * (focus - pivot) = newPivot + newScale * (focus - newPivot).
    private static float pivotFor(float pivot, float scale, float focus, float newScale) {
        if (Math.abs(1f - newScale) < 1e-3f) return pivot;
        return (pivot + scale * (focus - pivot) - newScale * focus) / (1f - newScale);
    }

    private void drag(float dx, float dy) {
        float scale = getScale();
        if (scale <= minimumScale) return;
        imageView.setPivotX(clamp(imageView.getPivotX() - dx / (scale - 1f), imageView.getWidth()));
        imageView.setPivotY(clamp(imageView.getPivotY() - dy / (scale - 1f), imageView.getHeight()));
    }

    private static float clamp(float value, float max) {
        return Math.max(0f, Math.min(max, value));
    }
}
