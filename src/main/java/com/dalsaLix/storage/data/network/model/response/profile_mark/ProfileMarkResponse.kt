package com.dalsaLix.storage.data.network.model.response.profile_mark

import kotlinx.serialization.Serializable

/** A user's profile mark: whether one is set, its icon id and its corner. */
@Serializable
data class ProfileMarkResponse(
    val isMarked: Boolean = false,
    val id: String = "",
    val position: String? = null,
)
