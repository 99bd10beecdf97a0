/*
 * Holds one dialog's playlist entries, keyed by their message id.
 */
package com.dalsaLix.fork.model.settings.music

data class MusicPlaylistSettings(
    val dialogId: Long,
    val messages: Map<Int, MusicPlaylistMessageSettings>
)
