/*
 * Sends profile display settings, including lists of hidden data and feature fields named by
 * string.
 */
package com.dalsaLix.storage.data.network.model.request.sync.profile

import kotlinx.serialization.Serializable

/**
 * All four fields default to null.
 */
@Serializable
data class ProfileStateRequest(
    val idType: String? = null,
    val applyToOtherProfiles: Boolean? = null,
    val hiddenDataFields: List<String>? = null,
    val hiddenFeatureFields: List<String>? = null,
)
