/*
 * Serializable top-level topics sync payload holding bar display flags and a Long-keyed map of
 * nullable TopicStateRequest entries.
 */
package com.dalsaLix.storage.data.network.model.request.sync.topics

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so callers fill only the parts they send.
 */
@Serializable
class TopicsStateRequest(
    private val isBarEnabled: Boolean? = null,
    private val isBarAtBottom: Boolean? = null,
    private val shouldShowNoTopicAtFirst: Boolean? = null,
    private val topics: Map<Long, TopicStateRequest?>? = null,
)
