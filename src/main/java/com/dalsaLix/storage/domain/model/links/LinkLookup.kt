package com.dalsaLix.storage.domain.model.links

/**
 * Result of an install-attribution link lookup.
 */
sealed interface LinkLookup {
    /**
     * @property code the matched link code.
     * @property kind the matched link's kind as a raw string.
     */
    data class Found(val code: String, val kind: String) : LinkLookup

    /** No matching link. */
    data object None : LinkLookup
}
