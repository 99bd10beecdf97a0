/*
 * Holds the push allowance token returned by the server.
 */
package com.dalsaLix.storage.data.network.model.response.notification

import kotlinx.serialization.Serializable

@Serializable
data class IssuePushAllowanceTokenResponse(
    val token: String,
)
