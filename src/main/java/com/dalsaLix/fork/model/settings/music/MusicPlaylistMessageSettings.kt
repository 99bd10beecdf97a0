/*
 * Wraps one message id stored as an entry in a music playlist.
 */
package com.dalsaLix.fork.model.settings.music

data class MusicPlaylistMessageSettings(val messageId: Int)
