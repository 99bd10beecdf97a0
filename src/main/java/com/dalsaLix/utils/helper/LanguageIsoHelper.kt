package com.dalsaLix.utils.helper

import java.util.Locale

/**
 * Unified helper for ISO language codes across the app.
 *
 * Handles:
 * 1. Basic normalization (trimming, lowercase, dialect cleaning).
 * 2. Mapping non-ISO short codes (like 'ua') to ISO 639-1 (like 'uk').
 * 3. Mapping legacy/obsolete ISO 639-1 codes (like 'iw') to modern ones (like 'he').
 */
object LanguageIsoHelper {
    /**
     * Mapping of configuration keys (often country codes) or common aliases to ISO 639-1 codes.
     */
    private val COUNTRY_TO_LANGUAGE = mapOf(
        "ua" to "uk",
        "by" to "be",
        "cz" to "cs",
        "cn" to "zh",
        "kz" to "kk",
        "md" to "ro",
        "ge" to "ka",
        "tj" to "tg",
        "tm" to "tk",
        "jp" to "ja",
        "gr" to "el",
        "dk" to "da",
        "il" to "he",
        "ir" to "fa",
        "vn" to "vi",
    )

    /**
     * Legacy & obsolete ISO 639-1 codes, which are converted to modern equivalents.
     */
    private val LEGACY_ISO_ALIASES = mapOf(
        "iw" to "he",
        "in" to "id",
        "ji" to "yi",
    )

    /**
     * Set of legitimate ISO 639-1 codes. Includes standard codes and the modern
     * equivalents of the legacy aliases.
     */
    private val KNOWN_ISO_CODES: Set<String> by lazy {
        // The alias targets are added so that "he", "id" and "yi" count as known whether the
        // platform list holds the modern or the legacy form.
        Locale.getISOLanguages().toSet() + LEGACY_ISO_ALIASES.values
    }

    /**
     * Normalizes a raw locale/country string into a canonical ISO 639-1 code.
     * Returns null if the normalized result is empty.
     */
    fun normalize(raw: String?): String? {
        if (raw == null) return null
        // Region or script suffixes are cut before the alias lookup, e.g. " iw_IL " becomes "iw"
        // and then "he", and "zh-Hant-TW" becomes "zh".
        val clean = raw.trim().lowercase(Locale.US)
            .substringBefore("-")
            .substringBefore("_")
        // Blank input, or input that starts with a separator such as "-TW", ends up empty here and
        // yields null.
        if (clean.isEmpty()) return null
        return LEGACY_ISO_ALIASES[clean] ?: clean
    }

    /**
     * Resolves a short code (or config key) into an ISO 639-1 language code
     * based on the application's internal mapping.
     */
    fun resolveConfigCode(code: String): String? {
        val clean = normalize(code) ?: return null
        // Legacy aliases are applied inside normalize before this map is read, so "in" is always
        // resolved to "id" and never looked up as a country key.
        return COUNTRY_TO_LANGUAGE[clean] ?: clean
    }

    /**
     * Checks if the given code is a recognized ISO 639-1 language code.
     */
    fun isKnownIso(code: String): Boolean = code in KNOWN_ISO_CODES

    /**
     * Neither key is in COUNTRY_TO_LANGUAGE, so resolveConfigCode returns "kg" and "uk" unchanged.
     */
    internal val AMBIGUOUS_COUNTRY_LOOKING = mapOf(
        "kg" to "ky",
        "uk" to "en",
    )
}
