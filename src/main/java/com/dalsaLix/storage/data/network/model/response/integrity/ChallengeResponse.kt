package com.dalsaLix.storage.data.network.model.response.integrity

import kotlinx.serialization.Serializable

/** The one-time challenge that the next protected request must prove. */
@Serializable
data class ChallengeResponse(
    val challenge: String,
)
