/*
 * Holds an invite link's id and url; @Serializable makes kotlinx.serialization generate a
 * serializer for both fields.
 */
package com.dalsaLix.storage.data.locale.db.model.todo

import kotlinx.serialization.Serializable

@Serializable
data class ToDoInviteLinkDbEntity(
    val id: String,
    val url: String,
)
