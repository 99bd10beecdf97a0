package com.dalsaLix.storage.domain.model.profile_mark

/** One icon that can be shown as a profile mark. */
data class ProfileMarkIcon(
    val id: String,
    val url: String,
)
