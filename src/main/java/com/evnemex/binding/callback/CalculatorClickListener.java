package com.evnemex.binding.callback;

import android.view.View;

/**
 * Click listener of one calculator key: hands the key's id on to the binding that handles every key.
 */
public final class CalculatorClickListener implements View.OnClickListener {
    private final CalculatorClickHandler handler;
    private final int id;

    public CalculatorClickListener(CalculatorClickHandler handler, int id) {
        this.handler = handler;
        this.id = id;
    }

    @Override
    public void onClick(View v) {
        // Passes the id fixed at construction, so one handler serves every key and tells the keys
        // apart.
        handler.onClick(id, v);
    }

    public interface CalculatorClickHandler {
        void onClick(int id, View v);
    }
}
