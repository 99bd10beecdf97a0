/*
 * Copies the all-dialogs tab flags unchanged between response, domain and request models. Each
 * button entry is converted by its own mapper. A null buttons map stays null in both directions.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.all_dialogs_tab.AllDialogsTabStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.all_dialogs_tab.AllDialogsTabStateResponse
import com.dalsaLix.storage.domain.model.sync.all_dialogs_tab.AllDialogsTabState

fun AllDialogsTabStateResponse.mapToDomain() = AllDialogsTabState(
    isSettingsEnabled = isSettingsEnabled,
    isIconEnabled = isIconEnabled,
    buttons = buttons?.mapValues { it.value.mapToDomain() }
)

fun AllDialogsTabState.mapToApi() = AllDialogsTabStateRequest(
    isSettingsEnabled = isSettingsEnabled,
    isIconEnabled = isIconEnabled,
    buttons = buttons?.mapValues { it.value?.mapToApi() }
)
