package com.solrivia.mobile.js

import com.solrivia.mobile.SyncLock

/**
 * Maps ad ids to their module sets for the shared-engine path. Ad ids are minted here
 * (monotonic `a1`/`a2`/...), so they never repeat.
 *
 * [tearDown] does not release the handles itself; it returns them for the caller to release.
 */
class AdSessionRegistry {
    private val lock = SyncLock()
    private val sessionMap = LinkedHashMap<String, AdModuleSet>()

    // The handle of each joined session, keyed by its ad id.
    private val handleMap = LinkedHashMap<String, AdSessionHandle>()

    // Set by [tearDown]: a later [join] returns null.
    private var tornDown = false
    /**
     * One counter serves both mint and join, so their ids never collide. For example, mint gives
     * a1 and a following join gives a2.
     */
    private var counter = 0L

    /** A fresh session id. Monotonic, so it never collides with a live or released one. */
    fun mint(): String = lock.withLock {
        counter++
        "a$counter"
    }

    /** Publishes a session under a caller-minted id. */
    fun register(adId: String, modules: AdModuleSet) = lock.withLock {
        // Neither checks tornDown nor records a handle, so tearDown never returns a handle for
        // this session.
        sessionMap[adId] = modules
    }

    /**
     * Registers [modules] and [handle] under a fresh id in one step under the lock. Returns
     * null once the registry was torn down.
     */
    fun join(modules: AdModuleSet, handle: AdSessionHandle): String? = lock.withLock {
        // The gate is checked and the entry inserted under one lock, so no join lands after
        // tearDown has collected the handles.
        if (tornDown) null else {
            counter++
            "a$counter".also {
                sessionMap[it] = modules
                handleMap[it] = handle
            }
        }
    }

    fun unregister(adId: String): AdModuleSet? = lock.withLock {
        // Drops both entries together and returns the module set, or null for an unknown id.
        handleMap.remove(adId)
        sessionMap.remove(adId)
    }

    /**
     * Closes the gate on further [join]s and returns the handles of the joined sessions so the
     * caller can release each of them.
     */
    fun tearDown(): List<AdSessionHandle> = lock.withLock {
        tornDown = true
        // The maps are not cleared, so sessions stay listed until they are unregistered.
        handleMap.values.toList()
    }

    /** The session's module set, or null if the id is null or not registered. */
    fun modules(adId: String?): AdModuleSet? =
        adId?.let { id -> lock.withLock { sessionMap[id] } }

    fun liveSessions(): List<Pair<String, AdModuleSet>> = lock.withLock {
        // Snapshot in insertion order, safe to iterate outside the lock.
        sessionMap.map { it.key to it.value }
    }
}
