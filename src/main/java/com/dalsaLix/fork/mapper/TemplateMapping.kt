/*
 * Copies saved template fields (message and group ids, name, creation date, usage rating) between
 * TemplateDbEntity and TemplateSettings; userId exists only on the database side and comes from
 * the caller.
 */
package com.dalsaLix.fork.mapper

import com.dalsaLix.fork.model.settings.templates.TemplateSettings
import com.dalsaLix.storage.data.locale.db.model.templates.TemplateDbEntity

fun TemplateDbEntity.mapToDomain(): TemplateSettings =
    TemplateSettings(
        messageId = messageId,
        groupId = groupId,
        name = name,
        creationDate = creationDate,
        usageRating = usageRating
    )

fun TemplateSettings.mapToDb(id: Long): TemplateDbEntity =
    TemplateDbEntity(
        userId = id,
        messageId = messageId,
        groupId = groupId,
        name = name,
        creationDate = creationDate,
        usageRating = usageRating
    )
