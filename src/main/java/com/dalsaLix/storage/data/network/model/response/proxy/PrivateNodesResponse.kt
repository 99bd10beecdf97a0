/*
 * Holds a list of private node responses, which is empty when the payload omits it.
 */
package com.dalsaLix.storage.data.network.model.response.proxy

import kotlinx.serialization.Serializable

@Serializable
class PrivateNodesResponse(
    val nodes: List<PrivateNodeResponse> = emptyList(),
)
