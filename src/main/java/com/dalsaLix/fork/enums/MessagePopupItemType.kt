package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import org.telegram.messenger.R

/**
 * The app's own items in a message's popup menu. isNew items are switched on by default for
 * users who stored their choice before the item existed.
 */
enum class MessagePopupItemType(
	val isNew: Boolean = false,
	val isEnabledByDefault: Boolean = true,
) : ITitleProvider {
	TRANSLATE,
	BOOKMARK,
	TEMPLATE,
	REMIND,
	AI_SUMMARY(isNew = true),
	MULTI_REPLY;

	val isAvailable: Boolean get() = true

	override val title: String
		get() = when (this) {
			TRANSLATE -> forkString(R.string.chat_long_action_translate)
			BOOKMARK -> forkString(R.string.bookmarks_title)
			TEMPLATE -> forkString(R.string.chat_templates)
			REMIND -> forkString(R.string.schedule_todo_option_reminder)
			AI_SUMMARY -> forkString(R.string.ai_settings_summary_fab)
			MULTI_REPLY -> forkString(R.string.settings_tools_multi_reply)
		}
}
