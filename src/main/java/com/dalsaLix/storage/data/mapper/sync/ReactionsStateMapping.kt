/*
 * Converts reaction settings between response, domain and request in two layers. The outer
 * functions copy the two flags and convert the optional dialogTypes map by calling the per-entry
 * functions on each value. Each direction pairs with its counterpart: mapToDomain fills the domain
 * state and mapToApi sends it back.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.reactions.ReactionsDialogTypeStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.reactions.ReactionsStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.reactions.ReactionsDialogTypeStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.reactions.ReactionsStateResponse
import com.dalsaLix.storage.domain.model.sync.reactions.ReactionsDialogTypeState
import com.dalsaLix.storage.domain.model.sync.reactions.ReactionsState

fun ReactionsStateResponse.mapToDomain(): ReactionsState {
    return ReactionsState(
        isSettingsEnabled = isSettingsEnabled,
        isQuickEnabled = isQuickEnabled,
        dialogTypes = dialogTypes?.mapValues { it.value.mapToDomain() }
    )
}

/**
 * A null dialogTypes map stays null. Otherwise every key is kept and its value is converted, and a
 * null value becomes a null request entry instead of being dropped.
 */
fun ReactionsState.mapToApi(): ReactionsStateRequest {
    return ReactionsStateRequest(
        isSettingsEnabled = isSettingsEnabled,
        isQuickEnabled = isQuickEnabled,
        dialogTypes = dialogTypes?.mapValues { it.value?.mapToApi() }
    )
}

fun ReactionsDialogTypeStateResponse.mapToDomain(): ReactionsDialogTypeState {
    return ReactionsDialogTypeState(
        dialogType = dialogType,
        isEnabled = isEnabled
    )
}

fun ReactionsDialogTypeState.mapToApi(): ReactionsDialogTypeStateRequest {
    return ReactionsDialogTypeStateRequest(
        dialogType = dialogType,
        isEnabled = isEnabled
    )
}
