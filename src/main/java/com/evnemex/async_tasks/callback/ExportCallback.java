package com.evnemex.async_tasks.callback;

/**
 * Called once when an export ends; the flag reports whether the user must grant SD card access.
 */
public interface ExportCallback {
    void onFinished(boolean sdCardSelectionRequired);
}
