/*
 * Serializable link target with a code and a kind, each null when absent.
 */
package com.dalsaLix.storage.data.network.model.response.links

import kotlinx.serialization.Serializable

@Serializable
class LinkTargetResponse(
    val code: String? = null,
    val kind: String? = null
)
