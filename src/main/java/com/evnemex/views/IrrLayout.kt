package com.evnemex.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The gallery screen's root container (R.id.mIrrLayout); it lays out its children as a FrameLayout.
 */
class IrrLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)
