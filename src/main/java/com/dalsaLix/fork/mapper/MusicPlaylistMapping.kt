/*
 * Converts a stored playlist's flat list of message ids into settings keyed by message id, and
 * back.
 */
package com.dalsaLix.fork.mapper

import com.dalsaLix.fork.model.settings.music.MusicPlaylistMessageSettings
import com.dalsaLix.fork.model.settings.music.MusicPlaylistSettings
import com.dalsaLix.storage.data.locale.db.model.music.MusicPlaylistDbEntity

fun MusicPlaylistDbEntity.mapToDomain(): MusicPlaylistSettings =
    MusicPlaylistSettings(
        dialogId = dialogId,
        messages = messageIds.associateBy(
            keySelector = { id -> id },
            valueTransform = { id ->
                MusicPlaylistMessageSettings(messageId = id)
            }
        )
    )

fun MusicPlaylistSettings.mapToDb(id: Long): MusicPlaylistDbEntity =
    MusicPlaylistDbEntity(
        userId = id,
        dialogId = dialogId,
        messageIds = messages.keys.toList()
    )
