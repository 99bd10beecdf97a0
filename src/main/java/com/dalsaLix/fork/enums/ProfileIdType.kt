package com.dalsaLix.fork.enums

import com.dalsaLix.storage.data.utils.extentions.IDefaultProvider

/**
 * How the profile shows the user or chat ID: hidden, the messenger's own ID, or the Bot API form.
 */
enum class ProfileIdType : IDefaultProvider {
	HIDDEN,
	TELEGRAM_API,
	BOT_API;

	override val default: ProfileIdType get() = TELEGRAM_API
}
