/*
 * Holds one user's topic: its optional name and icon, display order, hidden flag and the ids of
 * its dialogs.
 */
package com.dalsaLix.storage.data.locale.db.model.topics

/**
 * Database entity representing a topic.
 */
data class TopicDbEntity(
    val userId: Long,
    val topicId: Long,
    val name: String?,
    val icon: String?,
    val order: Int,
    val isHidden: Boolean,
    val dialogIds: List<Long>
) {
    companion object
}
