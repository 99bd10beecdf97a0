/*
 * Shows one banner ad at a time inside a host FrameLayout and reports the outcome through
 * Callbacks. It tries a list of provider attempt entries in order until one loads. attach either
 * reuses a banner that is already shown or starts a fresh request identified by reqId. tryNext
 * then walks attemptEntries, arming a 24-second timeout for each attempt, and the load listener
 * swaps the loaded view into the container. Refresh failures, impressions and height changes feed
 * back into the same state. Public calls post their work to the UI thread. detach only hides a
 * shown banner so a later attach can move it, while destroy tears everything down.
 */
package com.dalsaLix.manager.ads.helper.banner

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.FrameLayout
import com.dalsaLix.manager.ads.AdErrorClassifier
import com.dalsaLix.manager.ads.AdRevenueInfo
import com.dalsaLix.manager.ads.NetHealthAdsRegistry
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.ui.ads.AdViewSurface
import com.dalsaLix.ui.ads.AdViewabilityState
import com.dalsaLix.ui.ads.AdViewabilityTracker
import java.util.concurrent.atomic.AtomicBoolean
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.FileLog
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.LaunchActivity

class MiniAppBannerController {

    /**
     * Events reported to the host; endActiveRequest sends onEnded when the request had shown a
     * banner and onFailed when it ended without one.
     */
    interface Callbacks {
        fun onShown(heightDp: Int, rawName: String?)
        fun onHeightChanged(heightDp: Int)
        fun onClicked(rawName: String?, adSource: String?)
        fun onImpression(rawName: String?, info: AdRevenueInfo?)
        fun onViewableImpression(rawName: String?, adSource: String?)
        fun onViewQuality(rawName: String?, adSource: String?, state: AdViewabilityState?)
        fun onFailed(reason: String?, code: Int?, description: String?)
        fun onEnded(reason: String?, code: Int?, description: String?)
    }

    companion object {
        /**
         * Upper bound applied to every height a handler reports before it is used for layout or
         * passed to callbacks; for example, 250 becomes 100 and -5 becomes 0.
         */
        private const val MAX_BANNER_HEIGHT_DP = 100
    }

    private val taggedTimber = TaggedTimber("MiniAppBannerController")

    private var container: FrameLayout? = null
    private var callbacks: Callbacks? = null

    /**
     * Provider order for the current request, after the last successful provider has been moved to
     * the front; attemptIndex points at the next entry tryNext will take.
     */
    private var attemptEntries: List<BannerAttemptEntry> = emptyList()
    private var attemptIndex = 0
    /**
     * Last failure seen during the current request, handed to onFailed or onEnded when the list
     * runs out; cleared on a fresh attach and on destroy.
     */
    private var lastFailureCode: Int? = null
    private var lastFailureDescription: String? = null
    private var currentPlacement: String? = null

    /**
     * Null means no request is active; listener callbacks compare it with the reqId they captured,
     * so results from an older request are dropped.
     */
    private var activeReqId: String? = null
    /**
     * Decides whether the end of the request is reported as onEnded or onFailed.
     */
    private var activeReqShown = false

    /**
     * Kept across requests so the next attach tries this provider first; cleared when every
     * attempt of a request is exhausted, but not by destroy.
     */
    private var lastSuccessfulProvider: AdsProvider? = null
    /**
     * Counts refresh failures in a row on the live handler; two in a row demote it, and a load or
     * an impression resets the count to 0.
     */
    private var consecutiveRefreshFails = 0
    private var currentHeightDp = 0

    /**
     * Handler being loaded or shown; currentHandlerAttached becomes true only after its view has
     * been added to the container.
     */
    private var currentHandler: BannerAttemptHandler? = null
    private var currentHandlerAttached = false
    /**
     * Handler demoted after refresh failures; it stays hidden in the container until a replacement
     * loads or the request ends, so the slot is not emptied in the meantime.
     */
    private var previousHandler: BannerAttemptHandler? = null
    /**
     * Timeout of the attempt in flight, cancelled when that attempt completes, on a soft detach
     * with nothing shown, and on destroy.
     */
    private var currentAttemptTimeout: Runnable? = null
    private var viewabilityTracker: AdViewabilityTracker? = null

