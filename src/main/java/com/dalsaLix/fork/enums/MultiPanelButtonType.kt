/*
 * Gives each button of the selection panel its icon and title. The declaration order here is the
 * order of entries, which MultiPanelDialogType uses in full, or without REPLY for channels.
 */
package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import org.telegram.messenger.R

/**
 * Buttons of the panel shown over a chat while messages are selected.
 */
enum class MultiPanelButtonType(val iconResId: Int) : ITitleProvider {
	REPLY(R.drawable.msg_reply),
	COPY(R.drawable.msg_copy),
	FORWARD(R.drawable.msg_forward),
	DELETE(R.drawable.msg_delete),
	TEMPLATES(R.drawable.msg_saved),
	BOOKMARK(R.drawable.msg_fave);

	/**
	 * TEMPLATES and BOOKMARK take the app's strings; the rest take the messenger's.
	 */
	override val title: String
		get() = when (this) {
			REPLY -> telegramString(R.string.Reply)
			COPY -> telegramString(R.string.Copy)
			FORWARD -> telegramString(R.string.Forward)
			DELETE -> telegramString(R.string.Delete)
			TEMPLATES -> forkString(R.string.chat_templates)
			BOOKMARK -> forkString(R.string.bookmarks_title)
		}
}
