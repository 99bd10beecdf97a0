/*
 * One tab's type string, enabled flag and integer order; no defaults, so decoding needs every
 * field present.
 */
package com.dalsaLix.storage.data.network.model.request.sync.main_tabs

import kotlinx.serialization.Serializable

@Serializable
data class MainTabItemStateRequest(
    val itemType: String,
    val isEnabled: Boolean,
    val order: Int
)
