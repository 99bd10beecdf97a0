/*
 * Lists the actions a floating action button can be set to, each with a localized title. The
 * companion gives the subset the settings dialog offers. Titles come from several string groups,
 * some shared with other screens such as bookmarks, music and the drawer. CREATE_CHAT is the
 * default for every constant.
 */
package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.storage.data.utils.extentions.IDefaultProvider
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider

import org.telegram.messenger.R

enum class FloatingActionButtonType : IDefaultProvider, ITitleProvider {
    CREATE_CHAT,
    BOOKMARKS,
    ARCHIVE,
    CLOUD,
    MARK_ALL_READ,
    WALLET,
    CONTACTS,
    MUSIC,
    ALBUMS,
    CREATE_ALBUM,
    MINI_APPS,
    AI_CHAT,
    TODO;
    
    companion object {
        /**
         * Keeps the declaration order of entries but leaves out CREATE_ALBUM, so a user cannot
         * pick that action in the settings dialog even though the type can still hold it.
         */
        fun getSettingsDialogButtons(): List<FloatingActionButtonType> {
            return entries.filter { it != CREATE_ALBUM }
        }
    }

    override val default: FloatingActionButtonType get() = CREATE_CHAT

    /**
     * The when has one branch per constant and no else, so adding a constant will not compile
     * until it gets a title here.
     */
    override val title: String get() {
        return when (this) {
            CREATE_CHAT -> forkString(R.string.folder_fab_settings_fab_create_chat)
            BOOKMARKS -> forkString(R.string.bookmarks_title)
            ARCHIVE -> forkString(R.string.folder_fab_settings_fab_archive)
            CLOUD -> forkString(R.string.folder_fab_settings_fab_cloud)
            MARK_ALL_READ -> forkString(R.string.folder_fab_settings_fab_mark_all_read)
            WALLET -> forkString(R.string.folder_fab_settings_fab_wallet)
            CONTACTS -> forkString(R.string.folder_fab_settings_fab_contacts)
            MUSIC -> forkString(R.string.cloud_filter_music)
            ALBUMS -> forkString(R.string.music_albums_tab)
            CREATE_ALBUM -> forkString(R.string.cloud_albums_intro_button)
            MINI_APPS -> forkString(R.string.drawer_mini_apps)
            AI_CHAT -> forkString(R.string.ai_chat_name)
            TODO -> forkString(R.string.drawer_todo_item_title)
        }
    }
}
