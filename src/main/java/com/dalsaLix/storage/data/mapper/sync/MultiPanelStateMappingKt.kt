package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.multi_panel.MultiPanelButtonStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.multi_panel.MultiPanelDialogTypeStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.multi_panel.MultiPanelStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.multi_panel.MultiPanelButtonStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.multi_panel.MultiPanelDialogTypeStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.multi_panel.MultiPanelStateResponse
import com.dalsaLix.storage.domain.model.sync.multi_panel.MultiPanelButtonState
import com.dalsaLix.storage.domain.model.sync.multi_panel.MultiPanelDialogTypeState
import com.dalsaLix.storage.domain.model.sync.multi_panel.MultiPanelState

/**
 * The enable flags are copied unchanged. A null dialogTypes map stays null and keeps its keys.
 */
fun MultiPanelStateResponse.mapToDomain(): MultiPanelState {
    return MultiPanelState(
        isSettingsEnabled = isSettingsEnabled,
        isEnabledInPrivateChats = isEnabledInPrivateChats,
        isEnabledInGroups = isEnabledInGroups,
        isEnabledInChannels = isEnabledInChannels,
        isEnabledInBots = isEnabledInBots,
        isEnabledInTopics = isEnabledInTopics,
        isHideOnScrollEnabled = isHideOnScrollEnabled,
        dialogTypes = dialogTypes?.mapValues { it.value.mapToDomain() },
    )
}

/**
 * Null dialog-type entries are sent as null values rather than being removed.
 */
fun MultiPanelState.mapToApi(): MultiPanelStateRequest {
    return MultiPanelStateRequest(
        isSettingsEnabled = isSettingsEnabled,
        isEnabledInPrivateChats = isEnabledInPrivateChats,
        isEnabledInGroups = isEnabledInGroups,
        isEnabledInChannels = isEnabledInChannels,
        isEnabledInBots = isEnabledInBots,
        isEnabledInTopics = isEnabledInTopics,
        isHideOnScrollEnabled = isHideOnScrollEnabled,
        dialogTypes = dialogTypes?.mapValues { it.value?.mapToApi() },
    )
}

/**
 * buttons is required here and each value is mapped, while dialogTypes above may be null. Keys are
 * kept unchanged.
 */
fun MultiPanelDialogTypeStateResponse.mapToDomain(): MultiPanelDialogTypeState {
    return MultiPanelDialogTypeState(
        dialogType = dialogType,
        buttons = buttons.mapValues { it.value.mapToDomain() },
    )
}

/**
 * Unlike dialogTypes, button values have no null check on this path.
 */
fun MultiPanelDialogTypeState.mapToApi(): MultiPanelDialogTypeStateRequest {
    return MultiPanelDialogTypeStateRequest(
        dialogType = dialogType,
        buttons = buttons.mapValues { it.value.mapToApi() },
    )
}

/**
 * This copies only the type and the flag. Unknown button types are not filtered.
 */
fun MultiPanelButtonStateResponse.mapToDomain(): MultiPanelButtonState {
    return MultiPanelButtonState(
        buttonType = buttonType,
        isEnabled = isEnabled,
    )
}

fun MultiPanelButtonState.mapToApi(): MultiPanelButtonStateRequest {
    return MultiPanelButtonStateRequest(
        buttonType = buttonType,
        isEnabled = isEnabled,
    )
}
