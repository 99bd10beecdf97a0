/*
 * Converts seven settings states between their domain models and the sync request and response
 * models, with helpers for nested tabs and per-dialog translations; the SyncState mappers call
 * them. Outgoing maps keep their keys and pass a null entry on as null. Incoming maps have
 * non-null values, so every entry becomes a domain item. A whole map that is null stays null in
 * both directions. Filters keep their button states as integers, and the drawer sends its item
 * keys as strings; the other states keep keys as they are.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.context_menu.ContextMenuStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.context_menu.MenuItemStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.dialogs_sorting.DialogsSortingStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.dialogs_sorting.DialogsSortingTabStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.drawer.DrawerStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.common.FloatingActionButtonStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.filters.FilterCustomizationStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.filters.FiltersStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.group_member_actions.GroupMemberActionItemStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.group_member_actions.GroupMemberActionsStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.translations.DialogTranslationStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.translations.TranslationsStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.unread_dialogs_navigation.UnreadDialogsNavigationStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.context_menu.ContextMenuStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.dialogs_sorting.DialogsSortingStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.dialogs_sorting.DialogsSortingTabStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.drawer.DrawerStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.filters.FiltersStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.group_member_actions.GroupMemberActionsStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.translations.DialogTranslationStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.translations.TranslationsStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.unread_dialogs_navigation.UnreadDialogsNavigationStateResponse
import com.dalsaLix.storage.domain.model.sync.context_menu.ContextMenuState
import com.dalsaLix.storage.domain.model.sync.context_menu.MessagePopupItemState
import com.dalsaLix.storage.domain.model.sync.context_menu.PhotoViewerMenuItemState
import com.dalsaLix.storage.domain.model.sync.dialogs_sorting.DialogsSortingState
import com.dalsaLix.storage.domain.model.sync.dialogs_sorting.DialogsSortingTabState
import com.dalsaLix.storage.domain.model.sync.drawer.DrawerState
import com.dalsaLix.storage.domain.model.sync.filters.FilterCustomizationState
import com.dalsaLix.storage.domain.model.sync.filters.FiltersState
import com.dalsaLix.storage.domain.model.sync.group_member_actions.GroupMemberActionItemState
import com.dalsaLix.storage.domain.model.sync.group_member_actions.GroupMemberActionsState
import com.dalsaLix.storage.domain.model.sync.translations.DialogTranslationState
import com.dalsaLix.storage.domain.model.sync.translations.TranslationsState
import com.dalsaLix.storage.domain.model.sync.unread_dialogs_navigation.UnreadDialogsNavigationState

/*
 * The synced parts of the context menu, dialogs sorting, side menu, chat folder tabs, group member actions,
 * translations and unread dialogs navigation settings. A null entry of a map is an item removed.
 */

fun ContextMenuState.mapToApi() = ContextMenuStateRequest(
    isMessagePopupAggregatorEnabled = isMessagePopupAggregatorEnabled,
    messagePopupItems = messagePopupItems?.mapValues { it.value?.let { item -> MenuItemStateRequest(item.itemType, item.isEnabled) } },
    photoViewerMenuItems = photoViewerMenuItems?.mapValues { it.value?.let { item -> MenuItemStateRequest(item.itemType, item.isEnabled) } },
)

/**
 * Every entry of the response maps becomes an item state with its type and enabled flag. On the
 * way out, both maps use MenuItemStateRequest, but here they become two different domain types.
 */
fun ContextMenuStateResponse.mapToDomain() = ContextMenuState(
    isMessagePopupAggregatorEnabled = isMessagePopupAggregatorEnabled,
    messagePopupItems = messagePopupItems?.mapValues { MessagePopupItemState(it.value.itemType, it.value.isEnabled) },
    photoViewerMenuItems = photoViewerMenuItems?.mapValues { PhotoViewerMenuItemState(it.value.itemType, it.value.isEnabled) },
)

