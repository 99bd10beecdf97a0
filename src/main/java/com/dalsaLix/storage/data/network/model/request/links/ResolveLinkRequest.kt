/*
 * Serializable request body carrying one code string, encoded even though private.
 */
package com.dalsaLix.storage.data.network.model.request.links

import kotlinx.serialization.Serializable

@Serializable
class ResolveLinkRequest(
    private val code: String
)
