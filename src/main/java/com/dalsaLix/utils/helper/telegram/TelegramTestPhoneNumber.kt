package com.dalsaLix.utils.helper.telegram

/**
 * A phone number on the messenger's test servers and the login code that those servers accept for
 * it.
 */
data class TelegramTestPhoneNumber(
    val code: String,
    val phoneNumber: String,
)
