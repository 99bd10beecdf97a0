/*
 * Copies recent-dialog fields one to one between RecentDialogDbEntity and RecentDialogSettings;
 * the owner id is dropped on read and passed in as userId on write.
 */
package com.dalsaLix.fork.mapper

import com.dalsaLix.fork.model.settings.recent_dialogs.RecentDialogSettings
import com.dalsaLix.storage.data.locale.db.model.recent_dialogs.RecentDialogDbEntity

fun RecentDialogDbEntity.mapToDomain(): RecentDialogSettings =
    RecentDialogSettings(
        dialogId = dialogId,
        userName = userName,
        creationDate = creationDate,
        isPinned = isPinned
    )

fun RecentDialogSettings.mapToDb(id: Long): RecentDialogDbEntity =
    RecentDialogDbEntity(
        userId = id,
        dialogId = dialogId,
        userName = userName,
        creationDate = creationDate,
        isPinned = isPinned
    )
