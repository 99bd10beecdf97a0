/*
 * Converts recent-dialog settings between response, domain and request. The outer pair copies two
 * flags and converts two optional maps, dialogTypes and badges, by handing each map value to the
 * matching per-type or per-badge function below. All of these functions share the name mapToDomain
 * or mapToApi, so the call chosen for a value depends on the value's static type.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.recent_dialogs.RecentDialogBadgeStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.recent_dialogs.RecentDialogTypeStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.recent_dialogs.RecentDialogsStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.recent_dialogs.RecentDialogBadgeStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.recent_dialogs.RecentDialogTypeStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.recent_dialogs.RecentDialogsStateResponse
import com.dalsaLix.storage.domain.model.sync.recent_dialogs.RecentDialogBadgeState
import com.dalsaLix.storage.domain.model.sync.recent_dialogs.RecentDialogTypeState
import com.dalsaLix.storage.domain.model.sync.recent_dialogs.RecentDialogsState

/**
 * mapValues keeps the keys and their iteration order. For example, badges {k -> badge} becomes {k
 * -> badge.mapToDomain()}, and a null map stays null.
 */
fun RecentDialogsStateResponse.mapToDomain(): RecentDialogsState {
    return RecentDialogsState(
        isSettingsEnabled = isSettingsEnabled,
        shouldSaveArchivedDialogs = shouldSaveArchivedDialogs,
        dialogTypes = dialogTypes?.mapValues { it.value.mapToDomain() },
        badges = badges?.mapValues { it.value.mapToDomain() }
    )
}

/**
 * Map values are converted with a safe call, so a null entry keeps its key and stays null in the
 * request.
 */
fun RecentDialogsState.mapToApi(): RecentDialogsStateRequest {
    return RecentDialogsStateRequest(
        isSettingsEnabled = isSettingsEnabled,
        shouldSaveArchivedDialogs = shouldSaveArchivedDialogs,
        dialogTypes = dialogTypes?.mapValues { it.value?.mapToApi() },
        badges = badges?.mapValues { it.value?.mapToApi() }
    )
}

fun RecentDialogTypeStateResponse.mapToDomain(): RecentDialogTypeState {
    return RecentDialogTypeState(
        dialogType = dialogType,
        isEnabled = isEnabled
    )
}

fun RecentDialogTypeState.mapToApi(): RecentDialogTypeStateRequest {
    return RecentDialogTypeStateRequest(
        dialogType = dialogType,
        isEnabled = isEnabled
    )
}

fun RecentDialogBadgeStateResponse.mapToDomain(): RecentDialogBadgeState {
    return RecentDialogBadgeState(
        badgeType = badgeType,
        isEnabled = isEnabled
    )
}

fun RecentDialogBadgeState.mapToApi(): RecentDialogBadgeStateRequest {
    return RecentDialogBadgeStateRequest(
        badgeType = badgeType,
        isEnabled = isEnabled
    )
}
