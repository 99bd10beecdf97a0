/*
 * Copies the four stories display flags from response to domain in mapToDomain and from domain to
 * request in mapToApi, keeping the same names and doing no conversion.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.stories.StoriesStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.stories.StoriesStateResponse
import com.dalsaLix.storage.domain.model.sync.stories.StoriesState

fun StoriesStateResponse.mapToDomain(): StoriesState {
    return StoriesState(
        isSettingsEnabled = isSettingsEnabled,
        isPanelEnabled = isPanelEnabled,
        isAvatarsEnabled = isAvatarsEnabled,
        isAvatarsInProfileEnabled = isAvatarsInProfileEnabled
    )
}

/**
 * Uses the same four fields as mapToDomain, so values read from a response come back unchanged.
 */
fun StoriesState.mapToApi(): StoriesStateRequest {
    return StoriesStateRequest(
        isSettingsEnabled = isSettingsEnabled,
        isPanelEnabled = isPanelEnabled,
        isAvatarsEnabled = isAvatarsEnabled,
        isAvatarsInProfileEnabled = isAvatarsInProfileEnabled
    )
}
