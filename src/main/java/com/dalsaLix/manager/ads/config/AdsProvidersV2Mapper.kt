/*
 * Turns comma-separated "provider:value" config text into typed provider data through one shared
 * parser. The two wrappers pass in which providers to exclude and which values to accept.
 */
package com.dalsaLix.manager.ads.config

import com.dalsaLix.storage.domain.model.advertisement.AdsProvider

/**
 * Backfill is excluded and limits must be positive. The normalized raw is rebuilt only from the
 * entries that were kept, using each provider's rawName spelling.
 */
internal fun parseAdsProvidersV3(raw: String): ParsedAdsProvidersV2 {
    val parsed = parseProviderIntPairs(
        raw = raw,
        excludedProviders = setOf(AdsProvider.AdsProviderBackfill),
    ) { limit -> limit > 0 }
        .map { (provider, limit) -> AdsProviderLimit(provider = provider, limit = limit) }
    val normalizedRaw = parsed.joinToString(",") { entry ->
        "${entry.provider.rawName}:${entry.limit}"
    }
    return ParsedAdsProvidersV2(raw = normalizedRaw, providers = parsed)
}

/**
 * Only positive timeouts are kept, and each provider appears at most once.
 */
internal fun parseAdLoadTimeouts(raw: String): Map<AdsProvider, Int> {
    return parseProviderIntPairs(raw) { timeout -> timeout > 0 }.toMap()
}

internal fun parseProviderIntPairs(
    raw: String,
    excludedProviders: Set<AdsProvider> = emptySet(),
    isValueValid: (Int) -> Boolean = { true },
): List<Pair<AdsProvider, Int>> {
    // Blank input gives an empty list.
    if (raw.isBlank()) return emptyList()
    val seenProviders = mutableSetOf<AdsProvider>()
    val parsed = mutableListOf<Pair<AdsProvider, Int>>()
    raw.split(",").forEach { item ->
        val trimmed = item.trim()
        if (trimmed.isEmpty()) return@forEach
        val parts = trimmed.split(":")
        // Tokens with no colon or more than one colon, such as "x" or "x:1:2", are skipped.
        if (parts.size != 2) return@forEach
        val providerName = parts[0].trim()
        val provider = AdsProvider.entries.firstOrNull { candidate ->
            candidate.rawName.equals(providerName, ignoreCase = true)
        } ?: return@forEach
        // The provider is marked as seen before its value is parsed, so "x:abc,x:5" drops both
        // entries.
        if (provider in excludedProviders || !seenProviders.add(provider)) return@forEach
        val value = parts[1].trim().toIntOrNull() ?: return@forEach
        if (!isValueValid(value)) return@forEach
        parsed.add(provider to value)
    }
    return parsed
}
