/*
 * Adds extra horizontal space before the first item and after the last item of a RecyclerView
 * list, and leaves inner items with their default offsets.
 */
package com.evnemex.extensions;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public ItemSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Outer items get the spacing minus half their own width on their outer side.
        if (parent.getChildAdapterPosition(view) == 0){
            // For example, spacing 100 and a view 60 px wide give 100 - 60/2 = 70 on the left. A
            // view wider than twice the spacing gets a negative offset. In a one-item list only
            // this branch runs, so the right side is not adjusted.
            outRect.left += spacing - view.getWidth() / 2;
        } else if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
            outRect.right += spacing - view.getWidth() / 2;
        }
    }
}
