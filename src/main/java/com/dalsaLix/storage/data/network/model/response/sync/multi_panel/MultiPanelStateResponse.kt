package com.dalsaLix.storage.data.network.model.response.sync.multi_panel

import kotlinx.serialization.Serializable

/**
 * The multi panel settings as the server sends them; every field is null when absent.
 */
@Serializable
class MultiPanelStateResponse(
    val isSettingsEnabled: Boolean? = null,
    val isEnabledInPrivateChats: Boolean? = null,
    val isEnabledInGroups: Boolean? = null,
    val isEnabledInChannels: Boolean? = null,
    val isEnabledInBots: Boolean? = null,
    val isEnabledInTopics: Boolean? = null,
    val isHideOnScrollEnabled: Boolean? = null,
    val dialogTypes: Map<String, MultiPanelDialogTypeStateResponse>? = null,
)
