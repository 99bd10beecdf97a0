/*
 * Decodes a batch of profile style items; an absent "data" field yields an empty list.
 */
package com.dalsaLix.storage.data.network.model.response.profile_mark

import kotlinx.serialization.Serializable

@Serializable
class GetProfileStyleBatchResponse(
    val data: List<ProfileStyleBatchItemResponse> = emptyList()
)
