package com.evnemex.managecloud

import java.util.concurrent.Executor

// Runs the listener on the calling thread.
internal class DirectExecutorDownloadVideo : Executor {
    /**
     * Runs the listener on the thread that completes the future.
     */
    override fun execute(r: Runnable) {
        r.run()
    }
}
