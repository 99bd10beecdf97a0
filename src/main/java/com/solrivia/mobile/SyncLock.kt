package com.solrivia.mobile

/** A plain monitor lock; [withLock] runs a block while holding it. */
class SyncLock {
    inline fun <T> withLock(block: () -> T): T = synchronized(this) { block() }
}
