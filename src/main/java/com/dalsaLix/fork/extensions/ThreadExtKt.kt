@file:JvmName("ThreadExtKt")

package com.dalsaLix.fork.extensions

import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.Utilities

/** Posts to the main thread, after delayMillis when given. */
fun runOnUI(delayMillis: Long = 0L, runnable: Runnable) {
    AndroidUtilities.runOnUIThread(runnable, delayMillis)
}

/** Posts to the main thread after this many milliseconds. */
@JvmName("runOnUIAfter")
fun Long.runOnUI(runnable: Runnable) = runOnUI(this, runnable)

/** Runs off the main thread, on the shared background queue. */
fun runOnBackground(runnable: Runnable) {
    Utilities.globalQueue.postRunnable(runnable)
}
