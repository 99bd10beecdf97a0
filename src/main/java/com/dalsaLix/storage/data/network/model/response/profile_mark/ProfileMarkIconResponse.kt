/*
 * Decodes one mark icon; id and url are both required strings with no defaults.
 */
package com.dalsaLix.storage.data.network.model.response.profile_mark

import kotlinx.serialization.Serializable

@Serializable
class ProfileMarkIconResponse(
    val id: String,
    val url: String
)
