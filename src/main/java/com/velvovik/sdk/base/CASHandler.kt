/*
 * Runs the library's tasks in post order on one daemon thread. It records that thread so that
 * Services.deferTask can tell whether the caller is already on it.
 */
package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** Runs the library's tasks one at a time on its own thread. */
internal object CASHandler {

    @Volatile
    var thread: Thread? = null
        private set

    /**
     * The factory records the thread it makes; daemon status keeps the thread from holding the JVM
     * open.
     */
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "CAS.AI").also {
            it.isDaemon = true
            thread = it
        }
    }

    fun post(task: Runnable) = executor.execute(task)

    /**
     * The Callable's result is ignored, and it runs on the main thread after the delay.
     */
    fun awaitMain(delayMillis: Long, task: Callable<*>) {
        Handler(Looper.getMainLooper()).postDelayed({ task.call() }, delayMillis)
    }
}
