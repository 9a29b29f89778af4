// Stand-in for SegmentedControl's SegmentViewHolder: one segment's view and data. Selection shows as
// colours (a blue segment with white text when selected, grey with dark text otherwise) on the
// segment view and every TextView in it.
package segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

public abstract class SegmentViewHolder<D> {
    private static final int SELECTED_BACKGROUND = 0xFF1976D2;
    private static final int SELECTED_TEXT = 0xFFFFFFFF;
    private static final int UNSELECTED_BACKGROUND = 0xFFE0E0E0;
    private static final int UNSELECTED_TEXT = 0xFF212121;

    private final View sectionView;
    private D segmentData;
    private int absolutePosition = -1;
    private boolean selected;

    public SegmentViewHolder(@NonNull View sectionView) {
        this.sectionView = sectionView;
    }

    /** Shows the segment's data in its view. */
    protected abstract void onSegmentBind(D segmentData);

    /** Hook after the segment was selected, deselected or reselected (its colours are already set). */
    public void onSegmentSelected(boolean isSelected, boolean isReselected) {
    }

    public View getSectionView() {
        return sectionView;
    }

    public D getSegmentData() {
        return segmentData;
    }

    public int getAbsolutePosition() {
        return absolutePosition;
    }

    public boolean isSelected() {
        return selected;
    }

    /** Used by SegmentedControl: gives the holder its data and position. */
    public final void bind(D segmentData, int absolutePosition) {
        this.segmentData = segmentData;
        this.absolutePosition = absolutePosition;
        onSegmentBind(segmentData);
    }

    /** Used by SegmentedControl: marks the segment (de)selected and shows it. */
    public final void showSelection(boolean isSelected, boolean isReselected) {
        selected = isSelected;
        sectionView.setSelected(isSelected);
        sectionView.setBackgroundColor(isSelected ? SELECTED_BACKGROUND : UNSELECTED_BACKGROUND);
        colourTexts(sectionView, isSelected ? SELECTED_TEXT : UNSELECTED_TEXT);
        onSegmentSelected(isSelected, isReselected);
    }

    private static void colourTexts(View view, int colour) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(colour);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) colourTexts(group.getChildAt(i), colour);
        }
    }
}