/**
 * Each tab map keeps its keys. A null tab is sent as null, and a present one goes through
 * DialogsSortingTabState.mapToApi below.
 */
fun DialogsSortingState.mapToApi() = DialogsSortingStateRequest(
    mainTabs = mainTabs?.mapValues { it.value?.mapToApi() },
    archiveTabs = archiveTabs?.mapValues { it.value?.mapToApi() },
)

/**
 * The buttons map itself is not null-checked. Its null values are sent as null and the others go
 * through their own mapToApi. The arguments are positional, so their order must follow the request
 * constructor.
 */
fun DialogsSortingTabState.mapToApi() =
    DialogsSortingTabStateRequest(tabType, isEnabled, order, buttons.mapValues { it.value?.mapToApi() })

/**
 * Response tab values are non-null, so every tab becomes a domain tab; a missing tab map stays
 * null.
 */
fun DialogsSortingStateResponse.mapToDomain() = DialogsSortingState(
    mainTabs = mainTabs?.mapValues { it.value.mapToDomain() },
    archiveTabs = archiveTabs?.mapValues { it.value.mapToDomain() },
)

/**
 * Mirrors the request form: the same argument order, with each button response going through its
 * own mapToDomain.
 */
fun DialogsSortingTabStateResponse.mapToDomain() =
    DialogsSortingTabState(tabType, isEnabled, order, buttons.mapValues { it.value.mapToDomain() })

/**
 * Items are the only map in this file whose entries can be dropped. Keys are sent in their
 * toString form and only Boolean values are kept, so {A=true, B=null} goes out as {"A": true}; a
 * null items map stays null.
 */
fun DrawerState.mapToApi() = DrawerStateRequest(
    isHeaderTitleVisible = isHeaderTitleVisible,
    headerTitleType = headerTitleType,
    isHeaderSubtitleVisible = isHeaderSubtitleVisible,
    headerSubtitleType = headerSubtitleType,
    isHeaderUserAvatarVisible = isHeaderUserAvatarVisible,
    isHeaderArchiveButtonVisible = isHeaderArchiveButtonVisible,
    holidayType = holidayType,
    items = items?.entries?.mapNotNull { (name, isEnabled) -> (isEnabled as? Boolean)?.let { name.toString() to it } }?.toMap(),
)

/**
 * Items come back as received, with no conversion of keys or values.
 */
fun DrawerStateResponse.mapToDomain() = DrawerState(
    isHeaderTitleVisible = isHeaderTitleVisible,
    headerTitleType = headerTitleType,
    isHeaderSubtitleVisible = isHeaderSubtitleVisible,
    headerSubtitleType = headerSubtitleType,
    isHeaderUserAvatarVisible = isHeaderUserAvatarVisible,
    isHeaderArchiveButtonVisible = isHeaderArchiveButtonVisible,
    holidayType = holidayType,
    items = items,
)

/** A folder tab's floating buttons are kept as 1 (shown) or 0 (hidden) by button name. */
fun FiltersState.mapToApi() = FiltersStateRequest(
    isTabsHidden = isTabsHidden(),
    areTabsAtLeftOfSorting = getAreTabsAtLeftOfSorting(),
    isTabBarAtBottom = isTabBarAtBottom(),
    tabUnreadIndicatorType = getTabUnreadIndicatorType(),
    tabWidthType = getTabWidthType(),
    isRememberLastTabEnabled = isRememberLastTabEnabled(),
    customizations = getCustomizations()?.mapValues { (_, customization) ->
        FilterCustomizationStateRequest(
            customization.filterId,
            customization.tabIcon,
            customization.isTabHidden,
            customization.buttons.mapValues { (type, shown) -> shown?.let { FloatingActionButtonStateRequest(type, it != 0) } },
        )
    },
)

/**
 * Each button comes back as 1 when enabled and 0 otherwise. On the way out, FiltersState.mapToApi
 * counts any non-zero value as enabled and sends null as null, so a stored 2 comes back as 1 after
 * a round trip. This mapper builds FiltersState from properties, while mapToApi reads it through
 * getter methods.
 */
