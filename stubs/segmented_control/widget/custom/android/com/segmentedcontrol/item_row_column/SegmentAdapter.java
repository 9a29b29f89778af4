// Stand-in for SegmentedControl's SegmentAdapter: makes the view holder (and its view) of each segment.
package segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

public abstract class SegmentAdapter<D, VH extends SegmentViewHolder<D>> {
    @NonNull
    protected abstract VH onCreateViewHolder(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, int viewType);

    /** Used by SegmentedControl to make a segment's holder. */
    @NonNull
    public final VH createViewHolder(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return onCreateViewHolder(layoutInflater, viewGroup, 0);
    }
}
