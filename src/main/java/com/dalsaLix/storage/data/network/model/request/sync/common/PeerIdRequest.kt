package com.dalsaLix.storage.data.network.model.request.sync.common

import kotlinx.serialization.Serializable

/** A Telegram peer as the backend takes it: exactly one of the three ids is set. */
@Serializable
data class PeerIdRequest(
    val userId: String? = null,
    val groupId: String? = null,
    val channelId: String? = null,
)