    /**
     * Reads activeReqId, which is set only once the posted attach runs, so a call made right after
     * attach may still return false.
     */
    fun isAttached(): Boolean = activeReqId != null

    fun attach(
        container: FrameLayout,
        reqId: String,
        placement: String?,
        attemptEntries: List<BannerAttemptEntry>,
        callbacks: Callbacks
    ) {
        // The work is posted to the UI thread, where the controller's fields are changed.
        AndroidUtilities.runOnUIThread {
            doAttach(container, reqId, placement, attemptEntries, callbacks)
        }
    }

    fun detach(reason: String) {
        AndroidUtilities.runOnUIThread {
            // Nothing to do when no request is active and no handler exists.
            if (activeReqId == null && currentHandler == null && previousHandler == null) return@runOnUIThread

            taggedTimber.d { "soft detach reason=$reason reqId=$activeReqId" }

            finishViewabilityTracking()
            activeReqId = null
            activeReqShown = false
            currentPlacement = null
            // With callbacks cleared, tryNext stops and listener events no longer reach the old
            // host.
            callbacks = null

            val handlerInFlight = currentHandler
            val handlerAttached = currentHandlerAttached
            // Nothing shown yet: the in-flight load is abandoned, with its timeout cancelled,
            // handlers destroyed and the container emptied and released, so the next attach starts
            // fresh.
            if (!handlerAttached) {
                currentAttemptTimeout?.let(AndroidUtilities::cancelRunOnUIThread)
                currentAttemptTimeout = null
                currentHandler = null
                attemptEntries = emptyList()
                attemptIndex = 0
                safeDestroy(handlerInFlight, "destroy in-flight handler on soft detach failed")
                safeDestroy(previousHandler, "destroy prev on soft detach failed")
                previousHandler = null
                collapseContainer("container cleanup on soft detach (no live handler)")
                container = null
                return@runOnUIThread
            }

            // A shown banner is only hidden; the handler, currentHandlerAttached, attemptEntries
            // and the container stay, so the next attach can move the same view through the reuse
            // path.
            runCatching { currentHandler?.setVisible(false) }
                .onFailure { taggedTimber.e(it) { "setVisible(false) failed" } }
            runCatching { container?.visibility = View.GONE }
                .onFailure { taggedTimber.e(it) { "container GONE failed" } }
        }
    }

    /**
     * Full teardown; unlike detach it also destroys a shown handler and resets the height and
     * refresh streak, but lastSuccessfulProvider survives.
     */
    fun destroy() {
        AndroidUtilities.runOnUIThread {
            taggedTimber.d { "destroy reqId=$activeReqId" }
            finishViewabilityTracking()
            currentAttemptTimeout?.let(AndroidUtilities::cancelRunOnUIThread)
            currentAttemptTimeout = null
            activeReqId = null
            activeReqShown = false
            val handlerToDestroy = currentHandler
            currentHandler = null
            currentHandlerAttached = false
            val prevToDestroy = previousHandler
            previousHandler = null
            attemptEntries = emptyList()
            attemptIndex = 0
            callbacks = null
            currentPlacement = null
            currentHeightDp = 0
            consecutiveRefreshFails = 0
            rememberFailure(null, null)
            collapseContainer("container cleanup on destroy failed")
            container = null
            // Handlers are destroyed only after the container has been emptied and released.
            safeDestroy(handlerToDestroy, "destroy handler failed")
            safeDestroy(prevToDestroy, "destroy prev handler failed")
        }
    }

    /**
     * Pauses viewability timing and the handler while the host is not visible; onHostResumed
     * undoes both.
     */
    fun onHostPaused() {
        AndroidUtilities.runOnUIThread {
            viewabilityTracker?.pause()
            currentHandler?.onHostPaused()
        }
    }

    fun onHostResumed() {
        AndroidUtilities.runOnUIThread {
            viewabilityTracker?.resume()
            currentHandler?.onHostResumed()
        }
    }

    fun onConfigurationChanged() {
        AndroidUtilities.runOnUIThread {
            currentHandler?.onConfigurationChanged()
        }
    }

