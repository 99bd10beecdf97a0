/*
 * Converts album rows to AlbumSettings and back; reading keeps only dialogId, and writing adds the
 * caller's id as userId.
 */
package com.dalsaLix.fork.mapper

import com.dalsaLix.fork.model.settings.albums.AlbumSettings
import com.dalsaLix.storage.data.locale.db.model.albums.AlbumDbEntity

fun AlbumDbEntity.mapToDomain(): AlbumSettings =
    AlbumSettings(
        dialogId = dialogId
    )

fun AlbumSettings.mapToDb(id: Long): AlbumDbEntity =
    AlbumDbEntity(
        userId = id,
        dialogId = dialogId
    )
