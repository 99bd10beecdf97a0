package com.dalsaLix.fork.enums


/**
 * How the profile shows the user or chat ID: hidden, the messenger's own ID, or the Bot API form.
 */
enum class ProfileIdType {
	HIDDEN,
	TELEGRAM_API,
	BOT_API;

	val default: ProfileIdType get() = TELEGRAM_API
}
