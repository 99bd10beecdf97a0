/*
 * Room row holding one user's display settings for one filter: an optional icon, a hidden flag and
 * a list of button names.
 */
package com.dalsaLix.storage.data.locale.db.model.filter

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The composite key allows only one row per userId and filterId pair, so the same filterId can
 * appear once for each user.
 */
@Entity(tableName = "filters_customization", primaryKeys = ["userId", "filterId"])
data class FilterCustomizationDbEntity(
    @ColumnInfo(index = true)
    val userId: Long,
    val filterId: Int,

    @ColumnInfo
    val icon: String?,

    @ColumnInfo
    val isHidden: Boolean,

    @ColumnInfo
    val buttons: List<String>
) {
    companion object
}
