package com.evnemex.async_tasks.callback;

/**
 * Called once when an export ends; the flag reports whether it succeeded.
 */
public interface ExportCallback {
    void onFinished(boolean success);
}
