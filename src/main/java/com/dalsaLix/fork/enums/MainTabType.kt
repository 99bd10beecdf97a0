package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import org.telegram.messenger.R

/**
 * Tabs of the bottom bar. CHATS and SETTINGS are always shown; the others can be switched.
 */
enum class MainTabType(
	val canToggle: Boolean,
	val isEnabledByDefault: Boolean,
) : ITitleProvider {
	CHATS(false, true),
	CONTACTS(true, true),
	CALLS(true, false),
	AI(true, true),
	TODO(true, false),
	WALLET(true, false),
	SETTINGS(false, true);

	/** Without a stored position the declaration order is used. */
	val addingOrder: Int get() = ordinal

	override val title: String
		get() = when (this) {
			CHATS -> telegramString(R.string.FilterChats)
			CONTACTS -> telegramString(R.string.Contacts)
			CALLS -> telegramString(R.string.Calls)
			AI -> forkString(R.string.ai_chat_name)
			TODO -> forkString(R.string.drawer_todo_item_title)
			WALLET -> forkString(R.string.folder_fab_settings_fab_wallet)
			SETTINGS -> telegramString(R.string.Settings)
		}

	companion object {
		val supportedItems: List<MainTabType> get() = entries
	}
}
