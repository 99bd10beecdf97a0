package com.solrivia.mobile.js

import com.solrivia.mobile.SolriviaMobileInternal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Resolves the JavaScript engine for one ad. Under the shared engine the handle joins the
 * SDK's [AdSessionRegistry], receives a session id and binds its channel to that session's
 * instance root; otherwise it builds an engine of its own through [ownEngineFactory].
 *
 * Resolution is serialized by [mutex] and cached, so only the first call decides the binding.
 *
 * @property modules The handle's module set.
 * @property ownEngineFactory Builds a per-ad engine bound to [modules].
 */
class AdSessionHandle(
    private val modules: AdModuleSet,
    private val ownEngineFactory: (AdModuleSet) -> JavaScriptEngine,
) {
    /**
     * The outcome of [resolve].
     *
     * @property engine The engine this ad runs on.
     * @property adId The joined session id, or null for an own engine.
     * @property registry The registry the session joined, or null for an own engine.
     * @property root The JS root for this ad: the session's instance root, or `adService`.
     */
    class Resolved(
        val engine: JavaScriptEngine,
        val adId: String?,
        val registry: AdSessionRegistry?,
        val root: String,
    )

    // Written once under [mutex].
    @Volatile
    private var cached: Resolved? = null
    /**
     * Volatile because the resolve fast path and isDestroyed read it without the mutex, and
     * invalidateForSdkTeardown writes it without the mutex.
     */
    @Volatile
    private var destroyed = false
    /**
     * Read and written only under mutex.
     */
    private var released = false
    private val mutex = Mutex()

    // Test seams.
    internal var internalProvider: () -> SolriviaMobileInternal? = { SolriviaMobileInternal.instance }

    @Volatile
    internal var afterResolveForTest: (() -> Unit)? = null

    internal val isDestroyed: Boolean get() = destroyed

    /**
     * Resolves the engine for this ad. The first call decides the binding: an own engine, or
     * the shared engine with its joined session id. Subsequent calls return the cached result.
     * A call after the session was destroyed throws [CancellationException].
     */
    suspend fun resolve(): Resolved {
        throwIfDestroyed()
        // If decide throws, cached stays null and the next call decides again.
        val resolved = cached ?: mutex.withLock {
            // Re-checked under the lock because teardown may have set destroyed while this call
            // waited for the mutex.
            throwIfDestroyed()
            // Checked again so that two racing callers run decide only once.
            cached ?: decide().also { cached = it }
        }
        afterResolveForTest?.invoke()
        return resolved
    }

    private suspend fun decide(): Resolved {
        throwIfDestroyed()
        val internal = internalProvider()
        if (internal != null) {
            try {
                // Wait for SDK init; failures other than cancellation are logged and the
                // decision goes on.
                internal.awaitInitBounded()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it is not logged as an init failure.
                throw e
            } catch (e: Throwable) {
                internal.logSessionEvent("ad-session-init-wait-failed", e.message)
            }
        }
        // The init wait can suspend, and teardown may have happened meanwhile.
        throwIfDestroyed()
        val registry = internal?.adSessionRegistry
        if (internal != null && registry != null && singleEngineNegotiated(internal)) {
            val adId = registry.join(modules, this)
            if (adId == null) {
                // The registry was torn down: mark this handle destroyed and cancel the bind.
                invalidateForSdkTeardown()
                throw CancellationException(DESTROYED_MESSAGE)
            }
            val root = BridgeProtocol.instanceRoot(adId)
            // Bind the channel to this session's instance root.
            modules.webViewChannel.bindJsRoot(root)
            return Resolved(internal.sharedEngine, adId, registry, root)
        }
        // Fallback when there is no SDK instance, no registry, or levels below 2.
        return Resolved(ownEngineFactory(modules), null, null, "adService")
    }

    /**
     * The shared engine is used only when the bundle declares bridge capability 2 or higher
     * and the bridge level is 2 or higher.
     */
    private fun singleEngineNegotiated(internal: SolriviaMobileInternal): Boolean =
        internal.bundleBridgeCapability >= 2 && internal.bridgeLevel >= 2

    internal fun throwIfDestroyed() {
        if (destroyed) throw CancellationException(DESTROYED_MESSAGE)
    }

    /** Current resolution without triggering one. */
    fun resolvedOrNull(): Resolved? = cached

    /**
     * Marks the handle destroyed and returns the cached resolution the first time it is
     * called; later calls return null.
     */
    suspend fun releaseForTeardown(): Resolved? {
        // Set before taking the lock so that a resolve waiting on the mutex throws on its re-check
        // instead of deciding.
        destroyed = true
        return mutex.withLock {
            // The released latch hands the cached resolution out at most once, even across
            // repeated teardown calls.
            if (released) null else {
                released = true
                cached
            }
        }
    }

    /**
     * Marks the handle destroyed so later [resolve] calls throw. The cached resolution and the
     * `released` latch are left untouched.
     */
    fun invalidateForSdkTeardown() {
        destroyed = true
    }

    private companion object {
        const val DESTROYED_MESSAGE = "ad session destroyed"
    }
}
