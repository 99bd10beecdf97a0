/*
 * Settings for a single album, identified only by its dialog id.
 */
package com.dalsaLix.fork.model.settings.albums

data class AlbumSettings(
    val dialogId: Long,
)
