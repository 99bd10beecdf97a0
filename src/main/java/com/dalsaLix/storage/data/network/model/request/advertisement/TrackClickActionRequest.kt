/*
 * Serializable bodies that track an ad click action, its undo and its cancellation.
 */
package com.dalsaLix.storage.data.network.model.request.advertisement

import kotlinx.serialization.Serializable

@Serializable
data class ClickActionBody(
    val url: String,
    val type: String,
    val undoTimeout: Int,
    val hash: String,
)

@Serializable
data class TrackClickActionRequest(
    val viewKey: String,
    val clickAction: ClickActionBody,
    val timestamp: Long?,
)

@Serializable
data class TrackClickActionUndoRequest(
    val viewKey: String,
    val clickAction: ClickActionBody,
)

/**
 * A cancellation names the action only by its hash, not by the view key and full body.
 */
@Serializable
data class TrackClickActionCancelledRequest(
    val clickActionHash: String,
)
