/*
 * Serializable body carrying the refresh token sent to obtain new session tokens.
 */
package com.dalsaLix.storage.data.network.model.request.auth

import kotlinx.serialization.Serializable

@Serializable
data class RefreshTokenRequest(
    val refreshToken: String,
)
