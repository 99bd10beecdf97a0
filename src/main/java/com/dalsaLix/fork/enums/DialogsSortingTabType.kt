package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import org.telegram.messenger.R

/**
 * Sorting tabs of the chat list, one set for the main list and one for the archive. Each tab has
 * the floating button it shows by default.
 */
enum class DialogsSortingTabType(
	val isArchive: Boolean,
	val floatingActionButtonType: FloatingActionButtonType,
	val isEnabledByDefault: Boolean = true,
) : ITitleProvider {
	USERS(false, FloatingActionButtonType.CREATE_CHAT),
	GROUPS(false, FloatingActionButtonType.CREATE_CHAT),
	CHANNELS(false, FloatingActionButtonType.CREATE_CHAT),
	BOTS(false, FloatingActionButtonType.CREATE_CHAT),
	ARCHIVE_USERS(true, FloatingActionButtonType.ARCHIVE),
	ARCHIVE_GROUPS(true, FloatingActionButtonType.ARCHIVE),
	ARCHIVE_CHANNELS(true, FloatingActionButtonType.ARCHIVE),
	ARCHIVE_BOTS(true, FloatingActionButtonType.ARCHIVE);

	/** Position among the tabs of the same list. */
	fun groupOrdinal(): Int = getSortingFilters(isArchive).indexOf(this)

	override val title: String
		get() = when (this) {
			USERS, ARCHIVE_USERS -> telegramString(R.string.PrivateChats)
			GROUPS, ARCHIVE_GROUPS -> telegramString(R.string.FilterGroups)
			CHANNELS, ARCHIVE_CHANNELS -> telegramString(R.string.FilterChannels)
			BOTS, ARCHIVE_BOTS -> telegramString(R.string.FilterBots)
		}

	companion object {
		@JvmStatic
		fun getSortingFilters(isArchive: Boolean): List<DialogsSortingTabType> = entries.filter { it.isArchive == isArchive }
	}
}
