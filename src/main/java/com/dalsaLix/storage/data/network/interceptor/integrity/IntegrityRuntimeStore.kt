/*
 * Holds process-wide, in-memory integrity state shared by the integrity classes, held in atomics
 * so threads can read and swap values without extra locking. certChain caches the active key's
 * chain; IntegrityKeyManager sets it on key creation and clears it whenever the key may be
 * replaced.
 */
package com.dalsaLix.storage.data.network.interceptor.integrity

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

internal object IntegrityRuntimeStore {
    val challenge = AtomicReference<String?>(null)
    val challengeUrl = AtomicReference<String?>(null)
    val challengeBody = AtomicReference<String?>(null)
    val certChain = AtomicReference<String?>(null)
    /**
     * Typed as ReentrantLock but created as HolderAwareLock, which requestLockHolder casts back to
     * read its holder.
     */
    val requestLock: ReentrantLock = HolderAwareLock()
    val isPlayIntegrityHeld = AtomicBoolean(false)

    internal val requestLockHolder
        get() = (requestLock as HolderAwareLock).holder
}
