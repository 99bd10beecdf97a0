package com.dalsaLix.storage.data.network.model.response.profile_mark

import kotlinx.serialization.Serializable

/** A user's profile style: the mark shown beside the avatar, if any. */
@Serializable
class ProfileStyleResponse(
    val mark: ProfileMarkResponse = ProfileMarkResponse(),
)
