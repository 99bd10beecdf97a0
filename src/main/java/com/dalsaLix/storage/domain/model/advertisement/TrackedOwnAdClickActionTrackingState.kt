/*
 * Serializable records for click actions on the app's own ads. The tracking state holds
 * association records that tie dialogs to click actions, and event records for SUCCESS, UNDO or
 * CANCELLED. Both lists default to empty, so data encoded without either field still decodes.
 */
package com.dalsaLix.storage.domain.model.advertisement

import kotlinx.serialization.Serializable

/** The dialogs joined through own-ad click actions, and the events not yet delivered. */
@Serializable
data class TrackedOwnAdClickActionTrackingState(
    val associations: List<TrackedOwnAdClickActionRecord> = emptyList(),
    val events: List<TrackedOwnAdClickActionEventRecord> = emptyList(),
)

/**
 * Ties an account, given by both index and user id, and a dialog to an ad view key and to the
 * click action's hash, URL, raw type and undo timeout.
 */
@Serializable
data class TrackedOwnAdClickActionRecord(
    val accountIndex: Int,
    val accountUserId: Long,
    val dialogId: Long,
    val viewKey: String,
    val clickActionHash: String,
    val clickActionUrl: String,
    val clickActionTypeRaw: String,
    val undoTimeout: Int,
    val createdAtMs: Long,
)

/**
 * Repeats every association field and adds its own eventId, an eventType and an optional
 * msElapsed, which is null when absent.
 */
@Serializable
data class TrackedOwnAdClickActionEventRecord(
    val eventId: String,
    val accountIndex: Int,
    val accountUserId: Long,
    val dialogId: Long,
    val viewKey: String,
    val clickActionHash: String,
    val clickActionUrl: String,
    val clickActionTypeRaw: String,
    val undoTimeout: Int,
    val eventType: TrackedOwnAdClickActionEventType,
    val createdAtMs: Long,
    val msElapsed: Long? = null,
)

/**
 * Used as a field of a serializable class, so constants are encoded by name; renaming one stops
 * earlier-encoded events from decoding.
 */
enum class TrackedOwnAdClickActionEventType {
    SUCCESS,
    UNDO,
    CANCELLED,
}
