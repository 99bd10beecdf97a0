/*
 * Decodes one main tab's type, enabled flag and order; all three are required, since none has a
 * default.
 */
package com.dalsaLix.storage.data.network.model.response.sync.main_tabs

import kotlinx.serialization.Serializable

@Serializable
class MainTabItemStateResponse(
    val itemType: String,
    val isEnabled: Boolean,
    val order: Int,
)
