/*
 * Shows an image in a box whose height is measured under the same constraint as its width.
 */
package com.evnemex.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both axes, so an exact width also yields an equal height.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
