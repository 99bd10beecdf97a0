/*
 * Turns the whole SyncState into one JsonObject for the backend, and a received JsonObject back
 * into a SyncState. Each feature part is mapped by its own request or response mapper and encoded
 * or decoded with that type's serializer through JsonHelper.globalJson. mapToApi writes each part
 * under a fixed key and mapToDomain reads the parts back through decode, so the two lists of keys
 * must stay identical. The two directions use separate request and response classes, so a new
 * field needs both classes and both mappers.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.OtherStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.albums.AlbumsStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.all_dialogs_tab.AllDialogsTabStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.bookmarks.BookmarksStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.chat_attach_alert.ChatAttachAlertStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.hidden_dialogs.HiddenDialogsStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.main_tabs.MainTabsStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.messages_filter.MessagesFiltersStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.multi_panel.MultiPanelStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.music.MusicStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.profile.ProfileStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.quick_actions.QuickActionsStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.reactions.ReactionsStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.recent_dialogs.RecentDialogsStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.settings_tab.SettingsTabStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.stories.StoriesStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.telegram_premium.TelegramPremiumStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.text_formatting.TextFormattingStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.topics.TopicsStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.templates.TemplatesStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.OtherStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.albums.AlbumsStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.all_dialogs_tab.AllDialogsTabStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.bookmarks.BookmarksStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.chat_attach_alert.ChatAttachAlertStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.hidden_dialogs.HiddenDialogsStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.main_tabs.MainTabsStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.messages_filter.MessagesFiltersStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.multi_panel.MultiPanelStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.music.MusicStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.profile.ProfileStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.quick_actions.QuickActionsStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.reactions.ReactionsStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.recent_dialogs.RecentDialogsStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.settings_tab.SettingsTabStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.stories.StoriesStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.telegram_premium.TelegramPremiumStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.text_formatting.TextFormattingStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.topics.TopicsStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.templates.TemplatesStateResponse
import com.dalsaLix.storage.data.network.model.request.sync.context_menu.ContextMenuStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.context_menu.ContextMenuStateResponse
import com.dalsaLix.storage.data.network.model.request.sync.dialogs_sorting.DialogsSortingStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.dialogs_sorting.DialogsSortingStateResponse
import com.dalsaLix.storage.data.network.model.request.sync.drawer.DrawerStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.drawer.DrawerStateResponse
import com.dalsaLix.storage.data.network.model.request.sync.group_member_actions.GroupMemberActionsStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.group_member_actions.GroupMemberActionsStateResponse
import com.dalsaLix.storage.data.network.model.request.sync.translations.TranslationsStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.translations.TranslationsStateResponse
import com.dalsaLix.storage.data.network.model.request.sync.unread_dialogs_navigation.UnreadDialogsNavigationStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.unread_dialogs_navigation.UnreadDialogsNavigationStateResponse
import com.dalsaLix.storage.data.network.model.request.sync.filters.FiltersStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.filters.FiltersStateResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.sync.SyncState
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/*
 * The whole synced state on the wire: each feature's part under its own key, and a feature that
 * has nothing to sync is left out.
 */

private val json get() = JsonHelper.globalJson

/**
 * Only parts that are set are written. The key order of the object follows the order of these
 * calls, and only the hidden dialogs part uses the gateway. A SyncState with every part null gives
 * an empty object.
 */
