package com.dalsaLix.manager.ads.config

/**
 * Mode for choosing among filled ads, identified by its [rawName].
 */
enum class AdSelectionMode(val rawName: String) {
    /**
     * rawName is the lowercase spelling each mode carries.
     */
    OWN_FIRST("own_first"),
    PRICE("price"),
}

/** The mode whose rawName matches [raw], ignoring case and blanks; OWN_FIRST for anything else. */
internal fun parseAdSelectionMode(raw: String): AdSelectionMode =
    AdSelectionMode.entries.firstOrNull { it.rawName.equals(raw.trim(), ignoreCase = true) }
        ?: AdSelectionMode.OWN_FIRST
