package com.dalsaLix.manager.connection

/**
 * Elapsed-realtime milliseconds at which this process started.
 */
val processStartElapsedRealtime: Long by lazy {
    // Same clock as SystemClock.elapsedRealtime, so values subtract directly; read once.
    android.os.Process.getStartElapsedRealtime()
}
