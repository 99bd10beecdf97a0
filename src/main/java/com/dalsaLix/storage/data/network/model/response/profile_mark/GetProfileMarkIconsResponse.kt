/*
 * Decodes a JSON body whose "marks" array is read into icons, a list of mark id and url pairs.
 */
package com.dalsaLix.storage.data.network.model.response.profile_mark

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class GetProfileMarkIconsResponse(
    @SerialName("marks")
    val icons: List<ProfileMarkIconResponse>
)