    private fun doAttach(
        container: FrameLayout,
        reqId: String,
        placement: String?,
        attemptEntries: List<BannerAttemptEntry>,
        callbacks: Callbacks
    ) {
        this.container = container
        this.callbacks = callbacks
        currentPlacement = placement
        activeReqId = reqId
        activeReqShown = false

        // An already shown banner is moved into the new container instead of loading a new one
        val reused = currentHandler
        // Reuse path: a banner left shown by detach skips loading entirely; if the handler has no
        // view, the code falls through to a fresh load.
        if (currentHandlerAttached && reused != null) {
            val v = reused.view
            if (v != null) {
                if (v.parent !== container) {
                    (v.parent as? ViewGroup)?.let {
                        runCatching { it.removeView(v) }.onFailure { t ->
                            taggedTimber.e(t) { "reuse remove from old parent failed" }
                        }
                    }
                    // A stored height of 0 gives a WRAP_CONTENT frame, while 60 gives a 60 dp
                    // frame.
                    val h = currentHeightDp.coerceIn(0, MAX_BANNER_HEIGHT_DP)
                    runCatching {
                        container.removeAllViews()
                        container.addView(
                            v,
                            LayoutHelper.createFrame(
                                LayoutParams.WRAP_CONTENT,
                                if (h <= 0) LayoutParams.WRAP_CONTENT else h,
                                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                            )
                        )
                    }.onFailure { t ->
                        taggedTimber.e(t) { "reuse re-attach to new container failed" }
                    }
                }
                container.visibility = View.VISIBLE
                reused.setVisible(true)

                this.attemptEntries = reorderForStickyProvider(attemptEntries, lastSuccessfulProvider)
                // attemptIndex points past the reused provider so a later fallback continues after
                // it. For example, with lastSuccessfulProvider B, the list [A,B,C] becomes
                // [B,A,C], B is found at 0 and the index is 1, so A is tried next. A provider
                // missing from the list gives 0.
                val foundIndex = this.attemptEntries.indexOfFirst { it.provider == reused.provider }
                attemptIndex = if (foundIndex < 0) 0 else foundIndex + 1

                taggedTimber.d {
                    "attach reuse reqId=$activeReqId placement=$currentPlacement provider=${reused.provider.rawName} " +
                            "attemptIndex=$attemptIndex/${this.attemptEntries.size}"
                }
                // Marked shown, so the end of this request is reported as onEnded.
                activeReqShown = true
                runCatching {
                    callbacks.onShown(
                        currentHeightDp.coerceIn(0, MAX_BANNER_HEIGHT_DP),
                        reused.provider.rawName
                    )
                }
                    .onFailure { taggedTimber.e(it) { "reuse onShown failed" } }

                return
            }
        }

        // Fresh path: a handler that never showed, and any demoted one, are destroyed before
        // loading starts.
        val outgoingInFlight = currentHandler
        currentHandler = null
        currentHandlerAttached = false
        safeDestroy(outgoingInFlight, "destroy outgoing-in-flight failed")
        safeDestroy(previousHandler, "destroy stale prev on fresh attach failed")
        previousHandler = null

        this.attemptEntries = reorderForStickyProvider(attemptEntries, lastSuccessfulProvider)
        attemptIndex = 0
        // Clears the failure left by the previous request, so an exhausted request reports only
        // its own.
        rememberFailure(null, null)

        taggedTimber.d {
            "attach fresh reqId=$activeReqId placement=$currentPlacement attempts=${this.attemptEntries.size} " +
                    "order=${this.attemptEntries.map { it.provider.rawName }}"
        }
        tryNext()
    }

