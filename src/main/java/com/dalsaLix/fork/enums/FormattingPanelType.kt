package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import org.telegram.messenger.R

/**
 * How the formatting panel shows: DEFAULT is the messenger's own menu (panel off).
 */
enum class FormattingPanelType : ITitleProvider {
	DEFAULT,
	ALTERNATIVE,
	ALTERNATIVE_WEB;

	val default: FormattingPanelType get() = DEFAULT

	override val title: String
		get() = when (this) {
			DEFAULT -> forkString(R.string.common_off)
			ALTERNATIVE -> forkString(R.string.formatting_panel_type_keyboard)
			ALTERNATIVE_WEB -> forkString(R.string.formatting_panel_type_web)
		}

	companion object {
		/** The panel types offered once the panel is on. */
		val selectableItems: List<FormattingPanelType> get() = entries.filter { it != DEFAULT }
	}
}
