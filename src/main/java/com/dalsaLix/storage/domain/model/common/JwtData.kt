package com.dalsaLix.storage.domain.model.common

import kotlinx.serialization.json.JsonObject

/** The decoded header and payload of a JWT. */
data class JwtData(
    val header: JsonObject,
    val payload: JsonObject,
)
