/*
 * Serializable stories settings from sync; each flag is optional and decodes to null when absent.
 */
package com.dalsaLix.storage.data.network.model.response.sync.stories

import kotlinx.serialization.Serializable

@Serializable
data class StoriesStateResponse(
    val isSettingsEnabled: Boolean? = null,
    val isPanelEnabled: Boolean? = null,
    val isAvatarsEnabled: Boolean? = null,
    val isAvatarsInProfileEnabled: Boolean? = null,
)
