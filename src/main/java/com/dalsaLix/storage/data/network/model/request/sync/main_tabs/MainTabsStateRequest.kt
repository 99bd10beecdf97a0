/*
 * Serializable tab bar state whose fields all decode as null when absent; items maps string keys
 * to nullable tab entries.
 */
package com.dalsaLix.storage.data.network.model.request.sync.main_tabs

import kotlinx.serialization.Serializable

@Serializable
data class MainTabsStateRequest(
    val isTabBarVisible: Boolean? = null,
    val isTabTitlesHidden: Boolean? = null,
    val items: Map<String, MainTabItemStateRequest?>? = null
)
