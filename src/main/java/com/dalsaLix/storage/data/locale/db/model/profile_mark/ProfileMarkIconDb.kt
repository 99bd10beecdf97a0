package com.dalsaLix.storage.data.locale.db.model.profile_mark

/**
 * A profile mark icon row of ProfileMarkIconDb, keyed by id.
 */
data class ProfileMarkIconDb(
    val id: String,
    val url: String,
) {
    companion object
}
