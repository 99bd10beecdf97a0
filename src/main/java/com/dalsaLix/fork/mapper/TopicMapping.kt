/*
 * Converts topics between the stored TopicDbEntity and the domain TopicSettings in both
 * directions. The caller supplies the user id when writing back to storage.
 */
package com.dalsaLix.fork.mapper

import com.dalsaLix.fork.enums.TopicIconType
import com.dalsaLix.fork.model.settings.topics.TopicDialogSettings
import com.dalsaLix.fork.model.settings.topics.TopicSettings
import com.dalsaLix.storage.data.locale.db.model.topics.TopicDbEntity
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase

fun TopicDbEntity.mapToDomain(): TopicSettings = TopicSettings(
    topicId = topicId,
    name = name ?: "",
    icon = icon?.let { iconTypeName ->
        TopicIconType.values().firstOrNull { it.name.equalsIgnoreCase(iconTypeName) }
    },
    order = order,
    isHidden = isHidden,
    dialogs = dialogIds.associateBy({ it }, { TopicDialogSettings(it) })
)

fun TopicSettings.mapToDb(userId: Long): TopicDbEntity = TopicDbEntity(
    userId = userId,
    topicId = topicId,
    name = name,
    icon = icon?.name,
    order = order,
    isHidden = isHidden,
    dialogIds = dialogs.keys.toList()
)
