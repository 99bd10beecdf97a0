package com.dalsaLix.storage.domain.model.sync.topics

/**
 * icon may be null; a null dialog entry is a dialog removed from the topic.
 */
class TopicState(
    val topicId: Long,
    val name: String,
    val icon: String?,
    val order: Int,
    val isHidden: Boolean,
    val dialogs: Map<Long, TopicDialogState?>
)
