package com.dalsaLix.storage.data.network.model.response.config

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/** The own config server's parameters (JSON booleans, numbers or strings) and when they were set. */
@Serializable
data class OwnRemoteConfigResponse(
    val params: Map<String, JsonPrimitive> = emptyMap(),
    val timestamp: Long = 0L,
)
