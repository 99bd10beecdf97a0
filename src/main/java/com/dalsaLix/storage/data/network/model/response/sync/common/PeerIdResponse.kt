package com.dalsaLix.storage.data.network.model.response.sync.common

import kotlinx.serialization.Serializable

/** A peer as synced: exactly one of the ids is set. */
@Serializable
data class PeerIdResponse(
    val userId: String? = null,
    val groupId: String? = null,
    val channelId: String? = null,
)
