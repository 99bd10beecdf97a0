/*
 * Names the actions a message gesture can be set to, with NONE as the choice for a gesture that
 * has no action. Each entry takes its title from the messenger's strings or the app's.
 */
package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import org.telegram.messenger.R

/**
 * What a gesture on a message does. EDIT only applies to the user's own messages.
 */
enum class MessageQuickAction : ITitleProvider {
	NONE,
	REPLY,
	FORWARD,
	COPY,
	EDIT,
	DELETE,
	PIN,
	SELECT,
	TRANSLATE,
	BOOKMARK;

	/**
	 * Every action except EDIT passes. EDIT passes only when own is true, so isAvailableFor(false)
	 * is false for EDIT and true for DELETE.
	 */
	fun isAvailableFor(own: Boolean): Boolean = own || this != EDIT

	override val title: String
		get() = when (this) {
			NONE -> forkString(R.string.common_none)
			REPLY -> telegramString(R.string.Reply)
			FORWARD -> telegramString(R.string.Forward)
			COPY -> telegramString(R.string.Copy)
			EDIT -> telegramString(R.string.Edit)
			DELETE -> telegramString(R.string.Delete)
			PIN -> telegramString(R.string.PinMessage)
			SELECT -> telegramString(R.string.Select)
			TRANSLATE -> forkString(R.string.chat_long_action_translate)
			BOOKMARK -> forkString(R.string.bookmarks_title)
		}
}
