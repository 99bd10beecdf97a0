/*
 * Serializable pair of an access token and its refresh token.
 */
package com.dalsaLix.storage.domain.model.auth

import kotlinx.serialization.Serializable

@Serializable
class SessionTokens(
    val token: String,
    val refreshToken: String
)
