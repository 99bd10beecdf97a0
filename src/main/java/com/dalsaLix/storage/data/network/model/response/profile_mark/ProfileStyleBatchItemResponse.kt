package com.dalsaLix.storage.data.network.model.response.profile_mark

import kotlinx.serialization.Serializable

/** One user's style in a batch answer. */
@Serializable
class ProfileStyleBatchItemResponse(
    val userId: Long,
    val style: ProfileStyleResponse,
)
