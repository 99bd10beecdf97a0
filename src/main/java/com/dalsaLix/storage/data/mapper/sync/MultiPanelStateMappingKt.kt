/*
 * Converts the multi-panel settings between response, domain and request models. The panel level
 * copies seven flags and converts the dialog-type map value by value, keeping its keys. Each
 * dialog type copies its type and button collection unchanged, and the button mappers convert a
 * single button's type and flag.
 */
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
 * Dialog types keep their keys; the request also allows a null entry for a removed one.
 */
fun MultiPanelState.mapToApi(): MultiPanelStateRequest {
    // The domain state is read through accessor functions here, while the read side builds it with
    // named constructor arguments.
    return MultiPanelStateRequest(
        isSettingsEnabled = isSettingsEnabled(),
        isEnabledInPrivateChats = isEnabledInPrivateChats(),
        isEnabledInGroups = isEnabledInGroups(),
        isEnabledInChannels = isEnabledInChannels(),
        isEnabledInBots = isEnabledInBots(),
        isEnabledInTopics = isEnabledInTopics(),
        isHideOnScrollEnabled = isHideOnScrollEnabled(),
        dialogTypes = getDialogTypes()?.mapValues { it.value.mapToApi() },
    )
}

/**
 * buttons is required here and copied as is, while dialogTypes above may be null. Keys are kept
 * unchanged.
 */
fun MultiPanelDialogTypeStateResponse.mapToDomain(): MultiPanelDialogTypeState {
    // dialogType also passes through with no conversion in either direction.
    return MultiPanelDialogTypeState(
        dialogType = dialogType,
        buttons = buttons,
    )
}

/**
 * Button values are non-null Ints and are copied as is.
 */
fun MultiPanelDialogTypeState.mapToApi(): MultiPanelDialogTypeStateRequest {
    return MultiPanelDialogTypeStateRequest(
        dialogType = dialogType,
        buttons = buttons,
    )
}

/**
 * Button type and enabled flag are copied one to one, and the request side below mirrors this.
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
