package com.dalsaLix.storage.data.network.model.request.auth

import kotlinx.serialization.Serializable

/** Sign-in with the data the auth bot handed over inline: the environment id and the user's id. */
@Serializable
data class SessionTokensByInlineRequest(
    val envId: String,
    val inlineData: String,
)
