package com.dalsaLix.fork.utils

import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.time.TimeController
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.LiteMode
import org.telegram.ui.ActionBar.Theme
import java.util.Calendar

object SnowHelper : KoinComponent {

    // LiteMode flag that controls the snow effect
    private const val SNOW_FLAG = 1073741824

    private val preferenceHelper by inject<PreferenceHelper>()

    private fun isEnabled() = LiteMode.isEnabled(SNOW_FLAG)

    @JvmStatic
    fun isHolidaySnowPeriod(): Boolean {
        val calendar = TimeController.calendar()
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        // The season runs from Dec 24 through Jan 7 inclusive, using the TimeController calendar.
        return (month == Calendar.DECEMBER && day >= 24) ||
                (month == Calendar.JANUARY && day <= 7)
    }

    @JvmStatic
    fun isSnowEnabled(): Boolean {
        // First, check if it's snow season
        if (!isHolidaySnowPeriod()) return false

        // Re-enable snow if it was disabled in a previous season
        checkAndResetForNewSeason()

        // If snow is still disabled, return false
        return isEnabled()
    }

    @JvmStatic
    fun onSnowEnabledToggle() {
        // This runs after the flag has changed. Only disabling records a time; enabling leaves the
        // stored time as it is.
        if (LiteMode.isEnabled(SNOW_FLAG).not()) {
            // Store the time when user disabled snow
            // to keep it disabled for the rest of the season
            preferenceHelper.lastSnowDisabledTime = now()
        }
        Theme.resetLastHolidayCheckTime()
    }

    /**
     * Checks if snow was previously disabled in this season
     * and resets it if we're in a new season
     */
    private fun checkAndResetForNewSeason() {
        // The flag is forced on whenever no disable time is stored or the stored one belongs to an
        // earlier season.
        if (!isInSameSeason(preferenceHelper.lastSnowDisabledTime) && isHolidaySnowPeriod()) {
            // Reset stored time
            preferenceHelper.lastSnowDisabledTime = -1L

            // Re-enable snow
            LiteMode.toggleFlag(SNOW_FLAG, true)
        }
    }

    /**
     * Determines if the given time is in the same holiday season as the current time
     * Holiday season: Dec 24 - Jan 7
     */
    private fun isInSameSeason(time: Long): Boolean {
        if(time == -1L) return false // If never disabled

        val currentCalendar = TimeController.calendar()
        // The stored time is read in the default calendar, while the current time comes from
        // TimeController.
        val timeCalendar = Calendar.getInstance().apply { timeInMillis = time }

        val currentMonth = currentCalendar.get(Calendar.MONTH)
        val currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH)
        val currentYear = currentCalendar.get(Calendar.YEAR)

        val timeMonth = timeCalendar.get(Calendar.MONTH)
        val timeYear = timeCalendar.get(Calendar.YEAR)

        // Determine which season year each time belongs to
        val currentSeasonYear = if (currentMonth == Calendar.JANUARY && currentDay <= 7) {
            currentYear - 1 // We're in Jan 1-7, so we're still in last year's season
        } else {
            currentYear // We're in Dec or after Jan 7, so it's this year's season
        }

        // Any January time counts as the previous year's season. A disable on Dec 28 of year Y and
        // a current date of Jan 3 of Y+1 both give season Y.
        val timeSeasonYear = if (timeMonth == Calendar.JANUARY) {
            timeYear - 1 // Time is in Jan, so it belongs to previous year's season
        } else {
            timeYear // Time is not in Jan, so it's this year's season
        }

        return currentSeasonYear == timeSeasonYear
    }
}
