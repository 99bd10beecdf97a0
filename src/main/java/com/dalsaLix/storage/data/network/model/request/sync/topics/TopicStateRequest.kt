/*
 * Serializable state of one topic for sync, whose dialogs map pairs Long keys with nullable
 * TopicDialogStateRequest entries.
 */
package com.dalsaLix.storage.data.network.model.request.sync.topics

import kotlinx.serialization.Serializable

@Serializable
class TopicStateRequest(
    private val topicId: Long,
    private val name: String,
    private val icon: String?,
    private val order: Int,
    private val isHidden: Boolean,
    private val dialogs: Map<Long, TopicDialogStateRequest?>,
)
