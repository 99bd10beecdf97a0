package com.dalsaLix.manager.ads.own

import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.feature.advertisement.data.OwnAd
import com.dalsaLix.feature.advertisement.data.OwnAdAssets
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.advertisement.PersistedOwnAd
import com.dalsaLix.storage.domain.model.advertisement.group
import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper

/**
 * The own-ad reserve: ads fetched ahead of their slot, kept in order in the preferences so that
 * they outlive the process. Records are keyed by view key; the depth is read on each use.
 */
class OwnAdsPool(
    private val adsPreferenceHelper: AdsPreferenceHelper,
    private val depth: () -> Int,
) {

    private val records: MutableList<PersistedOwnAd> by lazy { adsPreferenceHelper.persistedOwnAds.toMutableList() }

    val size: Int
        @Synchronized get() = records.size

    @Synchronized
    fun hasRoom(): Boolean = records.size < depth()

    /** Adds the ad at the tail; false when the pool is full or already holds its view key. */
    @Synchronized
    fun enqueue(ad: PersistedOwnAd): Boolean {
        if (!hasRoom() || records.any { it.data.viewKey == ad.data.viewKey }) return false
        records.add(ad)
        save()
        return true
    }

    @Synchronized
    fun remove(viewKey: String): PersistedOwnAd? {
        val index = records.indexOfFirst { it.data.viewKey == viewKey }
        if (index < 0) return null
        return records.removeAt(index).also { save() }
    }

    /** Keeps the records that [isValid] accepts, drops the rest, and returns the kept ones. */
    @Synchronized
    fun restore(isValid: (PersistedOwnAd) -> Boolean): List<PersistedOwnAd> {
        val kept = records.filter(isValid)
        if (kept.size != records.size) {
            records.retainAll(kept)
            save()
        }
        return kept.toList()
    }

    /** The first record of each placement group, in pool order. */
    @Synchronized
    fun headsPerGroup(): List<PersistedOwnAd> =
        records.filter { it.placementOrNull() != null }.distinctBy { it.placementOrNull()!!.group() }

    /** Sets the cache instance id of the record with [viewKey]; returns the id, or null if absent. */
    @Synchronized
    fun updateInstanceId(viewKey: String, instanceId: String): String? {
        val index = records.indexOfFirst { it.data.viewKey == viewKey }
        if (index < 0) return null
        if (records[index].instanceId != instanceId) {
            records[index] = records[index].copy(instanceId = instanceId)
            save()
        }
        return instanceId
    }

    /**
     * The oldest record of [placement]'s group that is still valid and not in the cache yet.
     * Records found invalid on the way are dropped.
     */
    @Synchronized
    fun nextForPromotion(
        placement: AdPlacement,
        isValid: (PersistedOwnAd) -> Boolean,
        isCached: (PersistedOwnAd) -> Boolean,
    ): PersistedOwnAd? {
        val group = placement.group()
        val stale = records.filter { it.placementOrNull()?.group() == group && !isValid(it) }
        if (stale.isNotEmpty()) {
            records.removeAll(stale)
            save()
        }
        return records.firstOrNull { it.placementOrNull()?.group() == group && !isCached(it) }
    }

    private fun save() {
        adsPreferenceHelper.persistedOwnAds = records.toList()
    }
}

fun PersistedOwnAd.placementOrNull(): AdPlacement? = AdPlacement.entries.firstOrNull { it.name == placement }

// Only ads from the own backend are persisted, so a restored record is a Remote ad.
fun PersistedOwnAd.toAdHolder(): AdHolder = AdHolder(ownAd = OwnAd(OwnAdAssets(data), AdsProvider.AdsProviderRemote))
