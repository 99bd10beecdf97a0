/*
 * Serializable record of how often one channel, known by id and username, was opened.
 */
package com.dalsaLix.storage.domain.model.advertisement

import kotlinx.serialization.Serializable

@Serializable
data class AdChannelViewRecord(
    val channelId: Long,
    val username: String,
    val opens: Int,
)
