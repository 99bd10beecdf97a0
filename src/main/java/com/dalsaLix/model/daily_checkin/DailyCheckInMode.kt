package com.dalsaLix.model.daily_checkin

/**
 * How the daily check-in gate surfaces to the user.
 */
enum class DailyCheckInMode(val rawName: String) {
    ALERT("alert"),
    BANNER("banner");

    /**
     * Matching ignores case, so "Banner" and "BANNER" both map to BANNER.
     */
    companion object {
        /** Falls back to [ALERT] for any unknown / empty / null value. */
        fun mapToDomain(value: String?): DailyCheckInMode =
            DailyCheckInMode.entries.firstOrNull { it.rawName.equals(value, ignoreCase = true) }
                ?: ALERT
    }
}
