package com.dalsaLix.storage.data.network.model.request.sync.multi_panel

import kotlinx.serialization.Serializable

/**
 * The multi panel settings sent to the server; a null dialog type entry is one removed.
 */
@Serializable
class MultiPanelStateRequest(
    val isSettingsEnabled: Boolean? = null,
    val isEnabledInPrivateChats: Boolean? = null,
    val isEnabledInGroups: Boolean? = null,
    val isEnabledInChannels: Boolean? = null,
    val isEnabledInBots: Boolean? = null,
    val isEnabledInTopics: Boolean? = null,
    val isHideOnScrollEnabled: Boolean? = null,
    val dialogTypes: Map<String, MultiPanelDialogTypeStateRequest?>? = null,
)
