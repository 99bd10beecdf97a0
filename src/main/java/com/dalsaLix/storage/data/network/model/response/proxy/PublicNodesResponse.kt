/*
 * Holds public node record strings, which is an empty list when the key is absent.
 */
package com.dalsaLix.storage.data.network.model.response.proxy

import kotlinx.serialization.Serializable

@Serializable
class PublicNodesResponse(
    val records: List<String> = emptyList(),
)
