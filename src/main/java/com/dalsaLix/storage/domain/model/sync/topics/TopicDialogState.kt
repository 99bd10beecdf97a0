package com.dalsaLix.storage.domain.model.sync.topics

/** One dialog of a synced topic. */
class TopicDialogState(
    val dialogId: Long,
)
