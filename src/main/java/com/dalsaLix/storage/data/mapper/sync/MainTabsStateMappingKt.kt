/*
 * Copies the main-tab settings field by field between response, domain and request models. The
 * item map keeps its keys, and only its values are converted with the item mappers below.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.main_tabs.MainTabItemStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.main_tabs.MainTabsStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.main_tabs.MainTabItemStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.main_tabs.MainTabsStateResponse
import com.dalsaLix.storage.domain.model.sync.main_tabs.MainTabItemState
import com.dalsaLix.storage.domain.model.sync.main_tabs.MainTabsState

fun MainTabsStateResponse.mapToDomain(): MainTabsState {
    return MainTabsState(
        isTabBarVisible = isTabBarVisible,
        isTabTitlesHidden = isTabTitlesHidden,
        items = items?.mapValues { it.value.mapToDomain() },
    )
}

fun MainTabsState.mapToApi(): MainTabsStateRequest {
    return MainTabsStateRequest(
        isTabBarVisible = isTabBarVisible,
        isTabTitlesHidden = isTabTitlesHidden,
        items = items?.mapValues { it.value?.mapToApi() },
    )
}

fun MainTabItemStateResponse.mapToDomain(): MainTabItemState {
    return MainTabItemState(
        itemType = itemType,
        isEnabled = isEnabled,
        order = order,
    )
}

/**
 * Each field passes through unchanged, mirroring the read-side mapper above.
 */
fun MainTabItemState.mapToApi(): MainTabItemStateRequest {
    return MainTabItemStateRequest(
        itemType = itemType,
        isEnabled = isEnabled,
        order = order,
    )
}
