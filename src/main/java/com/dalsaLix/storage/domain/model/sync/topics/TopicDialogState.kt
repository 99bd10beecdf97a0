package com.dalsaLix.storage.domain.model.sync.topics

/** A dialog filed under a topic. */
data class TopicDialogState(val dialogId: Long)
