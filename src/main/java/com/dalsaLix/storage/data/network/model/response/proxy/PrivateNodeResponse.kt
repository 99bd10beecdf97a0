/*
 * Serializable response for one private node, where each field falls back to empty or zero when
 * missing.
 */
package com.dalsaLix.storage.data.network.model.response.proxy

import kotlinx.serialization.Serializable

@Serializable
class PrivateNodeResponse(
    val grantId: String = "",
    val record: String = "",
    val expiresAt: Long = 0,
)
