package com.solrivia.ads.adapter.applovin

import android.os.Handler
import android.os.Looper

/**
 * Runs the adapter's work on the main thread, where AppLovin's callbacks and the ad views expect
 * it.
 */
object UIThread {
    private val main = Handler(Looper.getMainLooper())

    /** Runs [block] now when called on the main thread, else posts it there. */
    @JvmStatic
    fun runOnUiThread(block: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) block.run() else main.post(block)
    }
}
