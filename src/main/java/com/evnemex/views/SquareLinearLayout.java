/*
 * A linear layout whose height is measured against the width's spec, so it comes out square.
 */
package com.evnemex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLinearLayout extends LinearLayout {
    public SquareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The children are also measured with the width's constraint standing in as the height
        // constraint.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
