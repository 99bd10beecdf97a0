package com.dalsaLix.storage.data.network.model.request.sync.all_dialogs_tab

import com.dalsaLix.storage.data.network.model.request.sync.common.FloatingActionButtonStateRequest
import kotlinx.serialization.Serializable

/** The "all chats" tab: whether it is customised, its icon, and its buttons by type. */
@Serializable
data class AllDialogsTabStateRequest(
    val isSettingsEnabled: Boolean? = null,
    val isIconEnabled: Boolean? = null,
    val buttons: Map<String, FloatingActionButtonStateRequest?>? = null,
)
