/*
 * Picks one ad out of two candidates, highest and legacy, using a mode derived from AdsConfig. The
 * modes are provider priority, remote-first, or price by CPM with priority as the fallback.
 */
package com.dalsaLix.manager.ads

import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.manager.ads.config.AdSelectionMode
import com.dalsaLix.manager.ads.config.AdsConfig
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider

object AdSelectionPolicy {

    enum class Mode {
        LEGACY, OWN_FIRST, PRICE
    }

    /**
     * A disabled ads core v2 forces LEGACY, whatever adSelectionMode says.
     */
    fun modeFor(config: AdsConfig): Mode = when {
        !config.isAdsCoreV2Enabled -> Mode.LEGACY
        config.adSelectionMode == AdSelectionMode.PRICE -> Mode.PRICE
        else -> Mode.OWN_FIRST
    }

    fun select(
        mode: Mode,
        highest: AdHolder?,
        legacy: AdHolder?,
        priceCpmOf: (AdHolder) -> Double?,
        priorityOf: (AdsProvider?) -> Int,
    ): AdHolder? {
        // When one side is missing, the other is returned unchanged, possibly null.
        if (highest == null) return legacy
        if (legacy == null) return highest

        return when (mode) {
            Mode.LEGACY -> byPriority(highest, legacy, priorityOf)
            // Keeps highest only when its provider is remote; otherwise legacy wins, whatever the
            // prices.
            Mode.OWN_FIRST -> if (highest.provider == AdsProvider.AdsProviderRemote) {
                highest
            } else {
                legacy
            }
            Mode.PRICE -> {
                val highestCpm = priceCpmOf(highest)
                val legacyCpm = priceCpmOf(legacy)
                when {
                    // Equal CPMs favor highest, so 2.0 against 2.0 picks highest, while a missing
                    // CPM on either side defers to priority.
                    highestCpm != null && legacyCpm != null ->
                        if (highestCpm >= legacyCpm) highest else legacy
                    else -> byPriority(highest, legacy, priorityOf)
                }
            }
        }
    }

    // Lower priority value wins
    private fun byPriority(
        first: AdHolder,
        second: AdHolder,
        priorityOf: (AdsProvider?) -> Int,
    ): AdHolder = if (priorityOf(first.provider) < priorityOf(second.provider)) first else second
}