    private fun tryNext() {
        // Returns without effect once detach or destroy has cleared the request state.
        val reqId = activeReqId ?: return
        val callbacks = callbacks ?: return
        val container = container ?: return

        // All entries tried; clearing lastSuccessfulProvider means the next attach uses the list
        // in its given order.
        if (attemptIndex >= attemptEntries.size) {
            taggedTimber.e { "tryNext exhausted shown=$activeReqShown" }
            lastSuccessfulProvider = null
            endActiveRequest(callbacks, "no_fill", lastFailureCode, lastFailureDescription)
            return
        }

        val activity = LaunchActivity.instance
        if (activity == null) {
            taggedTimber.e { "tryNext no activity shown=$activeReqShown" }
            endActiveRequest(callbacks, "no_activity", null, null)
            return
        }

        // The index advances before the factory runs, so when a factory throws, the recursive
        // tryNext moves to the next entry instead of retrying the same one.
        val entry = attemptEntries[attemptIndex++]
        val handler = runCatching { entry.factory() }.getOrElse { t ->
            taggedTimber.e(t) { "factory failed" }
            FileLog.e(t)
            rememberFailure(null, "factory_failed: ${t.javaClass.simpleName}")
            tryNext()
            return
        }
        currentHandler = handler
        currentHandlerAttached = false

        // Shared by the timeout and the listener; whichever flips it first wins, so a load after a
        // timeout, or a timeout after a load, is ignored.
        val attemptCompleted = AtomicBoolean(false)
        val timeoutRunnable = Runnable {
            if (!attemptCompleted.compareAndSet(false, true)) return@Runnable
            taggedTimber.e { "tryNext attempt timeout | provider=${handler.provider.rawName}" }
            runCatching { handler.destroy() }.onFailure(taggedTimber::e)
            if (currentHandler === handler) currentHandler = null
            // If the request has changed, the timeout only destroys its handler and does not
            // continue the old request.
            if (activeReqId != reqId) return@Runnable
            rememberFailure(null, "attempt_timeout")
            tryNext()
        }
        currentAttemptTimeout = timeoutRunnable
        // 24 seconds per attempt; entries run one after another, so the worst-case wait grows with
        // the list length, for example 72 seconds for three entries.
        AndroidUtilities.runOnUIThread(timeoutRunnable, 24000L)

        handler.load(activity, object : BannerListener {
            override fun onLoaded(heightDp: Int) {
                // Checked before posting, so only the first of load, failure or timeout proceeds.
                if (!attemptCompleted.compareAndSet(false, true)) return
                NetHealthAdsRegistry.markLoadSuccess(handler.provider)
                AndroidUtilities.cancelRunOnUIThread(timeoutRunnable)
                if (currentAttemptTimeout === timeoutRunnable) currentAttemptTimeout = null
                AndroidUtilities.runOnUIThread {
                    // A load that lands after the request has changed is discarded.
                    if (activeReqId != reqId) {
                        runCatching { handler.destroy() }.onFailure(taggedTimber::e)
                        return@runOnUIThread
                    }
                    val v = handler.view
                    // A handler that reports a load but has no view is skipped like a failure, but
                    // without recording a failure reason.
                    if (v == null) {
                        runCatching { handler.destroy() }.onFailure(taggedTimber::e)
                        if (currentHandler === handler) currentHandler = null
                        tryNext()
                        return@runOnUIThread
                    }
                    val capped = heightDp.coerceIn(0, MAX_BANNER_HEIGHT_DP)
                    if (capped != heightDp) {
                        taggedTimber.e { "onLoaded heightDp=$heightDp capped to $capped (provider=${handler.provider.rawName})" }
                    }
                    runCatching {
                        // A handler demoted by a refresh fallback is released only now that a
                        // replacement is ready to take its place.
                        val staleToDestroy = previousHandler
                        previousHandler = null
                        safeDestroy(staleToDestroy, "destroy prev on swap failed")

                        // If anything in this block throws, the fields below stay unchanged: the
                        // handler remains current but unattached, and onShown is not sent.
                        container.removeAllViews()
                        container.addView(
                            v,
                            LayoutHelper.createFrame(
                                LayoutParams.WRAP_CONTENT,
                                if (capped > 0) capped else LayoutParams.WRAP_CONTENT,
                                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                            )
                        )
                        container.visibility = View.VISIBLE
                        currentHandlerAttached = true
                        lastSuccessfulProvider = handler.provider
                        currentHeightDp = capped
                        consecutiveRefreshFails = 0
                        activeReqShown = true
                        callbacks.onShown(capped, handler.provider.rawName)
                    }.onFailure { t ->
                        taggedTimber.e(t) { "addView / onShown failed" }
                    }
                }
            }

            override fun onLoadFailed(code: Int?, message: String?) {
                if (!attemptCompleted.compareAndSet(false, true)) return
                NetHealthAdsRegistry.markLoadError(
                    handler.provider,
                    AdErrorClassifier.forProvider(handler.provider, code)
                )
                AndroidUtilities.cancelRunOnUIThread(timeoutRunnable)
                if (currentAttemptTimeout === timeoutRunnable) currentAttemptTimeout = null
                AndroidUtilities.runOnUIThread {
                    if (activeReqId != reqId) return@runOnUIThread
                    runCatching { handler.destroy() }.onFailure(taggedTimber::e)
                    if (currentHandler === handler) currentHandler = null
                    rememberFailure(code, message)
                    tryNext()
                }
            }

            // Not guarded by attemptCompleted, because refresh failures can repeat for a handler
            // that already showed.
            override fun onRefreshFailed(code: Int?, message: String?) {
                NetHealthAdsRegistry.markLoadError(
                    handler.provider,
                    AdErrorClassifier.forProvider(handler.provider, code)
                )
                AndroidUtilities.runOnUIThread {
                    // Only the current handler of an active request counts; events from demoted or
                    // stale handlers are ignored.
                    if (!isLiveHandler(handler)) return@runOnUIThread
                    consecutiveRefreshFails++
                    taggedTimber.e { "refresh failed | provider=${handler.provider.rawName} code=$code msg=$message streak=$consecutiveRefreshFails" }
                    // For example, two failed refreshes in a row demote the handler on the second
                    // one, while a load or an impression between them resets the streak.
                    if (consecutiveRefreshFails >= 2) {
                        taggedTimber.e { "refresh failure streak hit 2 on ${handler.provider.rawName} — falling back to next provider" }
                        consecutiveRefreshFails = 0
                        rememberFailure(code, message)
                        safeDestroy(previousHandler, "destroy stale prev on refresh-fallback failed")
                        runCatching { handler.setVisible(false) }
                            .onFailure { t -> taggedTimber.e(t) { "setVisible(false) on demoted handler failed" } }
                        // The demoted handler's view stays in the container until the next load
                        // swaps it out or the request ends.
                        previousHandler = handler
                        currentHandler = null
                        currentHandlerAttached = false
                        tryNext()
                    }
                }
            }

            override fun onClicked() {
                AndroidUtilities.runOnUIThread {
                    // Clicks and impressions count only for the handler whose view is attached.
                    if (!isShowingHandler(handler)) return@runOnUIThread
                    val cb = this@MiniAppBannerController.callbacks ?: return@runOnUIThread
                    runCatching { cb.onClicked(handler.provider.rawName, handler.adSource) }
                        .onFailure(taggedTimber::e)
                }
            }

            override fun onImpression(revenueInfo: AdRevenueInfo?) {
                AndroidUtilities.runOnUIThread {
                    if (!isShowingHandler(handler)) return@runOnUIThread
                    NetHealthAdsRegistry.markImpression(handler.provider)
                    val cb = this@MiniAppBannerController.callbacks ?: return@runOnUIThread
                    consecutiveRefreshFails = 0
                    // Each impression ends the previous tracker before a new one is started for
                    // the same handler.
                    finishViewabilityTracking()
                    runCatching { cb.onImpression(handler.provider.rawName, revenueInfo) }
                        .onFailure(taggedTimber::e)
                    startViewabilityTracking(handler, cb)
                }
            }

            override fun onHeightChanged(heightDp: Int) {
                AndroidUtilities.runOnUIThread {
                    // The demoted handler is accepted as well, since its view may still sit in the
                    // container.
                    if (currentHandler !== handler && previousHandler !== handler) return@runOnUIThread
                    val capped = heightDp.coerceIn(0, MAX_BANNER_HEIGHT_DP)
                    if (capped != heightDp) {
                        taggedTimber.e { "onHeightChanged heightDp=$heightDp capped to $capped (provider=${handler.provider.rawName})" }
                    }
                    val v = handler.view ?: return@runOnUIThread
                    val container = this@MiniAppBannerController.container ?: return@runOnUIThread
                    // Only a view inside this controller's container is resized.
                    if (v.parent !== container) return@runOnUIThread
                    v.layoutParams = LayoutHelper.createFrame(
                        LayoutParams.WRAP_CONTENT,
                        if (capped > 0) capped else LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    )
                    v.requestLayout()
                    currentHeightDp = capped
                    // The height is recorded even after a soft detach, so a later reuse attach
                    // lays the view out with it, but the host is told only while a request is
                    // active.
                    if (activeReqId == null) return@runOnUIThread
                    val cb = this@MiniAppBannerController.callbacks ?: return@runOnUIThread
                    runCatching { cb.onHeightChanged(capped) }
                        .onFailure(taggedTimber::e)
                }
            }

            // Live means the current handler of an active request; showing additionally requires
            // that its view is attached.
            private fun isLiveHandler(h: BannerAttemptHandler): Boolean =
                activeReqId != null && currentHandler === h

            private fun isShowingHandler(h: BannerAttemptHandler): Boolean =
                isLiveHandler(h) && currentHandlerAttached
        })
    }

