// Stand-in for SegmentedControl's OnSegmentSelectedListener: told when a segment is selected,
// deselected (isSelected false) or clicked again while selected (isReselected true).
package segmented_control.widget.custom.android.com.segmentedcontrol.listeners;

import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;

public interface OnSegmentSelectedListener<D> {
    void onSegmentSelected(SegmentViewHolder<D> segmentViewHolder, boolean isSelected, boolean isReselected);
}
