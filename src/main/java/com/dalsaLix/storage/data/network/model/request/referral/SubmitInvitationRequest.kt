/*
 * Serializable request body that carries only a single invitation code.
 */
package com.dalsaLix.storage.data.network.model.request.referral

import kotlinx.serialization.Serializable

@Serializable
class SubmitInvitationRequest(
    private val code: String
)
