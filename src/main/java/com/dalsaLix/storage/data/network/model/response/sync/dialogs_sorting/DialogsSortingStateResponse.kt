/*
 * Models the synced dialog tab sorting, for the main list and for the archive, as maps of tab
 * states keyed by string.
 */
package com.dalsaLix.storage.data.network.model.response.sync.dialogs_sorting

import com.dalsaLix.storage.data.network.model.response.sync.common.FloatingActionButtonStateResponse
import kotlinx.serialization.Serializable

/**
 * Map values are non-null here, unlike in the matching request class.
 */
@Serializable
class DialogsSortingStateResponse(
    val mainTabs: Map<String, DialogsSortingTabStateResponse>? = null,
    val archiveTabs: Map<String, DialogsSortingTabStateResponse>? = null,
)

/**
 * All four fields must be present; buttons uses the shared floating action button state.
 */
@Serializable
class DialogsSortingTabStateResponse(
    val tabType: String,
    val isEnabled: Boolean,
    val order: Int,
    val buttons: Map<String, FloatingActionButtonStateResponse>,
)
