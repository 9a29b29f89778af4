/*
 * Shows a fixed two-row picker, with row 0 reading PHOTO and row 1 VIDEO. The tapped row's
 * position goes to the OnModeSelectedListener given to setOnItemClickListener.
 */
package com.evnemex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evnemex.secret.calculator.R;

public class CameraModeAdapter extends RecyclerView.Adapter<CameraModeAdapter.CameraModeViewHolder> {

    /**
     * onClick calls this without a null check, so setOnItemClickListener must run before any row
     * can be tapped.
     */
    private OnModeSelectedListener listener;

    @NonNull
    @Override
    public CameraModeAdapter.CameraModeViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cam_mode_switcher_adapter, viewGroup, false);
        return new CameraModeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CameraModeAdapter.CameraModeViewHolder holder, final int position) {
        // getItemCount is fixed at 2, so these two branches cover every row.
        if (position == 0) {
            holder.modeText.setText(R.string.PHOTO);
        } else if (position == 1) {
            holder.modeText.setText(R.string.VIDEO);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the final value from bind time, so the listener receives 0 for photo
                // and 1 for video.
                listener.onModeSelected(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return 2;
    }

    public void setOnItemClickListener(OnModeSelectedListener listener) {
        this.listener = listener;
    }

    public class CameraModeViewHolder extends RecyclerView.ViewHolder {

        TextView modeText;

        public CameraModeViewHolder(@NonNull View itemView) {
            super(itemView);

            modeText = itemView.findViewById(R.id.camera_mode_txt);
        }

    }

    public interface OnModeSelectedListener {

        void onModeSelected(int position);

    }

}
