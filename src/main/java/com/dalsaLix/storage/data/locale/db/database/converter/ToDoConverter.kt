/*
 * Room type converter that stores a list of invite link entities in one JSON text column through
 * kotlinx.serialization's default Json. Both directions catch any exception, log it only when
 * StorageGateway enables logs, and fall back to an empty list, so a malformed value never fails a
 * read or write.
 */
package com.dalsaLix.storage.data.locale.db.database.converter

import androidx.room.TypeConverter
import com.dalsaLix.storage.data.locale.db.model.todo.ToDoInviteLinkDbEntity
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import timber.log.Timber

internal class ToDoConverter {
    @TypeConverter
    fun fromInviteLinksList(inviteLinks: List<ToDoInviteLinkDbEntity>?): String {
        // Null and empty lists both store "[]", so the column never holds null.
        if (inviteLinks.isNullOrEmpty()) return "[]"
        return try {
            Json.encodeToString(ListSerializer(ToDoInviteLinkDbEntity.serializer()), inviteLinks)
        } catch (e: Exception) {
            if (StorageGateway.isLogsEnabled()) {
                Timber.e(e, "Failed to convert invite links to JSON")
            }
            "[]"
        }
    }

    @TypeConverter
    fun toInviteLinksList(inviteLinksJson: String?): List<ToDoInviteLinkDbEntity> {
        // Short-circuits the "[]" that the writer stores for empty lists, skipping the parser.
        if (inviteLinksJson.isNullOrEmpty() || inviteLinksJson == "[]") return emptyList()
        return try {
            Json.decodeFromString(ListSerializer(ToDoInviteLinkDbEntity.serializer()), inviteLinksJson)
        } catch (e: Exception) {
            if (StorageGateway.isLogsEnabled()) {
                Timber.e(e, "Failed to convert JSON to invite links")
            }
            emptyList()
        }
    }
}
