/*
 * Converts the settings tab layout between response, domain and request. The outer functions
 * convert the optional items map entry by entry through the item-level functions, which copy each
 * item's type, enabled flag and order.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.settings_tab.SettingsTabItemStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.settings_tab.SettingsTabStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.settings_tab.SettingsTabItemStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.settings_tab.SettingsTabStateResponse
import com.dalsaLix.storage.domain.model.sync.settings_tab.SettingsTabItemState
import com.dalsaLix.storage.domain.model.sync.settings_tab.SettingsTabState

fun SettingsTabStateResponse.mapToDomain(): SettingsTabState {
    return SettingsTabState(
        items = items?.mapValues { it.value.mapToDomain() }
    )
}

fun SettingsTabState.mapToApi(): SettingsTabStateRequest {
    return SettingsTabStateRequest(
        items = items?.mapValues { it.value?.mapToApi() }
    )
}

/**
 * order is copied as it is. Nothing here sorts the items or checks the order values for gaps or
 * duplicates.
 */
fun SettingsTabItemStateResponse.mapToDomain(): SettingsTabItemState {
    return SettingsTabItemState(
        itemType = itemType,
        isEnabled = isEnabled,
        order = order
    )
}

fun SettingsTabItemState.mapToApi(): SettingsTabItemStateRequest {
    return SettingsTabItemStateRequest(
        itemType = itemType,
        isEnabled = isEnabled,
        order = order
    )
}
