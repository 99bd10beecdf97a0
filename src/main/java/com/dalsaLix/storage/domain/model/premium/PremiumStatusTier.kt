/*
 * Maps a raw tier string to an entry ignoring case; null, empty or unmatched input all give NONE.
 */
package com.dalsaLix.storage.domain.model.premium

enum class PremiumStatusTier(val rawName: String) {
    NONE(""),
    PREMIUM("premium"),
    LITE("lite");

    companion object {
        fun map(string: String?): PremiumStatusTier {
            return entries.find { it.rawName.equals(string, ignoreCase = true) } ?: NONE
        }
    }
}
