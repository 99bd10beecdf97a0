package com.dalsaLix.manager.ads.config

import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.nativeAdPlacements

/**
 * Parses a comma-separated list of native ad placements, matched by enum name
 * or config name ignoring case. Unknown tokens are dropped.
 */
fun parsePrewarmPlacements(raw: String): Set<AdPlacement> {
    // Tokens are trimmed and case is ignored. Duplicates collapse into the set, and the input
    // order is lost.
    if (raw.isBlank()) return emptySet()
    val placements = nativeAdPlacements()
    return raw.split(",")
        .mapNotNull { token ->
            placements.firstOrNull {
                // Matches either the enum name or configName, so INTEPROST is found by both
                // spellings.
                it.name.equals(token.trim(), ignoreCase = true) ||
                    it.configName().equals(token.trim(), ignoreCase = true)
            }
        }
        .toSet()
}

// Alternate spelling accepted in config for placements whose enum name differs.
private fun AdPlacement.configName(): String = when (this) {
    AdPlacement.INTEPROST -> "interpost"
    else -> name
}
