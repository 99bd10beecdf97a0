/*
 * Names the deep-link path segments that are recognised and maps raw segment text onto them.
 */
package com.dalsaLix.model.common.deeplink

enum class DeepLinkPathSegment {
    WALLET,
    PREMIUM,
    PREMIUM_GIFT,
    MINIAPPS,
    TODO,
    DAILY_CHECKIN,
    ADS,
    FOLDER,
    TASK,
    REMINDER,
    SETTINGS,
    PURCHASE,
    GIFT,
    OFFER,
    AI,
    CREDITS,
    FREE,
    BALANCE,
    AD,
    STABLE_CONNECTION,
    UNKNOWN,
    ;

    companion object {
        /**
         * Matches the constant name case-insensitively, so "ai" gives AI; null or unmatched text
         * gives UNKNOWN.
         */
        fun map(segmentName: String?): DeepLinkPathSegment {
            return entries
                .firstOrNull {
                    segmentName.equals(it.name, ignoreCase = true)
                }
                ?: UNKNOWN
        }
    }
}
