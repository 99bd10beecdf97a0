/*
 * Converts per-dialog translation settings between the database row and the domain model, mapping
 * the in/out text columns to the incoming/outgoing fields.
 */
package com.dalsaLix.fork.mapper

import com.dalsaLix.fork.model.settings.translations.DialogTranslationSettings
import com.dalsaLix.storage.data.locale.db.model.translation.DialogTranslationDbEntity

fun DialogTranslationDbEntity.mapToDomain(): DialogTranslationSettings =
    DialogTranslationSettings(
        dialogId = dialogId,
        isIncomingTranslationEnabled = isInTextTranslateEnabled,
        incomingTargetLangCode = inTextTranslateTargetLangCode,
        isOutgoingTranslationEnabled = isOutTextTranslateEnabled,
        outgoingTargetLangCode = outTextTranslateTargetLangCode
    )

/**
 * id fills userId, which mapToDomain discards, so writing back a read value needs the owner id
 * supplied again.
 */
fun DialogTranslationSettings.mapToDb(id: Long): DialogTranslationDbEntity =
    DialogTranslationDbEntity(
        userId = id,
        dialogId = dialogId,
        isInTextTranslateEnabled = isIncomingTranslationEnabled,
        inTextTranslateTargetLangCode = incomingTargetLangCode,
        isOutTextTranslateEnabled = isOutgoingTranslationEnabled,
        outTextTranslateTargetLangCode = outgoingTargetLangCode
    )
