/*
 * Serializable profile sync state: an optional id type, an apply flag, and lists of hidden data
 * and feature fields.
 */
package com.dalsaLix.storage.data.network.model.response.sync.profile

import kotlinx.serialization.Serializable

@Serializable
data class ProfileStateResponse(
    val idType: String? = null,
    val applyToOtherProfiles: Boolean? = null,
    val hiddenDataFields: List<String>? = null,
    val hiddenFeatureFields: List<String>? = null,
)
