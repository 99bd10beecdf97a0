package com.dalsaLix.model.deleteownmessages

import org.telegram.messenger.UserConfig

/**
 * Everything the user picked in one chat, plus the account it runs on.
 */
data class DeleteOwnMessagesRequest(
    val account: Int = UserConfig.selectedAccount,
    val dialogId: Long,
    val chatTitle: String = "",
    val chatCreationDate: Int = 0,
    val isPrivate: Boolean = false,
    val fromDate: Int = 0,
    val toDate: Int = 0,
    val buckets: Set<DeleteMessageBucket>,
    // Whether messages are deleted for every participant.
    val forAll: Boolean = true,
) {
    /**
     * True if any non-reaction bucket is chosen, so a REACTIONS-only request deletes no messages.
     * Both flags can be true.
     */
    val deletesMessages: Boolean get() = buckets.any { it != DeleteMessageBucket.REACTIONS }
    val removesReactions: Boolean get() = DeleteMessageBucket.REACTIONS in buckets
}
