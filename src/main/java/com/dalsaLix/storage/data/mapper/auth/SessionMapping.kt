/*
 * Copies the token and refresh token of a session response into domain SessionTokens.
 */
package com.dalsaLix.storage.data.mapper.auth

import com.dalsaLix.storage.data.network.model.response.auth.SessionTokensResponse
import com.dalsaLix.storage.domain.model.auth.SessionTokens

fun SessionTokensResponse.mapToDomain() = SessionTokens(
    token = token,
    refreshToken = refreshToken,
)
