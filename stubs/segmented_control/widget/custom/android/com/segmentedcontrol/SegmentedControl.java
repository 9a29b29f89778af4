// Stand-in for SegmentedControl (RobertApikyan's segmented control): a row of segments, one of which
// can be selected by a click or from code, with selection listeners. Segments come from addSegments or
// from android:entries in a layout; without an adapter each segment shows its data as text.
package segmented_control.widget.custom.android.com.segmentedcontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentAdapter;
import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;
import segmented_control.widget.custom.android.com.segmentedcontrol.listeners.OnSegmentSelectedListener;

public class SegmentedControl<D> extends LinearLayout {
    private final List<D> segments = new ArrayList<>();
    private final List<SegmentViewHolder<D>> holders = new ArrayList<>();
    private final List<OnSegmentSelectedListener<D>> listeners = new ArrayList<>();
    private SegmentAdapter<D, ? extends SegmentViewHolder<D>> adapter = new TextSegmentAdapter<>();
    private int selected = -1;

    public SegmentedControl(Context context) {
        this(context, null);
    }

    @SuppressWarnings("unchecked")
    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] entries = a.getTextArray(0);
        a.recycle();
        if (entries != null) addSegments((D[]) entries);
    }

    /** Sets how segments are shown; existing segments are made again with it. */
    public void setAdapter(SegmentAdapter<D, ? extends SegmentViewHolder<D>> adapter) {
        this.adapter = adapter;
        rebuild();
    }

    public void addSegments(D[] segmentData) {
        addSegments(Arrays.asList(segmentData));
    }

    public void addSegments(List<D> segmentData) {
        segments.addAll(segmentData);
        rebuild();
    }

    public void addOnSegmentSelectListener(OnSegmentSelectedListener<D> listener) {
        listeners.add(listener);
    }

    /** Selects the segment at {@code position} (0 = first) and tells the listeners. */
    public void setSelectedSegment(int position) {
        if (position < 0 || position >= holders.size()) {
            throw new IndexOutOfBoundsException("No segment " + position + " of " + holders.size());
        }
        SegmentViewHolder<D> holder = holders.get(position);
        if (position == selected) {
            holder.showSelection(true, true);
            notifyListeners(holder, true, true);
            return;
        }
        if (selected >= 0) {
            SegmentViewHolder<D> old = holders.get(selected);
            selected = -1;
            old.showSelection(false, false);
            notifyListeners(old, false, false);
        }
        selected = position;
        holder.showSelection(true, false);
        notifyListeners(holder, true, false);
    }

    /** Position of the selected segment, or -1. */
    public int getSelectedAbsolutePosition() {
        return selected;
    }

    public boolean hasSelectedSegment() {
        return selected >= 0;
    }

    private void notifyListeners(SegmentViewHolder<D> holder, boolean isSelected, boolean isReselected) {
        for (OnSegmentSelectedListener<D> listener : new ArrayList<>(listeners)) {
            listener.onSegmentSelected(holder, isSelected, isReselected);
        }
    }

    private void rebuild() {
        removeAllViews();
        holders.clear();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < segments.size(); i++) {
            SegmentViewHolder<D> holder = adapter.createViewHolder(inflater, this);
            holder.bind(segments.get(i), i);
            holder.showSelection(i == selected, false);
            int position = i;
            holder.getSectionView().setOnClickListener(v -> setSelectedSegment(position));
            addView(holder.getSectionView(), new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            holders.add(holder);
        }
    }

    /** Default adapter: each segment is a text of its data. */
    private static class TextSegmentAdapter<D> extends SegmentAdapter<D, SegmentViewHolder<D>> {
        @NonNull
        @Override
        protected SegmentViewHolder<D> onCreateViewHolder(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup,
                                                         int viewType) {
            TextView text = new TextView(layoutInflater.getContext());
            int padding = Math.round(10 * text.getResources().getDisplayMetrics().density);
            text.setPadding(padding, padding, padding, padding);
            text.setGravity(Gravity.CENTER);
            text.setSingleLine(false);
            return new SegmentViewHolder<D>(text) {
                @Override
                protected void onSegmentBind(D segmentData) {
                    text.setText(String.valueOf(segmentData));
                }
            };
        }
    }
}
