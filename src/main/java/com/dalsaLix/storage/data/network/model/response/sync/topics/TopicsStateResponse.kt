/*
 * Serializable top-level topics state. Every field defaults to null, so a payload that omits any
 * key still decodes, and a missing value stays distinct from false or an empty map.
 */
package com.dalsaLix.storage.data.network.model.response.sync.topics

import kotlinx.serialization.Serializable

@Serializable
class TopicsStateResponse(
    val isBarEnabled: Boolean? = null,
    val isBarAtBottom: Boolean? = null,
    val shouldShowNoTopicAtFirst: Boolean? = null,
    val topics: Map<Long, TopicStateResponse>? = null,
)
