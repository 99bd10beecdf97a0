/*
 * Produces a holiday id from today's date: a birthday id if isUserBirthday is set, otherwise the
 * theme's id for this year.
 */
package com.dalsaLix.model.premium

import com.dalsaLix.storage.data.utils.time.TimeController

class UpcomingHolidayData(val themeType: ForkPremiumThemeType,
                          val daysOffset: Int,
                          private val isUserBirthday: Boolean) {

    fun getHolidayId(): String {
        val date = TimeController.localDateNow()

        // Day and month are not zero-padded, and today's date is used, not daysOffset.
        return if(isUserBirthday)
            "USER_BIRTHDAY_${date.dayOfMonth}_${date.monthValue}_${date.year}"
        else
            themeType.getHolidayId(date.year)
    }
}
