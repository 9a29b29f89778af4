package com.evnemex.decoration

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

/**
 * The same spacing, read from a dimension resource, on every side of each item of a grid.
 */
class ItemSpacingDecoration(context: Context, @DimenRes spacingId: Int) : RecyclerView.ItemDecoration() {

    /**
     * Read once, as whole pixels, when the decoration is built.
     */
    private val spacing = context.resources.getDimensionPixelSize(spacingId)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Neighbouring items each add it, so inner gaps are twice the outer ones.
        outRect.set(spacing, spacing, spacing, spacing)
    }
}
