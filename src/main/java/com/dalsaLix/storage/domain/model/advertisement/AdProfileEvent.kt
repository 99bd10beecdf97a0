package com.dalsaLix.storage.domain.model.advertisement

/**
 * One ad-profile signal (a bucketed purchase, a channel view, a topic ...) sent to the ads backend.
 * approximateWireBytes estimates its JSON size for the send buffer's batch budget.
 */
data class AdProfileEvent(
    val type: String,
    val value: String? = null,
    val channelLink: String? = null,
    val channelId: Long? = null,
    val stateId: String? = null,
    val title: String? = null,
    val text: String? = null,
    val targetUsername: String? = null,
    val clickUrl: String? = null,
    val adId: Long? = null,
) {
    val approximateWireBytes: Int
        get() = 32 + listOf(type, value, channelLink, channelId?.toString(), stateId, title, text, targetUsername, clickUrl, adId?.toString())
            .sumOf { (it?.length ?: 0) + 16 }
}