internal fun FiltersStateResponse.mapToDomain() = FiltersState(
    isTabsHidden = isTabsHidden,
    areTabsAtLeftOfSorting = areTabsAtLeftOfSorting,
    isTabBarAtBottom = isTabBarAtBottom,
    tabUnreadIndicatorType = tabUnreadIndicatorType,
    tabWidthType = tabWidthType,
    isRememberLastTabEnabled = isRememberLastTabEnabled,
    customizations = customizations?.mapValues { (_, customization) ->
        FilterCustomizationState(
            customization.filterId,
            customization.tabIcon,
            customization.isTabHidden,
            customization.buttons.mapValues { if (it.value.isEnabled) 1 else 0 },
        )
    },
)

/**
 * A null item entry is sent as null; present items carry their type and enabled flag.
 */
fun GroupMemberActionsState.mapToApi() = GroupMemberActionsStateRequest(
    isSettingsEnabled = isSettingsEnabled,
    shouldOpenOnClick = shouldOpenOnClick,
    items = items?.mapValues { it.value?.let { item -> GroupMemberActionItemStateRequest(item.itemType, item.isEnabled) } },
)

/**
 * Response items are non-null, so each becomes a domain item; a missing items map stays null.
 */
fun GroupMemberActionsStateResponse.mapToDomain() = GroupMemberActionsState(
    isSettingsEnabled = isSettingsEnabled,
    shouldOpenOnClick = shouldOpenOnClick,
    items = items?.mapValues { GroupMemberActionItemState(it.value.itemType, it.value.isEnabled) },
)

/**
 * Per-dialog translations keep their keys. A null entry is sent as null, and a present one is
 * rebuilt field by field.
 */
fun TranslationsState.mapToApi() = TranslationsStateRequest(
    isMessageButtonVisible = isMessageButtonVisible,
    isSendMenuOptionVisible = isSendMenuOptionVisible,
    isBotHelpOptionVisible = isBotHelpOptionVisible,
    dialogsTranslations = dialogsTranslations?.mapValues { entry ->
        entry.value?.run {
            // The arguments are positional, so their order must follow
            // DialogTranslationStateRequest's constructor, with the incoming flag and language
            // before the outgoing ones.
            DialogTranslationStateRequest(dialogId, isIncomingTranslationEnabled, incomingTargetLangCode, isOutgoingTranslationEnabled, outgoingTargetLangCode)
        }
    },
)

/**
 * The three visibility flags are copied, and each dialog's translation goes through
 * DialogTranslationStateResponse.mapToDomain below.
 */
fun TranslationsStateResponse.mapToDomain() = TranslationsState(
    isMessageButtonVisible = isMessageButtonVisible,
    isSendMenuOptionVisible = isSendMenuOptionVisible,
    isBotHelpOptionVisible = isBotHelpOptionVisible,
    dialogsTranslations = dialogsTranslations?.mapValues { it.value.mapToDomain() },
)

/**
 * Uses the same positional order as the request side: dialog id, incoming flag and language, then
 * outgoing flag and language.
 */
fun DialogTranslationStateResponse.mapToDomain() =
    DialogTranslationState(dialogId, isIncomingTranslationEnabled, incomingTargetLangCode, isOutgoingTranslationEnabled, outgoingTargetLangCode)

/**
 * A positional copy of three fields; dialogTypes is passed on without conversion.
 */
fun UnreadDialogsNavigationState.mapToApi() =
    UnreadDialogsNavigationStateRequest(isSettingsEnabled, shouldNavigateToArchive, dialogTypes)

/**
 * The reverse of the request mapping, with the same argument order.
 */
fun UnreadDialogsNavigationStateResponse.mapToDomain() =
    UnreadDialogsNavigationState(isSettingsEnabled, shouldNavigateToArchive, dialogTypes)
