/*
 * Decodes a body whose required "style" object becomes a ProfileStyleResponse.
 */
package com.dalsaLix.storage.data.network.model.response.profile_mark

import kotlinx.serialization.Serializable

@Serializable
class GetProfileStyleResponse(
    val style: ProfileStyleResponse
)
