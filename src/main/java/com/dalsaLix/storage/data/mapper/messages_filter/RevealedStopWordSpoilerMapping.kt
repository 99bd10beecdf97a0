package com.dalsaLix.storage.data.mapper.messages_filter

import com.dalsaLix.storage.data.locale.db.model.messages_filter.RevealedStopWordSpoilerDb
import com.dalsaLix.storage.domain.model.messages_filter.RevealedStopWordSpoilerData

internal fun RevealedStopWordSpoilerDb.mapToDomain() = RevealedStopWordSpoilerData(
    dialogId = dialogId,
    messageId = messageId,
)

/**
 * dbId is the id of the user the row belongs to; it comes from the caller and is not carried back
 * by mapToDomain.
 */
internal fun RevealedStopWordSpoilerData.mapToDb(
    dbId: Long,
) = RevealedStopWordSpoilerDb(
    userId = dbId,
    dialogId = dialogId,
    messageId = messageId,
)
