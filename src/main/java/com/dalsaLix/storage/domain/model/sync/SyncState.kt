/*
 * Holds one optional slot per state type as mutable nullable fields that all default to null, so a
 * snapshot can be built with any subset of them filled in or changed field by field afterwards.
 * Two read-only checks sit on top of the fields. The narrower check covers the twenty fields from
 * telegramPremiumState through otherState. The wider one checks the seven fields declared before
 * those and then delegates to the narrower one. No method writes to the fields; values arrive
 * through the constructor or by assignment from callers.
 */
package com.dalsaLix.storage.domain.model.sync

import com.dalsaLix.storage.domain.model.sync.albums.AlbumsState
import com.dalsaLix.storage.domain.model.sync.all_dialogs_tab.AllDialogsTabState
import com.dalsaLix.storage.domain.model.sync.bookmarks.BookmarksState
import com.dalsaLix.storage.domain.model.sync.chat_attach_alert.ChatAttachAlertState
import com.dalsaLix.storage.domain.model.sync.context_menu.ContextMenuState
import com.dalsaLix.storage.domain.model.sync.dialogs_sorting.DialogsSortingState
import com.dalsaLix.storage.domain.model.sync.drawer.DrawerState
import com.dalsaLix.storage.domain.model.sync.filters.FiltersState
import com.dalsaLix.storage.domain.model.sync.group_member_actions.GroupMemberActionsState
import com.dalsaLix.storage.domain.model.sync.hidden_dialogs.HiddenDialogsState
import com.dalsaLix.storage.domain.model.sync.main_tabs.MainTabsState
import com.dalsaLix.storage.domain.model.sync.messages_filter.MessagesFiltersState
import com.dalsaLix.storage.domain.model.sync.multi_panel.MultiPanelState
import com.dalsaLix.storage.domain.model.sync.music.MusicState
import com.dalsaLix.storage.domain.model.sync.profile.ProfileState
import com.dalsaLix.storage.domain.model.sync.quick_actions.QuickActionsState
import com.dalsaLix.storage.domain.model.sync.reactions.ReactionsState
import com.dalsaLix.storage.domain.model.sync.recent_dialogs.RecentDialogsState
import com.dalsaLix.storage.domain.model.sync.settings_tab.SettingsTabState
import com.dalsaLix.storage.domain.model.sync.stories.StoriesState
import com.dalsaLix.storage.domain.model.sync.telegram_premium.TelegramPremiumState
import com.dalsaLix.storage.domain.model.sync.templates.TemplatesState
import com.dalsaLix.storage.domain.model.sync.text_formatting.TextFormattingState
import com.dalsaLix.storage.domain.model.sync.topics.TopicsState
import com.dalsaLix.storage.domain.model.sync.translations.TranslationsState
import com.dalsaLix.storage.domain.model.sync.unread_dialogs_navigation.UnreadDialogsNavigationState

/**
 * Every constructor parameter is a var with a null default, so SyncState() yields a snapshot for
 * which both checks below return false, and named arguments can fill any subset of the fields.
 */
class SyncState(
    var albumsState: AlbumsState? = null,
    var hiddenDialogsState: HiddenDialogsState? = null,
    var multiPanelState: MultiPanelState? = null,
    var profileState: ProfileState? = null,
    var storiesState: StoriesState? = null,
    var messagesFiltersState: MessagesFiltersState? = null,
    var bookmarksState: BookmarksState? = null,
    // Platform specific state
    var telegramPremiumState: TelegramPremiumState? = null,
    var filtersState: FiltersState? = null,
    var allDialogsTabState: AllDialogsTabState? = null,
    var dialogsSortingState: DialogsSortingState? = null,
    var musicState: MusicState? = null,
    var templatesState: TemplatesState? = null,
    var recentDialogsState: RecentDialogsState? = null,
    var translationsState: TranslationsState? = null,
    var topicsState: TopicsState? = null,
    var unreadDialogsNavigationState: UnreadDialogsNavigationState? = null,
    var textFormattingState: TextFormattingState? = null,
    var chatAttachAlertState: ChatAttachAlertState? = null,
    var contextMenuState: ContextMenuState? = null,
    var quickActionsState: QuickActionsState? = null,
    var drawerState: DrawerState? = null,
    var groupMemberActionsState: GroupMemberActionsState? = null,
    var reactionsState: ReactionsState? = null,
    var mainTabsState: MainTabsState? = null,
    var settingsTabState: SettingsTabState? = null,
    var otherState: OtherState? = null,
) {

    /**
     * Returns true when at least one of the twenty fields from telegramPremiumState to otherState
     * is set. The seven fields declared above them are ignored here, so a state holding only
     * albumsState returns false.
     */
    fun isAnyPlatformSpecificStateNotNull(): Boolean {
        // The || chain stops at the first non-null field, so the order only changes how many
        // fields are read, not the result.
        return telegramPremiumState != null ||
            filtersState != null ||
            allDialogsTabState != null ||
            dialogsSortingState != null ||
            musicState != null ||
            templatesState != null ||
            recentDialogsState != null ||
            translationsState != null ||
            topicsState != null ||
            unreadDialogsNavigationState != null ||
            textFormattingState != null ||
            chatAttachAlertState != null ||
            contextMenuState != null ||
            quickActionsState != null ||
            drawerState != null ||
            groupMemberActionsState != null ||
            reactionsState != null ||
            mainTabsState != null ||
            settingsTabState != null ||
            otherState != null
    }

    /**
     * Covers all twenty-seven fields: the seven leading ones are checked inline and the rest
     * through isAnyPlatformSpecificStateNotNull. A field added to the constructor is only counted
     * once it is added to one of the two chains.
     */
    fun isAnyStateNotNull(): Boolean {
        // For example, with only musicState set, every inline check is false, the delegated check
        // returns true, and so this method returns true.
        return albumsState != null || hiddenDialogsState != null || multiPanelState != null || profileState != null ||
            storiesState != null || messagesFiltersState != null || bookmarksState != null ||
            isAnyPlatformSpecificStateNotNull()
    }
}