fun SyncState.mapToApi(telegramGateway: TelegramGateway): JsonObject = buildJsonObject {
    // Every part follows the same steps: the domain state goes to its request class through
    // mapToApi, is encoded with that class's serializer, and is put under its key. json is read
    // from JsonHelper.globalJson at each use.
    albumsState?.let { put("albums", json.encodeToJsonElement(AlbumsStateRequest.serializer(), it.mapToApi())) }
    // This is the only part whose mapper takes the gateway, passed on from this function's
    // argument.
    hiddenDialogsState?.let { put("hiddenDialogs", json.encodeToJsonElement(HiddenDialogsStateRequest.serializer(), it.mapToApi(telegramGateway))) }
    // Keys are plain string literals repeated in mapToDomain, with no shared constant, so a typo
    // on one side makes that part read back as null without an error.
    multiPanelState?.let { put("multiPanel", json.encodeToJsonElement(MultiPanelStateRequest.serializer(), it.mapToApi())) }
    profileState?.let { put("profile", json.encodeToJsonElement(ProfileStateRequest.serializer(), it.mapToApi())) }
    storiesState?.let { put("stories", json.encodeToJsonElement(StoriesStateRequest.serializer(), it.mapToApi())) }
    messagesFiltersState?.let { put("messagesFilters", json.encodeToJsonElement(MessagesFiltersStateRequest.serializer(), it.mapToApi())) }
    bookmarksState?.let { put("bookmarks", json.encodeToJsonElement(BookmarksStateRequest.serializer(), it.mapToApi())) }
    telegramPremiumState?.let { put("telegramPremium", json.encodeToJsonElement(TelegramPremiumStateRequest.serializer(), it.mapToApi())) }
    allDialogsTabState?.let { put("allDialogsTab", json.encodeToJsonElement(AllDialogsTabStateRequest.serializer(), it.mapToApi())) }
    musicState?.let { put("music", json.encodeToJsonElement(MusicStateRequest.serializer(), it.mapToApi())) }
    templatesState?.let { put("templates", json.encodeToJsonElement(TemplatesStateRequest.serializer(), it.mapToApi())) }
    recentDialogsState?.let { put("recentDialogs", json.encodeToJsonElement(RecentDialogsStateRequest.serializer(), it.mapToApi())) }
    chatAttachAlertState?.let { put("chatAttachAlert", json.encodeToJsonElement(ChatAttachAlertStateRequest.serializer(), it.mapToApi())) }
    quickActionsState?.let { put("quickActions", json.encodeToJsonElement(QuickActionsStateRequest.serializer(), it.mapToApi())) }
    reactionsState?.let { put("reactions", json.encodeToJsonElement(ReactionsStateRequest.serializer(), it.mapToApi())) }
    mainTabsState?.let { put("mainTabs", json.encodeToJsonElement(MainTabsStateRequest.serializer(), it.mapToApi())) }
    settingsTabState?.let { put("settingsTab", json.encodeToJsonElement(SettingsTabStateRequest.serializer(), it.mapToApi())) }
    textFormattingState?.let { put("textFormatting", json.encodeToJsonElement(TextFormattingStateRequest.serializer(), it.mapToApi())) }
    topicsState?.let { put("topics", json.encodeToJsonElement(TopicsStateRequest.serializer(), it.mapToApi())) }
    // This part and the next six use the mappers in SettingsStatesMapping.
    contextMenuState?.let { put("contextMenu", json.encodeToJsonElement(ContextMenuStateRequest.serializer(), it.mapToApi())) }
    // Absent parts are left out, but null entries inside a part reach its request as null values.
    dialogsSortingState?.let { put("dialogsSorting", json.encodeToJsonElement(DialogsSortingStateRequest.serializer(), it.mapToApi())) }
    // Drawer items whose value is not a Boolean are dropped by its mapToApi before encoding.
    drawerState?.let { put("drawer", json.encodeToJsonElement(DrawerStateRequest.serializer(), it.mapToApi())) }
    groupMemberActionsState?.let { put("groupMemberActions", json.encodeToJsonElement(GroupMemberActionsStateRequest.serializer(), it.mapToApi())) }
    translationsState?.let { put("translations", json.encodeToJsonElement(TranslationsStateRequest.serializer(), it.mapToApi())) }
    unreadDialogsNavigationState?.let { put("unreadDialogsNavigation", json.encodeToJsonElement(UnreadDialogsNavigationStateRequest.serializer(), it.mapToApi())) }
    // Inside FiltersState.mapToApi, the folder tabs' button states turn from stored integers into
    // request states before encoding.
    filtersState?.let { put("filters", json.encodeToJsonElement(FiltersStateRequest.serializer(), it.mapToApi())) }
    // This is the last key written. A new part added to SyncState needs a line here and a matching
    // one in mapToDomain, or it is never sent or never read.
    otherState?.let { put("other", json.encodeToJsonElement(OtherStateRequest.serializer(), it.mapToApi())) }
}

