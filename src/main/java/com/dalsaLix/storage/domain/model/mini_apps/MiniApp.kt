package com.dalsaLix.storage.domain.model.mini_apps

/**
 * A mini app of the catalog or of the recent list. botUser is the messenger's user object of the
 * bot, untyped here.
 */
data class MiniApp(
    val id: String,
    val launchUrl: String,
    val botUsername: String,
    val botTitle: String,
    val botDescription: String,
    val lastUsed: Long,
    val botUser: Any,
    val isEnabled: Boolean,
    val isPinned: Boolean = false,
)
