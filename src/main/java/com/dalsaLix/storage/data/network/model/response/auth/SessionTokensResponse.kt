/*
 * Holds the pair of session tokens issued by the backend; both must be present.
 */
package com.dalsaLix.storage.data.network.model.response.auth

import kotlinx.serialization.Serializable

@Serializable
data class SessionTokensResponse(
    val token: String,
    val refreshToken: String,
)
