/*
 * Daily check-in ad kinds; map matches names ignoring case and returns null otherwise.
 */
package com.dalsaLix.storage.domain.model.daily_checkin

enum class DailyCheckInAdType {
    REWARDED,
    INTERSTITIAL;

    companion object {
        fun map(adType: String?): DailyCheckInAdType? {
            return entries.find { it.name.equals(adType, ignoreCase = true) }
        }
    }
}
