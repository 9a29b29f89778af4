/*
 * Preference category header whose title text is recolored on every bind, using the primary text
 * color looked up through the current theme.
 */
package com.evnemex.extensions;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

public class MyPreferenceCategory extends PreferenceCategory {
    public MyPreferenceCategory(Context context) {
        super(context);
    }

    public MyPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, typedValue.data holds the resolved value. The next line treats
        // that value as a style resource id and reads textColorPrimary from it, using white when
        // that attribute is absent.
        getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        TypedArray array = getContext().obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.textColorPrimary});
        int color = array.getColor(0, Color.WHITE);
        // Returns the TypedArray for reuse, so it must not be read after this call; the color has
        // already been copied out.
        array.recycle();

        // Expects the bound layout to contain android.R.id.title. If it is missing, findViewById
        // returns null and setTextColor throws a NullPointerException.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        titleView.setTextColor(color);
    }
}
