/*
 * Serializable bodies that report a batch of ad profile events, each with a type and optional
 * details.
 */
package com.dalsaLix.storage.data.network.model.request.advertisement

import kotlinx.serialization.Serializable

@Serializable
data class AdProfileEventsRequest(
    val events: List<AdProfileEventRequest>,
)

/**
 * Only eventType is required; every other field defaults to null.
 */
@Serializable
data class AdProfileEventRequest(
    val eventType: String,
    val value: String? = null,
    val channelLink: String? = null,
    val stateId: String? = null,
    val tgTitle: String? = null,
    val tgMsgText: String? = null,
    val tgMsgType: String? = null,
    val clickUrl: String? = null,
    val vibId: Long? = null,
    val adId: Long? = null,
)
