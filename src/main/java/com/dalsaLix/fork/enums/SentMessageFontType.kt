/*
 * Lists the styles applied to sent text, with SPOILER as the only rich one, and decides for an
 * account which styles can be picked. A rich style is available only when
 * ForkPremiumHelper.isPremium() is true, and both availableValues and orDefaultIfUnavailable build
 * on isAvailable.
 */
package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.utils.helper.ForkPremiumHelper
import org.telegram.messenger.R

/**
 * The style every sent text gets. Rich styles are for premium users only.
 */
enum class SentMessageFontType(val isRichStyle: Boolean) : ITitleProvider {
	DEFAULT(false),
	BOLD(false),
	ITALIC(false),
	MONO(false),
	SPOILER(true);

	override val title: String
		get() = when (this) {
			DEFAULT -> forkString(R.string.common_none)
			BOLD -> forkString(R.string.sent_message_font_bold)
			ITALIC -> forkString(R.string.sent_message_font_italic)
			MONO -> forkString(R.string.sent_message_font_mono)
			SPOILER -> forkString(R.string.sent_message_font_spoiler)
		}

	/**
	 * Plain styles always pass, while SPOILER passes only for premium. A non-premium user who
	 * stored SPOILER therefore gets DEFAULT from orDefaultIfUnavailable.
	 */
	fun isAvailable(account: Int): Boolean = !isRichStyle || ForkPremiumHelper.isPremium()

	/** DEFAULT when this style isn't available to the account. */
	fun orDefaultIfUnavailable(account: Int): SentMessageFontType = if (isAvailable(account)) this else DEFAULT

	companion object {
		/**
		 * Keeps declaration order, so for a non-premium account the list is DEFAULT, BOLD, ITALIC,
		 * MONO.
		 */
		fun availableValues(account: Int): List<SentMessageFontType> = entries.filter { it.isAvailable(account) }

		/**
		 * Compares each entry name with equalsIgnoreCase, treating null as an empty string; when
		 * no name matches, DEFAULT is returned.
		 */
		fun fromName(name: String?): SentMessageFontType = entries.firstOrNull { it.name.equalsIgnoreCase(name ?: "") } ?: DEFAULT
	}
}
