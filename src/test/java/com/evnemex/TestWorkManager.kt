package com.evnemex

import android.content.Context
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.SerialExecutor
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import java.util.concurrent.Executor

/**
 * Stand-in for work-testing's WorkManagerTestInitHelper.initializeTestWorkManager(): the registry only
 * has work-testing >= 2.9.1, which needs work-runtime 2.9 (androidx.work.Clock), and 2.9 turned
 * Configuration.Provider into a Kotlin property. Same idea as the 2.7/2.8 helper (its
 * InstantWorkTaskExecutor): every executor runs inline, in-memory work database, installed as
 * WorkManager's delegate so each test can re-initialise it.
 */
object TestWorkManager {
    /**
     * Runs each task at once on the thread that calls it.
     */
    private val direct = Executor { it.run() }

    private object InstantTaskExecutor : TaskExecutor {
        /**
         * SerialExecutor still keeps order: a task posted while another runs waits until that one
         * ends.
         */
        private val serial = SerialExecutor(direct)
        /**
         * The "main thread" here is the caller's thread, so callbacks run before the post returns.
         */
        override fun postToMainThread(runnable: Runnable) = runnable.run()
        override fun getMainThreadExecutor(): Executor = direct
        override fun executeOnBackgroundThread(runnable: Runnable) = runnable.run()
        override fun getBackgroundExecutor(): SerialExecutor = serial
    }

    fun initialize(context: Context, base: Configuration = Configuration.Builder().build()): WorkManagerImpl {
        val config = Configuration.Builder(base).setExecutor(direct).setTaskExecutor(direct).build()
        // true selects an in-memory work database, so no work state carries over between tests.
        val wm = WorkManagerImpl(context, config, InstantTaskExecutor, /* useTestDatabase = */ true)
        // getInstance now returns this instance; a later initialize replaces it.
        WorkManagerImpl.setDelegate(wm)
        return wm
    }
}
