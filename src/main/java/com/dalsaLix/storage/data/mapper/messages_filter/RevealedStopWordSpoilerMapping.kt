package com.dalsaLix.storage.data.mapper.messages_filter

import com.dalsaLix.storage.data.locale.db.model.messages_filter.RevealedStopWordSpoilerDb
import com.dalsaLix.storage.domain.model.messages_filter.RevealedStopWordSpoilerData

internal fun RevealedStopWordSpoilerDb.mapToDomain() = RevealedStopWordSpoilerData(
    dialogId = dialogId,
    messageId = messageId,
)

/**
 * The row id comes from the caller and is not carried back by mapToDomain.
 */
internal fun RevealedStopWordSpoilerData.mapToDb(
    dbId: Long,
) = RevealedStopWordSpoilerDb(
    id = dbId,
    dialogId = dialogId,
    messageId = messageId,
)
