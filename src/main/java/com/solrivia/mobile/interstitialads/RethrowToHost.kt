package com.solrivia.mobile.interstitialads

import android.os.Handler
import android.os.Looper

/**
 * Throws a publisher callback's failure on the main thread, outside the SDK's coroutines, so the
 * host app sees it as its own uncaught exception.
 */
internal fun rethrowToHost(e: Throwable) {
    Handler(Looper.getMainLooper()).post { throw e }
}
