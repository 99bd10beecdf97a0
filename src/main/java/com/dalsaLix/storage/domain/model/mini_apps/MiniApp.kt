package com.dalsaLix.storage.domain.model.mini_apps

/**
 * A mini app of the catalog or of the recent list. botUser is the messenger's user object of the
 * bot, untyped here. An app counts as recent once it has been used (lastUsed above 0); catalog
 * entries are stored with lastUsed 0.
 */
data class MiniApp(
    val id: String,
    val launchLink: String,
    val botUsername: String,
    val title: String,
    val description: String,
    val lastUsed: Long,
    val botUser: Any,
    val isEnabled: Boolean,
    val isPinned: Boolean = false,
    val fetchInfoMissing: Boolean = false,
) {
    val isRecent: Boolean
        get() = lastUsed > 0
}
