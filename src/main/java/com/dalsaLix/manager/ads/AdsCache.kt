package com.dalsaLix.manager.ads

import com.velvovik.sdk.nativead.NativeAdContent
import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.manager.ads.config.AdsConfig
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.manager.ads.reach.AdsDayLedger
import com.dalsaLix.storage.data.utils.extentions.isMinutesAgo
import com.dalsaLix.storage.data.utils.extentions.isZero
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.extentions.orZero
import com.dalsaLix.storage.domain.model.advertisement.AdOutcomeReason
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.advertisement.group
import com.dalsaLix.storage.domain.model.analytics.AdsAnalyticsSession
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.parseISODate
import io.sentry.SentryLevel
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class AdsCache(
    private val outcomeLedger: AdsOutcomeLedger = AdsOutcomeLedger(),
    private val isAdBusy: (AdPlacement, AdHolder) -> Boolean =
        { placement, ad -> AdsManager.isAdAlreadyRendered(placement, ad) || AdsManager.isAdOccupiedByHelper(ad) },
    private val isAdHeldOutsideCache: (AdPlacement, AdHolder) -> Boolean =
        { placement, ad -> isAdBusy(placement, ad) || AdsManager.isAdPendingRender(placement, ad) },
    private val releaseThirdPartyAd: (AdPlacement, AdHolder) -> Unit =
        { placement, ad -> AdsManager.destroyThirdPartyAd(placement, ad, false) },
    private val destroyThirdPartyAd: (AdPlacement, AdHolder) -> Unit =
        { placement, ad -> AdsManager.destroyThirdPartyAd(placement, ad) },
    private val schedulePrewarm: (AdPlacement) -> Unit =
        { placement -> AdsManager.schedulePrewarmForPlacement(placement) },
    private val promoteOwnReserve: (AdPlacement) -> AdHolder? =
        { placement -> AdsManager.promoteOwnReserve(placement) },
    private val peekOwnReserve: (AdPlacement) -> AdHolder? =
        { placement -> AdsManager.peekOwnReserve(placement) },
    private val onOwnAdShown: (AdPlacement, AdHolder) -> Unit =
        { _, ad -> AdsManager.onOwnAdShown(ad) },
    private val keepOwnReserveRecord: (AdHolder, String) -> String? =
        { ad, instanceId -> AdsManager.keepOwnReserveRecord(ad, instanceId) },
    private val warmUpCasPool: () -> Unit =
        { AdsManager.warmUpCasPool() },
    private val onCasPoolServed: (AdPlacement) -> Unit =
        { placement -> AdsManager.onCasPoolServed(placement) },
    private val destroyPooledAd: (AdHolder) -> Unit =
        { ad -> AdsManager.destroyPooledAd(ad) },
    private val adsConfigProvider: () -> AdsConfig = { AdsConfigManager.adsConfig },
) {
    private val taggedTimber = TaggedTimber("Ads CACHE")

    // Slot caches keyed by placement and provider; they are iterated while being modified.
    private val loadedOwnAds = ConcurrentHashMap<Pair<AdPlacement, AdsProvider>, AdHolder>()
    private val loadedAds =  ConcurrentHashMap<Pair<AdPlacement, AdsProvider>, AdHolder>()
    private val loadedAdsTime = ConcurrentHashMap<Any, Long>()
    private val loadDurations = ConcurrentHashMap<Any, Long>()
    private val adInstanceIds = ConcurrentHashMap<Any, String>()
    private val adSources = ConcurrentHashMap<Any, String>()
    private val renderedAds: MutableSet<Any> = ConcurrentHashMap.newKeySet()
    private val boundAds: MutableSet<Any> = ConcurrentHashMap.newKeySet()

    // The no-show CAS pool shared by all placements; guarded by its own monitor.
    private val casPool = ArrayDeque<AdHolder>()

    // Pool entries were registered under POOL. Rebinding makes the ledger record follow the slot
    // that now serves the ad.
    private fun bindFromPool(placement: AdPlacement, holder: AdHolder) {
        val key = adKey(placement, holder)
        val previousAd = loadedAds[key]
        if (StorageGateway.isLogsEnabled) taggedTimber.d("bindFromPool() | placement: $placement, previousAd: $previousAd, ad: $holder")
        evictReplacedAd(placement, previousAd, holder)
        loadedAds[key] = holder
        adInstanceIds[adInstanceKey(holder)]?.let { outcomeLedger.rebind(it, placement) }
    }

    // Pool entries close under POOL because they were never bound to a slot.
    private fun evictPoolEntry(holder: AdHolder, reason: AdOutcomeReason) {
        if (StorageGateway.isLogsEnabled) taggedTimber.d("evictPoolEntry() | reason: ${reason.rawName}, ad: $holder")
        // A pool creative was counted as loaded but never shown or evicted — close it now.
        emitOutcome(holder, AdPlacement.POOL, reason)
        forgetAdInstance(adInstanceKey(holder))
        destroyPooledAd(holder)
    }

    private fun evictReplacedAd(placement: AdPlacement, previousAd: AdHolder?, replacement: AdHolder?) {
        // Re-adding the same creative must not close its own funnel.
        if (previousAd == null || (replacement != null && previousAd.isSameAd(replacement))) return
        // The caller still overwrites the slot, so a held ad leaves the cache with its id intact.
        // settleReleasedAd or removeAdSafely closes it later.
        if (isAdHeldOutsideCache(placement, previousAd)) {
            // Still held outside the cache: its outcome is deferred.
            if (StorageGateway.isLogsEnabled) taggedTimber.d("evictReplacedAd() | outcome deferred, ad is still held | placement: $placement, ad: $previousAd")
            return
        }
        emitOutcome(
            previousAd,
            placement,
            if (isOwnAdExpired(previousAd)) AdOutcomeReason.EXPIRED_OWN_VALID_UNTIL
            else AdOutcomeReason.EVICTED_REPLACED
        )
        forgetAdInstance(adInstanceKey(previousAd))
        if (previousAd.isThirdPartyAd) releaseThirdPartyAd(placement, previousAd)
        // Both marks are dropped only after the outcome is closed, because emitOutcome reads the
        // bind mark.
        renderedAds.remove(adInstanceKey(previousAd))
        boundAds.remove(adInstanceKey(previousAd))
    }

    private fun getValidThirdPartyAd(placement: AdPlacement, ad: AdHolder?): AdHolder? {
        var previousAd = ad
        // Each pass either returns or removes the expired ad it found from loadedAds, so the
        // candidate set shrinks and the loop ends.
        while (true) {
            val thirdPartyAd = getThirdPartyAdForPlacement(placement, previousAd)
            if (thirdPartyAd == null) return null
            // The SDK's own expiry always applies. The cache's TTL applies only to creatives
            // flagged for a manual expiry check.
            if (thirdPartyAd.isExpired || (thirdPartyAd.isManualCheckExpired && isOurTtlExpired(thirdPartyAd))) {
                if (StorageGateway.isLogsEnabled) taggedTimber.d("getValidThirdPartyAd() | ad is expired | ad.title: ${thirdPartyAd.adAssets.title}")
                resetThirdPartyAdForPlacement(
                    ad = thirdPartyAd,
                    placement = placement,
                    reason = if (thirdPartyAd.isExpired) AdOutcomeReason.EXPIRED_SDK
                    else AdOutcomeReason.EXPIRED_OUR_TTL
                )
                // Once an expired ad is dropped, the previous ad is no longer excluded and may be
                // picked on the next pass.
                previousAd = null
            } else {
                return thirdPartyAd
            }
        }
    }

    private fun isOwnAdShowable(placement: AdPlacement, ad: AdHolder): Boolean {
        if (isOwnAdExpired(ad)) return false
        if (isAdBusy(placement, ad)) {
            if (StorageGateway.isLogsEnabled) taggedTimber.d("isOwnAdShowable() | own ad already rendered or occupied by helper | placement: $placement")
            return false
        }
        return true
    }

    private fun isTtlExpired(holder: AdHolder, validationIntervalInMinutes: Int): Boolean {
        val key = adInstanceKey(holder)
        val loadTime = loadedAdsTime[key].orZero()
        // A missing load time is stamped on first check, so the TTL runs from that check. With a
        // 30 minute TTL, an entry first checked at 12:00 expires at 12:30, not at once.
        if (loadTime.isZero()) {
            // No load time recorded: start the TTL clock now instead of treating
            // the ad as expired.
            if (StorageGateway.isLogsEnabled) taggedTimber.d("isTtlExpired() | no load time, starting the clock instead of expiring | ad.title: ${holder.adAssets.title}")
            loadedAdsTime[key] = now()
            return false
        }
        return isMinutesAgo(validationIntervalInMinutes.toLong(), loadTime)
    }

    private fun isValidOwnAdHolder(placement: AdPlacement, ad: AdHolder): Boolean {
        if (isOwnAdExpired(ad)) {
            // Looks up the slot the ad is cached under, so the outcome is attributed there rather
            // than to the asking placement.
            val contain = loadedOwnAds.entries.find { it.value.isSameAd(ad) }
            val existPlacement = contain?.key
            if (StorageGateway.isLogsEnabled) taggedTimber.d("isValidOwnAdHolder() | own ad expired | placement: ${existPlacement?.first ?: placement}, askedFor: $placement, validUntil: ${ad.ownAd?.assets?.data?.validUntil}")
            emitOutcome(ad, existPlacement?.first ?: placement, AdOutcomeReason.EXPIRED_OWN_VALID_UNTIL)
            existPlacement?.let { loadedOwnAds.remove(it) }
            forgetAdInstance(adInstanceKey(ad))
            return false
        }
        return isOwnAdShowable(placement, ad)
    }

    private fun resetThirdPartyAdForPlacement(
        ad: AdHolder,
        placement: AdPlacement,
        reason: AdOutcomeReason,
    ) {
        val containingPlacement = loadedAds.entries
            .find { it.value.isSameAd(ad) }
            ?.key
        val loadedPlacement = containingPlacement?.first ?: placement
        if (StorageGateway.isLogsEnabled) taggedTimber.d("resetThirdPartyAdForPlacement() | placement: $placement, loadedPlacement: $loadedPlacement, isCached: ${containingPlacement != null}, ad: $ad")
        emitOutcome(ad, loadedPlacement, reason)
        containingPlacement?.let { loadedAds.remove(it) }
        forgetAdInstance(adInstanceKey(ad))
        // Only CAS-backed creatives are destroyed here. Other ads are just dropped from the cache.
        if (ad.casNativeContent != null) {
            destroyThirdPartyAd(loadedPlacement, ad)
        }
        // The prewarm goes to the slot the ad was cached under, which can differ from the
        // requested placement within a group.
        schedulePrewarm(loadedPlacement)
    }

    private fun trackOutcome(
        placement: AdPlacement,
        provider: String,
        reason: AdOutcomeReason,
        loadedAt: Long,
        wasRendered: Boolean,
        // Only the startup sweep passes these: an ad that died in a past session
        // belongs to that session's funnel rather than the one that is starting now.
        sessionId: String? = null,
        adSource: String? = null,
    ) {
        if (StorageGateway.isLogsEnabled) taggedTimber.d("trackOutcome() | placement: $placement, provider: $provider, reason: ${reason.rawName}, wasRendered: $wasRendered, adSource: $adSource")
        // A zero load time reports an age of 0 instead of the time since the epoch. After clear()
        // has wiped the load times, a held ad closed later therefore reports age 0.
        AdsFunnelTracker.track(
            AnalyticsEvent.AdOutcome(
                placement,
                provider,
                reason,
                if (loadedAt.isZero()) 0L else now() - loadedAt,
                wasRendered,
                sessionId,
                adSource,
            )
        )
    }

    fun addAd(placement: AdPlacement, ad: AdHolder, loadDurationMs: Long? = null) {
        val key = adKey(placement, ad)
        val instanceKey = adInstanceKey(ad)
        // Negative durations are ignored. Null or negative leaves any earlier duration in place.
        loadDurationMs?.takeIf { it >= 0 }?.let { loadDurations[instanceKey] = it }
        // The load time is reset even when the same creative is added again, which restarts its
        // TTL.
        loadedAdsTime[instanceKey] = now()
        // Remember the CAS network the creative came from.
        ad.casContentInfo?.sourceName?.takeIf { it.isNotBlank() }?.let {
            adSources[instanceKey] = it
        }

        if (ad.ownAd != null) {
            val previousAd = loadedOwnAds[key]
            if (StorageGateway.isLogsEnabled) taggedTimber.d("addAd $placement provider:${key.second.rawName} ad:$ad previousAd: $previousAd")
            evictReplacedAd(placement, previousAd, ad)
            loadedOwnAds[key] = ad
        } else {
            val previousAd = loadedAds[key]
            if (StorageGateway.isLogsEnabled) taggedTimber.d("addAd $placement provider:${key.second.rawName} ad:$ad previousAd: $previousAd")
            evictReplacedAd(placement, previousAd, ad)
            loadedAds[key] = ad
        }
        // Registration runs after the slot is stored. An already registered creative keeps its id
        // and ledger record.
        registerAdInstance(placement, ad)
    }

    /**
     * Drops every cached ad and drains the CAS pool, closing the funnel for each
     * cached ad that is not held outside the cache.
     *
     * @param force Close the outcomes of held ads too and flush the outcome ledger.
     */
    fun clear(force: Boolean = false) {
        // Held ads are skipped without force. They stay out of the cache but keep their id, so a
        // later settle can still close them.
        loadedOwnAds.forEach { (key, ad) ->
            if (!force && isAdHeldOutsideCache(key.first, ad)) return@forEach
            // Own reserve ads keep their outcome record for the next launch sweep.
            val instanceId = adInstanceIds[adInstanceKey(ad)]
            // A non-null result means the reserve kept a ledger record. No outcome is emitted, so
            // the next launch sweep can close it.
            val restoredId = instanceId?.let { keepOwnReserveRecord(ad, it) }
            if (restoredId == null) {
                emitOutcome(ad, key.first, AdOutcomeReason.EVICTED_CACHE_CLEAR)
            } else {
                // The id is removed without closing, so nothing in this run emits an outcome for
                // it.
                adInstanceIds.remove(adInstanceKey(ad))
                // A different record was kept: void it so it is not counted twice.
                if (restoredId != instanceId) voidRestoredOwnAdRecord(restoredId)
            }
        }
        loadedAds.forEach { (key, ad) ->
            if (!force && isAdHeldOutsideCache(key.first, ad)) return@forEach
            emitOutcome(ad, key.first, AdOutcomeReason.EVICTED_CACHE_CLEAR)
        }
        loadedOwnAds.clear()
        // Iterates a copy, so release callbacks act on a fixed set of entries.
        loadedAds.toMap().forEach { (key, ad) ->
            releaseThirdPartyAd(key.first, ad)
        }
        loadedAds.clear()
        drainCasPool(AdOutcomeReason.EVICTED_CACHE_CLEAR)
        // Ids in adInstanceIds are not cleared here. Held ads stay closable, but with their load
        // times gone.
        loadedAdsTime.clear()
        loadDurations.clear()
        adSources.clear()
        renderedAds.clear()
        boundAds.clear()
        // The ledger is flushed only on a forced clear.
        if (force) outcomeLedger.flush()
        if (StorageGateway.isLogsEnabled) taggedTimber.d("Clear end")
    }

    /**
     * Drains the no-show CAS pool, closing the funnel for every parked creative.
     * Does not touch the slot caches.
     */
    fun drainCasPool(reason: AdOutcomeReason) {
        synchronized(casPool) {
            if (casPool.isEmpty()) return
            if (StorageGateway.isLogsEnabled) taggedTimber.d("drainCasPool() | reason: ${reason.rawName}, size: ${casPool.size}")
            // Iterates a copy, and the pool is cleared in one step afterwards.
            casPool.toList().forEach { holder ->
                // Pool entries are counted as loaded but never became a cache entry,
                // so without an explicit close they would break the balance.
                emitOutcome(holder, AdPlacement.POOL, reason)
                forgetAdInstance(adInstanceKey(holder))
                destroyPooledAd(holder)
            }
            casPool.clear()
        }
    }

    /**
     * Stashes a ready CAS ad into the no-show pool. Returns `false` when the pool is
     * full.
     */
    fun offerToCasPool(ad: AdHolder, loadDurationMs: Long?): Boolean {
        synchronized(casPool) {
            // Reclaim before judging the size, so expired creatives do not keep the pool full.
            purgeExpiredCasPoolLocked()
            // Capacity is depth plus in-flight loads. With depth 2 and 1 in flight, a fourth
            // creative is refused.
            if (casPool.size >= casPoolCapacity) {
                if (StorageGateway.isLogsEnabled) taggedTimber.d("offerToCasPool() | full | size: ${casPool.size}, ad: $ad")
                return false
            }
            val instanceKey = adInstanceKey(ad)
            loadDurationMs?.takeIf { it >= 0 }?.let { loadDurations[instanceKey] = it }
            loadedAdsTime[instanceKey] = now()
            ad.casContentInfo?.sourceName?.takeIf { it.isNotBlank() }?.let {
                adSources[instanceKey] = it
            }
            // Registered under POOL. bindFromPool rebinds the record when the ad is served.
            registerAdInstance(AdPlacement.POOL, ad)
            casPool.addLast(ad)
            if (StorageGateway.isLogsEnabled) taggedTimber.d("offerToCasPool() | size: ${casPool.size}, ad: $ad")
            return true
        }
    }

    fun removeAdSafely(
        placement: AdPlacement,
        adHolder: AdHolder,
        reason: AdOutcomeReason,
    ) {
        if (StorageGateway.isLogsEnabled) taggedTimber.d("removeAdSafely() | start | placement: $placement, adHolder: $adHolder, loadedAds.size: ${loadedAds.size}, loadedOwnAds.size: ${loadedOwnAds.size}")
        // Removes entries for the exact placement first, then the same creative under any
        // placement of the group.
        loadedAds.forEach { (key, ad) ->
            if (key.first == placement && ad.isSameAd(adHolder)) {
                emitOutcome(ad, key.first, outcomeReasonFor(ad, adHolder, reason))
                loadedAds.remove(key)
                forgetAdInstance(adInstanceKey(ad))
            }
        }
        // The ad may also sit under another placement of the same group.
        loadedAds.forEach { (key, ad) ->
            if (key.first.group() == placement.group() && ad.isSameAd(adHolder)) {
                emitOutcome(ad, key.first, outcomeReasonFor(ad, adHolder, reason))
                loadedAds.remove(key)
                forgetAdInstance(adInstanceKey(ad))
            }
        }
        loadedOwnAds.forEach { (key, ad) ->
            if (key.first.group() == placement.group() && ad.isSameAd(adHolder)) {
                // Own ads close with the given reason as is.
                emitOutcome(ad, key.first, reason)
                loadedOwnAds.remove(key)
                forgetAdInstance(adInstanceKey(ad))
            }
        }
        val rendered = reason == AdOutcomeReason.SHOWN ||
            reason == AdOutcomeReason.SHOWN_UNCONFIRMED
        // A shown ad is settled even while still held; any other held ad keeps its
        // outcome open until it is released.
        val stillHeld = !rendered && isAdHeldOutsideCache(placement, adHolder)
        // The close runs only after the loops above found nothing left cached. If a loop already
        // closed the ad, emitOutcome returns false and the load time is kept.
        if (!hasAd(adHolder) && !stillHeld && emitOutcome(adHolder, placement, reason)) {
            forgetAdInstance(adInstanceKey(adHolder))
        }
        // Runs for every reason, so render marks outlive the call while the ad is still held.
        forgetRenderMarkIfDestroyed(placement, adHolder)
        if (rendered && adHolder.ownAd != null) {
            // The own-ad callback fires only on a shown reason, not on other removals.
            onOwnAdShown(placement, adHolder)
        }
        if (StorageGateway.isLogsEnabled) taggedTimber.d("removeAdSafely() | end | placement: $placement, adHolder: $adHolder, loadedAds.size: ${loadedAds.size}, loadedOwnAds.size: ${loadedOwnAds.size}")
    }

    /**
     * Moves a CAS ad that was handed out but never shown back into the pool.
     *
     * Returns true when the ad is parked in the pool; false when it cannot rejoin
     * the pool (not registered, rendered, registration spent, expired or pool full).
     */
    fun returnToCasPoolIfUnshown(placement: AdPlacement, ad: AdHolder): Boolean {
        synchronized(casPool) {
            // Only CAS creatives under the new core can be pooled.
            if (!isCoreV2 || ad.casNativeContent == null) return false
            val key = adInstanceKey(ad)
            // An unregistered creative has already had its outcome closed, so it must not rejoin
            // the pool.
            if (!adInstanceIds.containsKey(key)) return false
            // Rendered but never bound is refused. Rendered and bound passes on to the
            // registration check.
            if (key in renderedAds && key !in boundAds) return false
            // A creative whose views were already registered once cannot be reused.
            if (isRegistrationSpent(ad)) return false
            // Already parked in the pool.
            if (casPool.any { it.isSameAd(ad) }) return true
            if (poolExpiryReason(ad) != null) return false
            if (casPool.size >= casPoolCapacity) return false
            // Every slot entry for this creative is dropped, so it lives only in the pool.
            loadedAds.entries.filter { it.value.isSameAd(ad) }.forEach { loadedAds.remove(it.key) }
            // The ledger record follows the ad back to POOL.
            adInstanceIds[key]?.let { outcomeLedger.rebind(it, AdPlacement.POOL) }
            // A parked pool ad is not rendered.
            renderedAds.remove(key)
            boundAds.remove(key)
            casPool.addLast(ad)
            if (StorageGateway.isLogsEnabled) taggedTimber.d("returnToCasPoolIfUnshown() | placement: $placement, size: ${casPool.size}, ad: $ad")
            return true
        }
    }

    private fun isOwnAdExpired(adHolder: AdHolder): Boolean {
        adHolder.ownAd?.assets?.data?.validUntil?.let { date ->
            val validUntilDate =
                try {
                    // A validUntil that fails to parse is reported and treated as never expiring.
                    date.parseISODate()
                } catch (error: Exception) {
                    if (StorageGateway.isLogsEnabled) taggedTimber.e(error, "isOwnAdExpired() | failed to parse validUntil: $date")
                    reportUnparseableValidUntil(date, error)
                    return false
                }

            // Uses >=, so an own ad is expired at exactly its validUntil.
            return now() >= validUntilDate
        }

        return false
    }

    private fun getAdsConfig(): AdsConfig = adsConfigProvider()

    fun getAdValidationIntervalInMinutes(): Int {
        return getAdsConfig().adValidationLimit
    }

    private fun getAdsProviders(): List<AdsProvider> = getAdsConfig().adsProviders

    private val isCoreV2: Boolean get() = getAdsConfig().isAdsCoreV2Enabled

    private fun getSelectionMode(): AdSelectionPolicy.Mode =
        AdSelectionPolicy.modeFor(getAdsConfig())

    /** Adds a restored own-ad reserve, dropping the ledger record of its previous instance. */
    fun addRestoredOwnAd(placement: AdPlacement, ad: AdHolder, previousInstanceId: String) {
        // The old record is dropped before addAd registers a new id, so one reserve never has two
        // open records.
        if (previousInstanceId.isNotBlank()) outcomeLedger.unregister(previousInstanceId)
        addAd(placement, ad)
    }

    /** Drops a ledger record without emitting an outcome. */
    fun voidRestoredOwnAdRecord(previousInstanceId: String) {
        if (previousInstanceId.isNotBlank()) outcomeLedger.unregister(previousInstanceId)
    }

    fun flushOutcomeLedger() = outcomeLedger.flush()

    /** Ledger id of the ad instance, null when it is not registered. */
    fun instanceIdOf(ad: AdHolder): String? = adInstanceIds[adInstanceKey(ad)]

    /**
     * Marks the creative as rendered. Returns `true` only for the first mark of
     * a given creative.
     */
    fun markRendered(ad: AdHolder): Boolean = renderedAds.add(adInstanceKey(ad))

    /**
     * Records that the creative was bound to a view and reports it to the day
     * ledger. Returns `true` only for the first bind of a given creative.
     */
    fun markBound(ad: AdHolder): Boolean {
        val key = adInstanceKey(ad)
        // The day ledger is told on every call, including repeat binds and creatives without an id
        // (null).
        AdsDayLedger.onCreativeBound(adInstanceIds[key])
        return boundAds.add(key)
    }

    /** Stores the SDK's source label for a registered ad, here and in the outcome ledger. */
    fun rememberAdSource(ad: AdHolder, adSource: String?) {
        // Blank or null labels are ignored.
        val source = adSource?.takeIf { it.isNotBlank() } ?: return
        val key = adInstanceKey(ad)
        // Only registered creatives get a label. A closed creative keeps none.
        adInstanceIds[key]?.let {
            adSources[key] = source
            outcomeLedger.rememberAdSource(it, source)
        }
    }

    /** Source label to attach to the funnel close; null while none is known. */
    fun adSourceOf(ad: AdHolder): String? =
        adSources[adInstanceKey(ad)] ?: ad.casContentInfo?.sourceName

    /** Load duration recorded for the ad, if any. */
    fun loadDurationOf(ad: AdHolder): Long? = loadDurations[adInstanceKey(ad)]

    private fun forgetAdInstance(key: Any) {
        loadedAdsTime.remove(key)
        loadDurations.remove(key)
    }

    /**
     * Finds a cached ad for [placement] that was not rendered yet and was loaded
     * no more than [tolerance] seconds ago.
     */
    private fun findFreshUnshownAd(placement: AdPlacement, tolerance: Int): AdHolder? {
        // A tolerance of zero or less never finds an ad.
        if (tolerance <= 0) return null
        // Third-party ads are preferred over own ads here.
        val thirdPartyAd = loadedAds.entries.find {
            it.key.first == placement &&
                !wasRendered(it.value) &&
                !isSecondsOld(it.value, tolerance)
        }?.value
        if (thirdPartyAd != null) return thirdPartyAd

        return loadedOwnAds.entries.find {
            it.key.first == placement &&
                !wasRendered(it.value) &&
                !isSecondsOld(it.value, tolerance)
        }?.value
    }

    /** Whether the holder is cached under a placement of the group [groupId]. */
    private fun isAdInGroup(holder: AdHolder, groupId: Int): Boolean {
        val entry = loadedAds.entries.find { it.value.isSameAd(holder) } ?: return false
        return entry.key.first.group() == groupId
    }

    /** Non-destructive look at the next unexpired pooled ad. */
    private fun peekCasPool(): AdHolder? =
        synchronized(casPool) { casPool.firstOrNull { poolExpiryReason(it) == null } }

    /** Drops the ad backed by failed CAS [content], from the pool or from the slot cache. */
    fun discardFailedAd(content: NativeAdContent, reason: AdOutcomeReason) {
        // Matches by content identity. The pool is checked first, then the slot cache. If neither
        // holds it, nothing happens.
        val pooled = synchronized(casPool) {
            casPool.firstOrNull { it.casNativeContent === content }?.also { casPool.remove(it) }
        }
        if (pooled != null) {
            evictPoolEntry(pooled, reason)
            return
        }
        val entry = loadedAds.entries.firstOrNull { it.value.casNativeContent === content } ?: return
        resetThirdPartyAdForPlacement(entry.value, entry.key.first, reason)
    }

    /** Closes a held own ad whose `validUntil` has passed and drops it from the cache. */
    fun expireHeldOwnAd(placement: AdPlacement, ad: AdHolder) {
        // Drops the cached entry, if any, and attributes the close to its slot.
        val previous = loadedOwnAds.entries.firstOrNull { it.value.isSameAd(ad) }
        previous?.key?.let(loadedOwnAds::remove)
        if (emitOutcome(ad, previous?.key?.first ?: placement, AdOutcomeReason.EXPIRED_OWN_VALID_UNTIL)) {
            forgetAdInstance(adInstanceKey(ad))
        }
    }

    /** Slot a cached ad currently sits in, null once it has left the cache. */
    fun placementOf(ad: AdHolder): AdPlacement? =
        loadedAds.entries.firstOrNull { it.value.isSameAd(ad) }?.key?.first

    /**
     * Closes the outcomes of records left over from a previous run. Records whose
     * id is in [expiredReserveIds] close as expired own ads, the rest as app kills.
     */
    fun reconcilePendingOutcomes(expiredReserveIds: Set<String>) {
        // The ids of creatives registered in this run are passed to the drain.
        for (record in outcomeLedger.drainPendingOutcomes(adInstanceIds.values.toSet())) {
            // Records whose placement name no longer matches an entry are skipped without a close.
            val placement = AdPlacement.entries.find { it.name == record.placement } ?: continue
            trackOutcome(
                placement = placement,
                provider = record.provider,
                reason = if (expiredReserveIds.contains(record.id)) AdOutcomeReason.EXPIRED_OWN_VALID_UNTIL
                else AdOutcomeReason.APP_KILLED,
                loadedAt = record.shownAtEpochMs,
                wasRendered = false,
                sessionId = record.sessionId,
                adSource = record.adSource,
            )
        }
    }

    /** Closes an ad that must not serve, without destroying it. */
    fun retireFailedAd(placement: AdPlacement, ad: AdHolder, reason: AdOutcomeReason) {
        val previous = loadedAds.entries.firstOrNull { it.value.isSameAd(ad) }
        previous?.key?.let(loadedAds::remove)
        if (emitOutcome(ad, previous?.key?.first ?: placement, reason)) {
            forgetAdInstance(adInstanceKey(ad))
        }
    }

    private fun registerAdInstance(placement: AdPlacement, holder: AdHolder) {
        val key = adInstanceKey(holder)
        // Idempotent, so re-adding or re-pooling keeps the first id.
        if (adInstanceIds.containsKey(key)) return
        val id = UUID.randomUUID().toString()
        adInstanceIds[key] = id
        outcomeLedger.register(
            id,
            placement,
            holder.provider?.rawName ?: "unknown",
            now(),
            AdsAnalyticsSession.sessionId,
            adSources[key] ?: holder.casContentInfo?.sourceName.orEmpty(),
        )
    }

    /** CAS ads are keyed by their content instance, own ads by the own-ad object. */
    private fun adInstanceKey(holder: AdHolder): Any =
        holder.casNativeContent?.let(::IdentityKey) ?: holder.ownAd ?: holder

    /** Reason to report for a cached entry; an entry that is not the requested ad is a slot mismatch. */
    private fun outcomeReasonFor(
        cached: AdHolder,
        requested: AdHolder,
        reason: AdOutcomeReason,
    ): AdOutcomeReason =
        if (cached.isSameAd(requested)) reason else AdOutcomeReason.EVICTED_SLOT_MISMATCH

    /**
     * Closes the ad's funnel exactly once. Returns true only when this call emitted
     * the outcome; false when the ad was not registered or was already closed.
     */
    private fun emitOutcome(holder: AdHolder, placement: AdPlacement, reason: AdOutcomeReason): Boolean {
        // This is the same per-creative key used by every map and set here, so the id, load time,
        // source and bind mark all belong to one creative.
        val key = adInstanceKey(holder)
        // Removing the id makes a double close impossible.
        val id = adInstanceIds.remove(key) ?: return false
        // The id is removed from the map before the ledger record is dropped. A second call for
        // the same creative then returns false and emits nothing.
        outcomeLedger.unregister(id)
        AdsDayLedger.onCreativeOutcome(id, reason.rawName)
        val provider = holder.provider?.rawName ?: "unknown"
        val loadedAt = loadedAdsTime[key].orZero()
        // The funnel's rendered flag reflects a bind to a view, not the render mark from
        // markRendered.
        val wasBound = key in boundAds
        // The source is taken out here, so after the close only the holder's own CAS info can
        // still supply a label.
        val adSource = adSources.remove(key) ?: holder.casContentInfo?.sourceName
        trackOutcome(
            placement = placement,
            provider = provider,
            reason = reason,
            loadedAt = loadedAt,
            wasRendered = wasBound,
            adSource = adSource,
        )
        return true
    }

    // Keys by object identity, not by equals, so two CAS content objects that compare equal still
    // count as separate creatives. The hash code must match that rule, so it uses the identity
    // hash.
    private class IdentityKey(private val target: Any) {
        override fun hashCode(): Int = System.identityHashCode(target)
        override fun equals(other: Any?): Boolean = other is IdentityKey && other.target === target
    }

    /**
     * Returns an ad for [placement], other than the [previous] one where possible.
     * Own and third-party candidates are chosen by [AdSelectionPolicy]; with the new
     * core a pooled CAS ad competes when no fresh third-party ad is cached, and is
     * taken out of the pool when it wins.
     */
    fun getAdForPlacement(placement: AdPlacement, previous: AdHolder?): AdHolder? {
        // This lookup drops expired own ads as a side effect, even when a third-party ad wins.
        val own = getValidOwnAd(placement)
        val thirdParty = getValidThirdPartyAd(placement, previous)

        // The legacy core never consults the pool.
        if (!isCoreV2) {
            return AdSelectionPolicy.select(
                AdSelectionPolicy.Mode.LEGACY, own, thirdParty,
                this::priceCpmOf, this::getProviderPriority,
            )
        }

        // A third-party ad other than the previous one wins over the pool; the pool
        // is only consulted without one.
        val selectedThirdParty =
            thirdParty?.takeUnless { previous != null && it.isSameAd(previous) }
        // The pool is purged and peeked only when no third-party ad other than the previous one is
        // cached.
        val pooled = if (selectedThirdParty == null) {
            synchronized(casPool) { purgeExpiredCasPoolLocked(); peekCasPool() }
        } else {
            null
        }
        // Falls back to the previous third-party ad only when the pool has nothing.
        val winner = AdSelectionPolicy.select(
            getSelectionMode(), own, selectedThirdParty ?: pooled ?: thirdParty,
            this::priceCpmOf, this::getProviderPriority,
        )
        // The pooled ad was only peeked: take it out of the pool for this placement.
        if (winner != null && pooled != null && winner.isSameAd(pooled)) return acquireCasFromPool(placement)
        return winner
    }

    /** CPM of an ad, null while unknown. */
    internal fun priceCpmOf(ad: AdHolder): Double? = ad.priceCpm

    /** Whether an own ad still passes its `validUntil` check. */
    fun isOwnAdStillValid(adHolder: AdHolder): Boolean = !isOwnAdExpired(adHolder)

    /**
     * Reports a `validUntil` that could not be parsed. The creative is still served
     * as never expiring, so the report makes it visible.
     */
    private fun reportUnparseableValidUntil(validUntil: String, error: Exception) {
        SentryHelper.captureIssue(
            "own_ad_valid_until_unparseable",
            "Own ad validUntil could not be parsed; the creative is treated as " +
                "never expiring",
            mapOf("valid_until" to validUntil.take(40)),
            error,
            SentryLevel.WARNING,
        )
    }

    private fun getValidOwnAd(placement: AdPlacement): AdHolder? {
        val ownAd =
            pickByPlacementPriority(placement, loadedOwnAds) { ad ->
                isValidOwnAdHolder(placement, ad)
            }
        // The reserve is tried only when no cached own ad passes validation.
        if (ownAd != null) return ownAd
        // Nothing cached is usable: try the own-ad reserve.
        return promoteOwnReserve(placement)?.takeIf { isOwnAdShowable(placement, it) }
    }

    /**
     * Non-destructive preview of the ad currently selectable for [placement]: same
     * selection as [getAdForPlacement], but expired entries are skipped instead of
     * dropped and a pooled ad is only peeked.
     */
    fun peekAdForPlacement(placement: AdPlacement, previous: AdHolder? = null): AdHolder? {
        val own = peekOwnAd(placement)
        val thirdParty = peekThirdPartyAd(placement, previous)
        if (!isCoreV2) {
            return AdSelectionPolicy.select(
                AdSelectionPolicy.Mode.LEGACY, own, thirdParty,
                this::priceCpmOf, this::getProviderPriority,
            )
        }
        return AdSelectionPolicy.select(
            getSelectionMode(), own, thirdParty ?: peekCasPool(),
            this::priceCpmOf, this::getProviderPriority,
        )
    }

    /**
     * Peeks at the selectable own ad for [placement], including the reserve,
     * without dropping expired holders or promoting the reserve.
     */
    private fun peekOwnAd(placement: AdPlacement): AdHolder? =
        pickByPlacementPriority(placement, loadedOwnAds) { ad ->
            isOwnAdShowable(placement, ad)
        } ?: peekOwnReserve(placement)?.takeIf { isOwnAdShowable(placement, it) }

    /**
     * Peeks at the selectable third-party ad for [placement] other than [previous],
     * without dropping expired holders.
     */
    private fun peekThirdPartyAd(placement: AdPlacement, previous: AdHolder?): AdHolder? =
        pickByPlacementPriority(placement, loadedAds) { ad ->
            (previous == null || !ad.isSameAd(previous)) && isThirdPartyAdShowable(placement, ad)
        }

    private fun isThirdPartyAdShowable(placement: AdPlacement, ad: AdHolder): Boolean =
        !isAdBusy(placement, ad) && !ad.isExpired && (!ad.isManualCheckExpired || !isOurTtlExpired(ad))

    /**
     * Picks an ad of the placement's group accepted by [include], preferring the exact
     * placement, then the provider order of [getProviderPriority].
     */
    private fun pickByPlacementPriority(
        placement: AdPlacement,
        ads: Map<Pair<AdPlacement, AdsProvider>, AdHolder>,
        include: (AdHolder) -> Boolean,
    ): AdHolder? {
        val groupId = placement.group()
        // Sorts the exact placement first, then by provider priority, where a lower number wins.
        return ads.asSequence()
            .filter { it.key.first.group() == groupId && include(it.value) }
            .sortedWith(
                compareBy<Map.Entry<Pair<AdPlacement, AdsProvider>, AdHolder>>(
                    { if (it.key.first == placement) 0 else 1 },
                    { getProviderPriority(it.value.provider) },
                )
            )
            .map { it.value }
            .firstOrNull()
    }

    /** Whether [adHolder] is cached, as a third-party or an own ad. */
    fun hasAd(adHolder: AdHolder): Boolean =
        loadedAds.values.any { it.isSameAd(adHolder) } ||
            loadedOwnAds.values.any { it.isSameAd(adHolder) }

    /** Whether an own ad with the given [viewKey] is cached. */
    fun isOwnAdCached(viewKey: String): Boolean =
        loadedOwnAds.values.any { it.ownAd?.assets?.data?.viewKey == viewKey }

    /** Whether no showable ad is cached for the placement, so a load is needed. */
    fun isSlotEmptyForLoading(placement: AdPlacement): Boolean =
        if (isCoreV2) getLoadedSlotCount(placement) == 0 else getLoadedAdCount(placement) == 0

    /** Whether the cache key of [ad] at [placement] is free in both caches. */
    fun hasFreeSlotFor(placement: AdPlacement, ad: AdHolder): Boolean {
        val key = adKey(placement, ad)
        return loadedAds[key] == null && loadedOwnAds[key] == null
    }

    /** 1 when [peekAdForPlacement] finds an ad for the placement, 0 otherwise. */
    fun getLoadedAdCount(placement: AdPlacement): Int =
        if (peekAdForPlacement(placement) != null) 1 else 0

    /** Whether the placement holds an unrendered ad loaded within the given seconds. */
    fun hasFreshUnshownAd(placement: AdPlacement, maxAdageInSeconds: Int): Boolean =
        findFreshUnshownAd(placement, maxAdageInSeconds) != null

    /** Whether the fresh unrendered ad of the placement is held outside the cache. */
    fun isFreshUnshownAdHeld(placement: AdPlacement, maxAdageInSeconds: Int): Boolean =
        findFreshUnshownAd(placement, maxAdageInSeconds)?.let {
            isAdHeldOutsideCache(placement, it)
        } ?: false

    private fun wasRendered(ad: AdHolder): Boolean = adInstanceKey(ad) in renderedAds

    /**
     * Drops the render and bind marks only once the creative is gone from the cache
     * and is not held outside it.
     */
    private fun forgetRenderMarkIfDestroyed(placement: AdPlacement, ad: AdHolder) {
        // Marks are kept while the creative can still be shown from the cache or a holder.
        if (!hasAd(ad) && !isAdHeldOutsideCache(placement, ad)) {
            renderedAds.remove(adInstanceKey(ad))
            boundAds.remove(adInstanceKey(ad))
        }
    }

    private fun isSecondsOld(ad: AdHolder, maxAdageInSeconds: Int): Boolean {
        val loadTime = loadedAdsTime[adInstanceKey(ad)].orZero()
        // An ad with no load time never counts as old. With tolerance 30, an ad loaded 31 s ago is
        // old and one loaded 30 s ago is not.
        return loadTime.isZero().not() &&
            now() - loadTime > TimeUnit.SECONDS.toMillis(maxAdageInSeconds.toLong())
    }

    /** Number of showable own and third-party ads cached for the placement's group. */
    fun getLoadedSlotCount(placement: AdPlacement): Int {
        // Showability is judged against the requested placement, even for entries of other
        // placements in the group.
        val groupId = placement.group()
        val own = loadedOwnAds.entries.count { (key, ad) ->
            key.first.group() == groupId && isOwnAdShowable(placement, ad)
        }
        val thirdParty = loadedAds.entries.count { (key, ad) ->
            key.first.group() == groupId && isThirdPartyAdShowable(placement, ad)
        }
        return own + thirdParty
    }

    /** Whether the ad is cached under exactly this placement. */
    fun isAdLoadedForPlacement(placement: AdPlacement, ad: AdHolder?): Boolean {
        if (ad == null) return false
        if (loadedAds.entries.any { it.key.first == placement && it.value.isSameAd(ad) }) return true
        return loadedOwnAds.entries.any { it.key.first == placement && it.value.isSameAd(ad) }
    }

    /**
     * Closes the outcome of a released ad once it is neither cached, pooled nor held
     * outside the cache, and drops its render marks.
     */
    fun settleReleasedAd(placement: AdPlacement, ad: AdHolder) {
        // Closes only once nothing references the ad any more. Otherwise it is a no-op.
        if (hasAd(ad) ||
            isInCasPool(ad) ||
            isAdHeldOutsideCache(placement, ad)
        ) return

        if (emitOutcome(ad, placement, AdOutcomeReason.EVICTED_SETTLED)) {
            forgetAdInstance(adInstanceKey(ad))
        }
        // Marks are cleared even when the outcome had already been closed elsewhere.
        renderedAds.remove(adInstanceKey(ad))
        boundAds.remove(adInstanceKey(ad))
    }

    /** Pool size ceiling: configured depth plus in-flight loads. */
    private val casPoolCapacity: Int
        get() = getAdsConfig().casPoolDepth + getAdsConfig().casPoolInFlight

    /** Current number of pooled ads. */
    fun casPoolSize(): Int = synchronized(casPool) { casPool.size }

    /** Evicts expired pooled ads and returns the remaining pool size. */
    fun purgeExpiredCasPool(): Int = synchronized(casPool) { purgeExpiredCasPoolLocked() }

    private fun isInCasPool(holder: AdHolder): Boolean =
        synchronized(casPool) { casPool.any { it.isSameAd(holder) } }

    /**
     * Whether the creative registers its views only once and has already been bound,
     * so it must not be bound again.
     */
    fun isRegistrationSpent(ad: AdHolder): Boolean =
        ad.registersViewsOnce && adInstanceKey(ad) in boundAds

    /** Creative age since load, null while the load time is unknown. */
    fun ageMsOf(ad: AdHolder): Long? {
        val loadedAt = loadedAdsTime[adInstanceKey(ad)].orZero()
        // A zero load time means unknown, so null is returned.
        return if (loadedAt.isZero()) null else now() - loadedAt
    }

    /** Requires the pool monitor to be held. */
    private fun purgeExpiredCasPoolLocked(): Int {
        // Uses the iterator to remove entries while walking the pool. Eviction, closing and
        // destroying run under the pool monitor.
        val iterator = casPool.iterator()
        while (iterator.hasNext()) {
            val holder = iterator.next()
            val reason = poolExpiryReason(holder) ?: continue
            iterator.remove()
            evictPoolEntry(holder, reason)
        }
        return casPool.size
    }

    /**
     * Pops the oldest unexpired creative from the pool and binds it to [placement],
     * or returns null. Expired entries are evicted on the way. A warm-up is
     * requested after the pool lock is released.
     */
    private fun acquireCasFromPool(placement: AdPlacement): AdHolder? {
        var acquired: AdHolder? = null
        synchronized(casPool) {
            while (true) {
                // Pops from the front: the oldest entries are served first and expired ones are
                // discarded.
                val holder = casPool.removeFirstOrNull() ?: break
                val expired = poolExpiryReason(holder)
                if (expired != null) {
                    evictPoolEntry(holder, expired)
                    continue
                }
                // Binds the pool entry to the requesting placement and
                // evicts the previous slot ad when it is replaced.
                bindFromPool(placement, holder)
                acquired = holder
                break
            }
        }
        // Served is reported only when an ad was handed out. The warm-up below always runs,
        // outside the lock.
        acquired?.let { onCasPoolServed(placement) }
        warmUpCasPool()
        return acquired
    }

    private fun poolExpiryReason(holder: AdHolder): AdOutcomeReason? =
        when {
            // SDK expiry is checked before the TTL. The TTL check may stamp a missing load time.
            holder.isExpired -> AdOutcomeReason.EXPIRED_SDK
            isTtlExpired(holder, getAdsConfig().casPoolTtlMinutes) -> AdOutcomeReason.EXPIRED_OUR_TTL
            else -> null
        }

    /** TTL gate of the slot cache, using [getAdValidationIntervalInMinutes]. */
    private fun isOurTtlExpired(holder: AdHolder): Boolean =
        isTtlExpired(holder, getAdValidationIntervalInMinutes())

    private fun getThirdPartyAdForPlacement(placement: AdPlacement, previous: AdHolder?): AdHolder? {
        val groupId = placement.group()
        val fromOwnGroup =
            pickByPlacementPriority(placement, loadedAds) { ad ->
                (previous == null || !ad.isSameAd(previous)) && !isAdBusy(placement, ad)
            }
        if (fromOwnGroup != null) return fromOwnGroup

        // Fall back to the previous ad while it is still cached in this group.
        if (previous != null && isAdInGroup(previous, groupId)) {
            return previous
        }

        return null
    }

    private fun adKey(placement: AdPlacement, holder: AdHolder): Pair<AdPlacement, AdsProvider> {
        // A missing provider is keyed as Remote, so it shares that slot.
        return placement to (holder.provider ?: AdsProvider.AdsProviderRemote)
    }

    internal fun getProviderPriority(provider: AdsProvider?): Int {
        if (provider == null) return Int.MAX_VALUE
        // Backfill is 1, Remote is 2, and any other provider is 0.
        val fp = if (provider == AdsProvider.AdsProviderBackfill) 1 else (if (provider == AdsProvider.AdsProviderRemote) 2 else 0)

        when (fp) {
            0 -> {
                // With providers [A, B], A is 0, B is 1, and an unlisted provider is 4 (size + 2).
                val index = getAdsProviders().indexOf(provider)
                return if (index >= 0) {
                    index
                } else {
                    getAdsProviders().size + 2
                }
            }

            1 -> {
                // Backfill always ranks after listed providers and unlisted Remote, at 3 for two
                // configured providers, whatever its position in the list.
                return getAdsProviders().size + 1
            }

            2 -> {
                // A listed Remote keeps its index. An unlisted Remote is 2 for two providers,
                // ahead of Backfill.
                val index = getAdsProviders().indexOf(provider)
                return if (index >= 0) {
                    index
                } else {
                    getAdsProviders().size
                }
            }
        }
        return Int.MAX_VALUE
    }
}
