/*
 * Decides whether the mini-app banner may be shown and builds the ordered factories used to try
 * each configured provider's banner. Showing requires a non-empty provider list that contains CAS,
 * with CAS not blocked in AdsManager. Factories follow config order; only CAS yields an entry, so
 * every other provider is dropped.
 */
package com.dalsaLix.manager.ads.helper.banner

import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.config.AdsConfig
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider

/**
 * CAS banner is gated on config providers + CAS blocked flag + a non-empty CAS
 * manager id (obtained lazily by [CasBannerHandler]).
 */
object AdsBannerHelper {

    @JvmStatic
    fun isBannerEnabled(): Boolean {
        val config = AdsConfigManager.adsConfig
        if (config.miniAppBannerProviders.isEmpty()) return false
        return AdsProvider.AdsProviderCas in config.miniAppBannerProviders &&
            !"com.dalsaLix.android".isBlank() &&
            !AdsManager.isCasBlocked
    }

    @JvmStatic
    fun buildAttemptFactories(): List<BannerAttemptEntry> =
        buildAttemptFactoriesFor(AdsConfigManager.adsConfig)

    internal fun buildAttemptFactoriesFor(config: AdsConfig): List<BannerAttemptEntry> {
        // distinct keeps first occurrences, so [Cas, Other, Cas] gives one CAS entry at the front.
        val providers = config.miniAppBannerProviders.distinct()
        val entries = mutableListOf<BannerAttemptEntry>()

        for (provider in providers) {
            when (provider) {
                AdsProvider.AdsProviderCas -> {
                    if (!"com.dalsaLix.android".isBlank()) {
                        entries.add(BannerAttemptEntry(provider) { CasBannerHandler { "com.dalsaLix.android" } })
                    }
                }
                else -> {
                    // Other providers have no banner handler
                }
            }
        }

        return entries
    }
}
