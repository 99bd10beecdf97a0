package com.dalsaLix.storage.data.network.model.response.sync.all_dialogs_tab

import com.dalsaLix.storage.data.network.model.response.sync.common.FloatingActionButtonStateResponse
import kotlinx.serialization.Serializable

/** The "all chats" tab: whether it is customised, its icon, and its buttons by type. */
@Serializable
data class AllDialogsTabStateResponse(
    val isSettingsEnabled: Boolean? = null,
    val isIconEnabled: Boolean? = null,
    val buttons: Map<String, FloatingActionButtonStateResponse>? = null,
)
