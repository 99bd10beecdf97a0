/*
 * Parses comma-separated provider rawNames, ignoring case, into an ordered list.
 */
package com.dalsaLix.manager.ads.config

import com.dalsaLix.storage.domain.model.advertisement.AdsProvider

internal fun parseRewardedAdsProviders(raw: String): List<AdsProvider> {
    if (raw.isBlank()) return emptyList()
    val seen = mutableSetOf<AdsProvider>()
    val result = mutableListOf<AdsProvider>()
    raw.split(",").forEach { item ->
        val provider = item.trim().takeIf { it.isNotEmpty() }?.let { part ->
            AdsProvider.entries.firstOrNull { candidate ->
                candidate.rawName.equals(part, ignoreCase = true)
            }
        } ?: return@forEach
        // Backfill is skipped, and only the first occurrence of a provider keeps its position,
        // e.g. for rawNames x and y, "x, ,X,y" gives [x, y].
        if (provider == AdsProvider.AdsProviderBackfill || !seen.add(provider)) return@forEach
        result.add(provider)
    }
    return result
}

// Same parsing as parseRewardedAdsProviders.
internal fun parseAdsProviders(raw: String): List<AdsProvider> = parseRewardedAdsProviders(raw)
