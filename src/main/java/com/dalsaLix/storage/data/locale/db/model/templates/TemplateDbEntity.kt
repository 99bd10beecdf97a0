/*
 * Database row for one of a user's message templates, holding its group, name, creation time and
 * usage rating.
 */
package com.dalsaLix.storage.data.locale.db.model.templates

data class TemplateDbEntity(
    val userId: Long,
    val messageId: Int,
    val groupId: Long,
    val name: String,
    val creationDate: Long,
    val usageRating: Int,
) {
    companion object
}
