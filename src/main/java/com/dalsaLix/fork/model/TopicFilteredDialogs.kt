/*
 * Holds the main and archived dialog ids of one topic, and only this class can reassign them.
 */
package com.dalsaLix.fork.model

class TopicFilteredDialogs(
    val topicId: Long,
    mainDialogIds: Set<Long>,
    archivedDialogIds: Set<Long>,
) {
    var mainDialogIds: Set<Long> = mainDialogIds; private set
    var archivedDialogIds: Set<Long> = archivedDialogIds; private set
}
