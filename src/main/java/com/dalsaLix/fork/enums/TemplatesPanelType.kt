package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import org.telegram.messenger.R

/**
 * How the templates button shows in the chat input: off, or an oval button.
 */
enum class TemplatesPanelType : ITitleProvider {
	OFF,
	OVAL;

	val default: TemplatesPanelType get() = OFF

	override val title: String
		get() = when (this) {
			OFF -> forkString(R.string.common_off)
			OVAL -> forkString(R.string.chat_templates)
		}
}
