package com.dalsaLix.storage.domain.model.referral

/**
 * Outcome of an invitation. `Refused` carries the backend API code and an optional message.
 */
sealed interface InvitationResult {
    /**
     * Accepted is a data object, so every acceptance is equal and needs no payload.
     */
    data object Accepted : InvitationResult

    /**
     * A refusal always carries its API code; message is null when none is given.
     */
    data class Refused(
        val apiCode: String,
        val message: String?,
    ) : InvitationResult
}
