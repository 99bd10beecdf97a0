/*
 * Request body pairing a url string with an optional JSON object body that may be null.
 */
package com.dalsaLix.storage.data.network.model.request.integrity

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
class ChallengeRequest(
    private val url: String,
    private val body: JsonObject?
)