    /**
     * Empties and hides the container but keeps the reference, so a later attach or destroy can
     * still use it.
     */
    private fun collapseContainer(message: String) {
        container?.let {
            runCatching {
                it.removeAllViews()
                it.visibility = View.GONE
            }.onFailure { t -> taggedTimber.e(t) { message } }
        }
    }

    private fun endActiveRequest(
        cb: Callbacks,
        reason: String,
        code: Int?,
        description: String?
    ) {
        // Ends the request: stops tracking, releases the demoted handler and empties the
        // container. activeReqId is cleared only after the callback has run.
        finishViewabilityTracking()
        val toDestroy = previousHandler
        previousHandler = null
        safeDestroy(toDestroy, "destroy prev on end ($reason) failed")
        collapseContainer("container cleanup on end ($reason) failed")
        val shown = activeReqShown
        activeReqShown = false
        runCatching {
            // shown decides the event: a banner shown at any point in the request gives onEnded,
            // otherwise onFailed.
            if (shown) cb.onEnded(reason, code, description) else cb.onFailed(reason, code, description)
        }.onFailure { t ->
            taggedTimber.e(t) { "end ($reason) callback failed" }
            FileLog.e(t)
        }
        activeReqId = null
    }

    /**
     * Skipped when the config disables tracking or the handler has no view; time and fraction
     * thresholds come from AdsConfigManager.
     */
    private fun startViewabilityTracking(handler: BannerAttemptHandler, cb: Callbacks) {
        val cfg = AdsConfigManager.adsConfig
        if (!cfg.isViewableTrackingEnabled) return
        val view = handler.view ?: return
        val providerName = handler.provider.rawName
        val adSource = handler.adSource
        val tracker = AdViewabilityTracker(
            stateMs = cfg.viewableMinMs.toLong(),
            minVisibleFraction = cfg.viewableMinFraction,
            tickMs = cfg.viewableTickMs.toLong(),
            logger = { msg -> if (StorageGateway.isLogsEnabled()) taggedTimber.d { msg() } },
            onViewable = {
                runCatching { cb.onViewableImpression(providerName, adSource) }
                    .onFailure { if (StorageGateway.isLogsEnabled()) taggedTimber.e(it) { "onViewableImpression failed" } }
            },
            onFinished = { finished ->
                if (viewabilityTracker === finished) viewabilityTracker = null
                runCatching { cb.onViewQuality(providerName, adSource, finished.state) }
                    .onFailure { if (StorageGateway.isLogsEnabled()) taggedTimber.e(it) { "onViewQuality failed" } }
            }
        )
        // The impression is recorded on the tracker before it is stored and bound to the view.
        tracker.onImpression(adSource = adSource)
        viewabilityTracker = tracker
        tracker.bind(AdViewSurface(view))
    }

    private fun finishViewabilityTracking() {
        viewabilityTracker?.finish()
        viewabilityTracker = null
    }

    private fun safeDestroy(handler: BannerAttemptHandler?, message: String) {
        runCatching { handler?.destroy() }.onFailure { t ->
            taggedTimber.e(t) { message }
        }
    }

    // Moves the entry of the given provider to the front, keeping the order of the others
    private fun reorderForStickyProvider(
        list: List<BannerAttemptEntry>,
        provider: AdsProvider?
    ): List<BannerAttemptEntry> {
        // An index of 0 means the entry is already first, and -1 means it is absent; in both cases
        // the list is returned unchanged. For example, [A,B,C] with C gives [C,A,B].
        if (provider == null) return list
        val index = list.indexOfFirst { it.provider == provider }
        if (index <= 0) return list
        return listOf(list[index]) + list.subList(0, index) + list.subList(index + 1, list.size)
    }

    /**
     * Passing null for both clears the stored failure.
     */
    private fun rememberFailure(code: Int?, description: String?) {
        lastFailureCode = code
        lastFailureDescription = description
    }
}
