/*
 * Sends stories settings as four optional switches, each null unless set.
 */
package com.dalsaLix.storage.data.network.model.request.sync.stories

import kotlinx.serialization.Serializable

@Serializable
data class StoriesStateRequest(
    val isSettingsEnabled: Boolean? = null,
    val isPanelEnabled: Boolean? = null,
    val isAvatarsEnabled: Boolean? = null,
    val isAvatarsInProfileEnabled: Boolean? = null,
)
