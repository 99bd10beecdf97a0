package com.dalsaLix.storage.domain.model.chat

/** The kind of dialog: a private chat with a user, a group, or a channel. */
enum class PeerType {
    USER,
    CHAT,
    CHANNEL,
}
