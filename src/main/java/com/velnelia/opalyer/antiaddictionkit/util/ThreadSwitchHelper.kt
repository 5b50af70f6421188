package com.velnelia.opalyer.antiaddictionkit.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Moves work between the UI thread and a pool of background threads.
 */
class ThreadSwitchHelper private constructor() {

    companion object {
        private val instance = ThreadSwitchHelper()

        @JvmStatic
        fun getInstance() = instance
    }

    // Daemon threads, so a pending request never keeps the process alive.
    private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    /**
     * Runs at once when already on the UI thread, otherwise posts to it.
     */
    fun doOnUiThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else Handler(Looper.getMainLooper()).post(block)
    }

    fun doInBackGround(block: () -> Unit) {
        executor.execute(block)
    }
}
