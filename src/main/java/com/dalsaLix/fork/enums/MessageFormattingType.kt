package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import org.telegram.messenger.R
import org.telegram.ui.Components.TextStyleSpan

/**
 * Buttons of the formatting panel. The text styles carry the TextStyleSpan flag they toggle; the
 * others (0) run their own action.
 */
enum class MessageFormattingType(
	val textStyleFlag: Int,
	val iconResId: Int,
	val isEnabledByDefault: Boolean = true,
) : ITitleProvider {
	BOLD(TextStyleSpan.FLAG_STYLE_BOLD, R.drawable.menu_bold),
	ITALIC(TextStyleSpan.FLAG_STYLE_ITALIC, R.drawable.menu_italic),
	MONO(TextStyleSpan.FLAG_STYLE_MONO, R.drawable.menu_mono),
	STRIKE(TextStyleSpan.FLAG_STYLE_STRIKE, R.drawable.menu_strike),
	UNDERLINE(TextStyleSpan.FLAG_STYLE_UNDERLINE, R.drawable.menu_underline),
	SPOILER(TextStyleSpan.FLAG_STYLE_SPOILER, R.drawable.menu_spoiler),
	QUOTE(0, R.drawable.menu_quote),
	CODE(0, R.drawable.menu_mono),
	LINK(0, R.drawable.menu_link),
	DATE(0, R.drawable.msg_calendar2, false),
	FORMULA(0, R.drawable.msg_text_outlined, false),
	BUTTON(0, R.drawable.msg_bot, false);

	val hasTextStyleFlag: Boolean get() = textStyleFlag != 0

	/** Without a stored position the declaration order is used. */
	val addingOrder: Int get() = ordinal

	/** Dates, formulas and inline buttons are rich formatting, which only premium text may carry. */
	fun isRichOnly(): Boolean = this == DATE || this == FORMULA || this == BUTTON

	fun isAvailable(account: Int): Boolean = true

	override val title: String
		get() = when (this) {
			BOLD -> telegramString(R.string.Bold)
			ITALIC -> telegramString(R.string.Italic)
			MONO -> telegramString(R.string.Mono)
			STRIKE -> telegramString(R.string.Strike)
			UNDERLINE -> telegramString(R.string.Underline)
			SPOILER -> telegramString(R.string.Spoiler)
			QUOTE -> telegramString(R.string.Quote)
			CODE -> forkString(R.string.formatting_item_code)
			LINK -> telegramString(R.string.CreateLink)
			DATE -> forkString(R.string.formatting_item_date)
			FORMULA -> forkString(R.string.formatting_item_formula)
			BUTTON -> forkString(R.string.formatting_item_button)
		}

	companion object {
		val supportedItems: List<MessageFormattingType> get() = entries
	}
}
