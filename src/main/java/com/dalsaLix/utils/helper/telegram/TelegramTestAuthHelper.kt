/*
 * Builds login data for the test backend: a country entry with code 999, and phone numbers that
 * rotate through a fixed list of data centers on each call.
 */
package com.dalsaLix.utils.helper.telegram

import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.ui.CountrySelectActivity

object TelegramTestAuthHelper {
    @JvmStatic
    fun getCountry(): CountrySelectActivity.Country {
        val country = CountrySelectActivity.Country()
        country.code = "999"
        country.name = LocaleController.getInternalString(R.string.debug_test_backend)
        country.shortname = ""
        return country
    }

    /**
     * The counter is shared across all calls and is reset to 0 after it passes the last index, so
     * the centers come out as 3, 2, 1, 3 and so on.
     */
    private var currentIteration = 0
    private val dataCenters = listOf("3", "2", "1")

    // cycles through the data centers; the code is the data center digit repeated 5 times
    @JvmStatic
    fun generatePhoneNumber(): TelegramTestPhoneNumber {
        val pastCenter: String
        if (currentIteration > dataCenters.lastIndex) currentIteration = 0
        pastCenter = dataCenters[currentIteration]
        currentIteration++

        val result = "66$pastCenter" + (1000..9999).random()

        return TelegramTestPhoneNumber(pastCenter.repeat(5), result)
    }
}
