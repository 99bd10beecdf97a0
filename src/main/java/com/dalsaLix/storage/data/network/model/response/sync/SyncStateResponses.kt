package com.dalsaLix.storage.data.network.model.response.sync

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The stored settings' hash and, when they differ from the client's, the settings themselves. */
@Serializable
data class GetSyncStateResponse(
    val hash: String? = null,
    val modified: Boolean = false,
    val data: JsonObject? = null,
)

@Serializable
data class ApplySyncStateResponse(val hash: String)
