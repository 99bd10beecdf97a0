package com.dalsaLix.storage.data.network.interceptor.integrity

import java.util.concurrent.locks.ReentrantLock

/**
 * A [ReentrantLock] that exposes its owning thread — [ReentrantLock.getOwner]
 * is `protected`.
 */
internal class HolderAwareLock : ReentrantLock() {
    /**
     * Null when no thread holds the lock. The value is a snapshot and can change right after it is
     * read.
     */
    val holder: Thread? get() = owner
}
