package com.dalsaLix.model.deleteownmessages

/** A category of the user's own messages in the selected chat. */
enum class DeleteMessageBucket {
    TEXT,
    MEDIA,
    POLLS,
    /**
     * Only this bucket drives reaction removal; the others select messages.
     */
    REACTIONS,
    OTHER;
}
