/*
 * Serializable state of one topic: its name, optional icon, order, hidden flag, and its dialogs in
 * a map keyed by Long.
 */
package com.dalsaLix.storage.data.network.model.response.sync.topics

import kotlinx.serialization.Serializable

@Serializable
class TopicStateResponse(
    val topicId: Long,
    val name: String,
    val icon: String?,
    val order: Int,
    val isHidden: Boolean,
    val dialogs: Map<Long, TopicDialogStateResponse>,
)
