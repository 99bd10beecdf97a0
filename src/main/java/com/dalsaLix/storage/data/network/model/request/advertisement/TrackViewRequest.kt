/*
 * Serializable body reporting an ad view by its view key and source.
 */
package com.dalsaLix.storage.data.network.model.request.advertisement

import kotlinx.serialization.Serializable

@Serializable
data class TrackViewRequest(
    val viewKey: String,
    val timestamp: Long?,
    val source: String?,
    val sourceTimestamp: Long?,
)
