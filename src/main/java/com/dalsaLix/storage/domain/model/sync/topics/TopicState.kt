package com.dalsaLix.storage.domain.model.sync.topics

/**
 * icon may be null; dialogs entries are untyped, so readers must cast them.
 */
class TopicState(
    val topicId: Long,
    val name: String,
    val icon: String?,
    val order: Int,
    val isHidden: Boolean,
    val dialogs: Map<*, *>
)
