/*
 * Decodes tab bar visibility, title hiding and per-tab states keyed by string; a missing field
 * decodes as null.
 */
package com.dalsaLix.storage.data.network.model.response.sync.main_tabs

import kotlinx.serialization.Serializable

@Serializable
class MainTabsStateResponse(
    val isTabBarVisible: Boolean? = null,
    val isTabTitlesHidden: Boolean? = null,
    val items: Map<String, MainTabItemStateResponse>? = null,
)
