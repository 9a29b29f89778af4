/*
 * Callback run once with no arguments when an action completes.
 */
package com.evnemex.settings.callback;

public interface ActionCallback {

    void onDone();
}
