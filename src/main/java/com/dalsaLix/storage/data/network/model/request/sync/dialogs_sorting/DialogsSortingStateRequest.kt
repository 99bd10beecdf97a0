/*
 * Carries the dialog list tabs' sorting settings for the main list and for the archive, each as a
 * map of tab states keyed by a string.
 */
package com.dalsaLix.storage.data.network.model.request.sync.dialogs_sorting

import com.dalsaLix.storage.data.network.model.request.sync.common.FloatingActionButtonStateRequest
import kotlinx.serialization.Serializable

/**
 * Both maps and their values are nullable; a null value is written as a JSON null for that key.
 */
@Serializable
class DialogsSortingStateRequest(
    val mainTabs: Map<String, DialogsSortingTabStateRequest?>? = null,
    val archiveTabs: Map<String, DialogsSortingTabStateRequest?>? = null,
)

/**
 * order is a plain Int with no range checked here; buttons reuses the shared floating action
 * button state and, unlike the outer maps, must be given.
 */
@Serializable
class DialogsSortingTabStateRequest(
    val tabType: String,
    val isEnabled: Boolean,
    val order: Int,
    val buttons: Map<String, FloatingActionButtonStateRequest?>,
)
