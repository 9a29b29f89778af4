/*
 * Draws a round status marker that is kept square by forcing its height to match its measured
 * width. It paints either an accent-filled disk with an accent outline or only a dimmed outline,
 * depending on the view's activated state. Colours, stroke width and both paints are prepared once
 * in the constructor and reused on every draw.
 */
package com.evnemex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evnemex.secret.calculator.R;

public class CircleView extends View {
    /**
     * The outline paint is shared between both states, and its colour is reset on every draw.
     */
    private Paint outlinePaint, fillPaint;
    private int borderWidth;

    /**
     * Both colours are read from resources at construction, so later resource changes are not seen
     * until the view is recreated.
     */
    int dimmedColor, accentColor;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        // Tells the framework not to skip onDraw for this view.
        setWillNotDraw(false);

        accentColor = ContextCompat.getColor(getContext(), R.color.accent);
        dimmedColor = ContextCompat.getColor(getContext(), R.color.opacity_white);
        // The float pixel size is truncated to an int, and the result is also used to inset the
        // radius.
        borderWidth = (int) getResources().getDimension(R.dimen.circle_border_radius);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(accentColor);

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(borderWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Both centre coordinates come from the width, which holds because onMeasure makes height
        // equal to width.
        int centerX = getMeasuredWidth() / 2;
        int centerY = getMeasuredWidth() / 2;

        // The stroke is centred on the path, so insetting by the full border width leaves the
        // stroke inside the bounds. For example, a width of 100 with a border of 4 gives a radius
        // of 46, and the stroke spans 44 to 48.
        int radius = (getMeasuredWidth() / 2) - borderWidth;

        if (isActivated()) {
            canvas.drawCircle(centerX, centerY, radius, fillPaint);
            outlinePaint.setColor(accentColor);
        } else {
            outlinePaint.setColor(dimmedColor);
        }

        canvas.drawCircle(centerX, centerY, radius, outlinePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Any height the parent offered is discarded in favour of the width, which makes the view
        // square.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
