/*
 * Room row for one user's message filter: a name, words, excluded peer and category ids, custom
 * and enabled flags, and a creation time.
 */
package com.dalsaLix.storage.data.locale.db.model.messages_filter

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The id is unique only within one user, so two users may each have a filter with the same id.
 */
@Entity(tableName = "messages_filters", primaryKeys = ["userId", "id"])
data class MessagesFilterDb(
    @ColumnInfo(index = true)
    val userId: Long,
    @ColumnInfo
    val id: String,
    @ColumnInfo
    val name: String,
    @ColumnInfo
    val words: List<String>,
    @ColumnInfo
    val excludedPeerIds: List<Long>,
    @ColumnInfo
    val excludedCategoriesIds: List<String>,
    @ColumnInfo
    val isCustom: Boolean,
    @ColumnInfo
    val isEnabled: Boolean,
    @ColumnInfo
    val creationTime: Long
)
