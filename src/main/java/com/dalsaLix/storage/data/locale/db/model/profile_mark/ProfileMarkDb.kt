/*
 * Database record pairing a user's mark flag with a position, an id and a last update time.
 */
package com.dalsaLix.storage.data.locale.db.model.profile_mark

data class ProfileMarkDb(
    val userId: Long,
    val isMarked: Boolean,
    val id: String,
    val position: String,
    val lastUpdateTime: Long,
)
