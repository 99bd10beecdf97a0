/*
 * Pairs a dialog id with a message id, compared by value.
 */
package com.dalsaLix.storage.domain.model.messages_filter

data class RevealedStopWordSpoilerData(
    val dialogId: Long,
    val messageId: Int,
)
