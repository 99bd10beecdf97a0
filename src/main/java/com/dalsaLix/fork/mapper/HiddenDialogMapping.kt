/*
 * Converts hidden-dialog rows to HiddenDialogSettings holding only dialogId, and back, where the
 * caller's id becomes the row's userId.
 */
package com.dalsaLix.fork.mapper

import com.dalsaLix.fork.model.settings.hidden_dialogs.HiddenDialogSettings
import com.dalsaLix.storage.data.locale.db.model.hidden_dialogs.HiddenDialogDbEntity

fun HiddenDialogDbEntity.mapToDomain(): HiddenDialogSettings =
    HiddenDialogSettings(
        dialogId = dialogId
    )

fun HiddenDialogSettings.mapToDb(id: Long): HiddenDialogDbEntity =
    HiddenDialogDbEntity(
        userId = id,
        dialogId = dialogId
    )
