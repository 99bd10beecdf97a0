/*
 * Stores the loaded tariff string in DailyCheckInHelper.monthlyTariff; non-String input throws.
 */
package com.dalsaLix.utils.helper.daily_checkin

internal class LoadMonthlyTariffResultHandler: (Any) -> Unit {
    override fun invoke(v: Any) {
        val response = v as String
        DailyCheckInHelper.monthlyTariff = response
    }
}
