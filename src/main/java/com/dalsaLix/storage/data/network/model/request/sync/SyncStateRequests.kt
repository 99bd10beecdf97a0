package com.dalsaLix.storage.data.network.model.request.sync

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Asks for the synced settings unless they still have [hash]. */
@Serializable
data class GetSyncStateRequest(val hash: String?)

/** The settings to store, each feature's part under its own key, over the state of [hash]. */
@Serializable
data class ApplySyncStateRequest(val hash: String, val state: JsonObject)
