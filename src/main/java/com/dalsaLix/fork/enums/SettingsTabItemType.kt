/*
 * Defines the settings tab's items in two groups split by isFeature: six shortcuts, then eight
 * features, each with whether it starts on. getItems and addingOrder both filter entries by
 * isFeature, so an item's default position is its index within its own group, not its ordinal. For
 * example, AI_CHAT has ordinal 6 but addingOrder 0, and WALLET has addingOrder 2.
 */
package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import org.telegram.messenger.R

/**
 * Items of the settings tab: shortcuts to the messenger's screens, and the app's own features.
 */
enum class SettingsTabItemType(
	val isFeature: Boolean,
	val isEnabledByDefault: Boolean,
) : ITitleProvider {
	/**
	 * The first flag is isFeature and the second is isEnabledByDefault. Of the shortcuts, only
	 * saved messages and my profile start on.
	 */
	SAVED_MESSAGES(false, true),
	MY_PROFILE(false, true),
	ARCHIVE(false, false),
	CONTACTS(false, false),
	CALLS(false, false),
	BOOKMARKS(false, false),
	/**
	 * The features start here. Inserting an entry in either group shifts the addingOrder of the
	 * later entries in that group only.
	 */
	AI_CHAT(true, true),
	ADS_PLATFORM(true, false),
	WALLET(true, true),
	TODO(true, true),
	DAILY_CHECK_IN(true, true),
	LIME_GAME(true, false),
	MUSIC(true, false),
	ALBUMS(true, false);

	val isAvailable: Boolean get() = true

	/** Position within its group, used while no position is stored. */
	val addingOrder: Int get() = entries.filter { it.isFeature == isFeature }.indexOf(this)

	override val title: String
		get() = when (this) {
			SAVED_MESSAGES -> telegramString(R.string.SavedMessages)
			MY_PROFILE -> telegramString(R.string.MyProfile)
			ARCHIVE -> forkString(R.string.folder_fab_settings_fab_archive)
			CONTACTS -> telegramString(R.string.Contacts)
			CALLS -> telegramString(R.string.Calls)
			BOOKMARKS -> forkString(R.string.bookmarks_title)
			AI_CHAT -> forkString(R.string.ai_chat_name)
			ADS_PLATFORM -> forkString(R.string.ads_platform_context_menu_title)
			WALLET -> forkString(R.string.folder_fab_settings_fab_wallet)
			TODO -> forkString(R.string.drawer_todo_item_title)
			DAILY_CHECK_IN -> forkString(R.string.daily_checkin_title)
			LIME_GAME -> forkString(R.string.settings_tab_lime_game)
			MUSIC -> forkString(R.string.cloud_filter_music)
			ALBUMS -> forkString(R.string.music_albums_tab)
		}

	/**
	 * getItems keeps declaration order within the group, so its list positions equal each item's
	 * addingOrder.
	 */
	companion object {
		/** The shortcuts, or the features when isFeature. */
		fun getItems(isFeature: Boolean): List<SettingsTabItemType> = entries.filter { it.isFeature == isFeature }
	}
}
