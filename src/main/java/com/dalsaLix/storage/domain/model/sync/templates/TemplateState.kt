/*
 * Immutable values for one template, held in TemplatesState's templates map.
 */
package com.dalsaLix.storage.domain.model.sync.templates

class TemplateState(
    val messageId: Int,
    val groupId: Long,
    val name: String,
    val creationDate: Long,
    val usageRating: Int
)
