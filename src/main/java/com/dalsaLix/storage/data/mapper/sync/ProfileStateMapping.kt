/*
 * Copies the four profile visibility fields between response, domain model and request:
 * mapToDomain reads synced data and mapToApi writes it back unchanged.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.profile.ProfileStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.profile.ProfileStateResponse
import com.dalsaLix.storage.domain.model.sync.profile.ProfileState

fun ProfileStateResponse.mapToDomain(): ProfileState {
    return ProfileState(
        idType = idType,
        applyToOtherProfiles = applyToOtherProfiles,
        hiddenDataFields = hiddenDataFields,
        hiddenFeatureFields = hiddenFeatureFields
    )
}

/**
 * Uses the same four fields as mapToDomain, so a round trip returns identical values.
 */
fun ProfileState.mapToApi() = ProfileStateRequest(
    idType = idType,
    applyToOtherProfiles = applyToOtherProfiles,
    hiddenDataFields = hiddenDataFields,
    hiddenFeatureFields = hiddenFeatureFields
)