/**
 * Each part is decoded from its key and then mapped to the domain. A missing key or a JSON null
 * leaves that part null, and keys this function does not read are ignored. If a part's JSON does
 * not fit its response class, decodeFromJsonElement throws and the exception leaves this function,
 * so no SyncState is built. Unlike mapToApi, this direction needs no gateway. Example: {"albums":
 * null, "music": {...}} gives a state with only musicState set.
 */
fun JsonObject.mapToDomain(): SyncState =
    SyncState(
        albumsState = decode("albums", AlbumsStateResponse.serializer())?.mapToDomain(),
        hiddenDialogsState = decode("hiddenDialogs", HiddenDialogsStateResponse.serializer())?.mapToDomain(),
        multiPanelState = decode("multiPanel", MultiPanelStateResponse.serializer())?.mapToDomain(),
        profileState = decode("profile", ProfileStateResponse.serializer())?.mapToDomain(),
        storiesState = decode("stories", StoriesStateResponse.serializer())?.mapToDomain(),
        messagesFiltersState = decode("messagesFilters", MessagesFiltersStateResponse.serializer())?.mapToDomain(),
        bookmarksState = decode("bookmarks", BookmarksStateResponse.serializer())?.mapToDomain(),
        telegramPremiumState = decode("telegramPremium", TelegramPremiumStateResponse.serializer())?.mapToDomain(),
        allDialogsTabState = decode("allDialogsTab", AllDialogsTabStateResponse.serializer())?.mapToDomain(),
        musicState = decode("music", MusicStateResponse.serializer())?.mapToDomain(),
        templatesState = decode("templates", TemplatesStateResponse.serializer())?.mapToDomain(),
        recentDialogsState = decode("recentDialogs", RecentDialogsStateResponse.serializer())?.mapToDomain(),
        chatAttachAlertState = decode("chatAttachAlert", ChatAttachAlertStateResponse.serializer())?.mapToDomain(),
        quickActionsState = decode("quickActions", QuickActionsStateResponse.serializer())?.mapToDomain(),
        reactionsState = decode("reactions", ReactionsStateResponse.serializer())?.mapToDomain(),
        mainTabsState = decode("mainTabs", MainTabsStateResponse.serializer())?.mapToDomain(),
        settingsTabState = decode("settingsTab", SettingsTabStateResponse.serializer())?.mapToDomain(),
        textFormattingState = decode("textFormatting", TextFormattingStateResponse.serializer())?.mapToDomain(),
        topicsState = decode("topics", TopicsStateResponse.serializer())?.mapToDomain(),
        contextMenuState = decode("contextMenu", ContextMenuStateResponse.serializer())?.mapToDomain(),
        dialogsSortingState = decode("dialogsSorting", DialogsSortingStateResponse.serializer())?.mapToDomain(),
        drawerState = decode("drawer", DrawerStateResponse.serializer())?.mapToDomain(),
        groupMemberActionsState = decode("groupMemberActions", GroupMemberActionsStateResponse.serializer())?.mapToDomain(),
        translationsState = decode("translations", TranslationsStateResponse.serializer())?.mapToDomain(),
        unreadDialogsNavigationState = decode("unreadDialogsNavigation", UnreadDialogsNavigationStateResponse.serializer())?.mapToDomain(),
        filtersState = decode("filters", FiltersStateResponse.serializer())?.mapToDomain(),
        otherState = decode("other", OtherStateResponse.serializer())?.mapToDomain(),
    )

/**
 * Returns null when the key is absent or holds JSON null, and otherwise the element decoded with
 * the given serializer. The JsonNull check is needed because get returns JsonNull, not null, for
 * an explicit null, and decoding that with a class serializer would fail.
 */
private fun <T> JsonObject.decode(key: String, serializer: KSerializer<T>): T? =
    get(key)?.takeIf { it !is JsonNull }?.let { json.decodeFromJsonElement(serializer, it) }
