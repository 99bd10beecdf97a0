package com.dalsaLix.storage.data.network.model.request.profile_mark

import kotlinx.serialization.Serializable

/** Asks for one user's profile style. */
@Serializable
class GetProfileStyleRequest(
    val userId: Long,
)

/** Asks for the profile styles of many users in one call. */
@Serializable
class GetProfileStyleBatchRequest(
    val userIds: List<Long>,
)

/** Sets the signed-in user's profile mark: whether it shows, its icon id and its corner. */
@Serializable
class SetProfileMarkRequest(
    val isMarked: Boolean,
    val id: String,
    val position: String,
)
