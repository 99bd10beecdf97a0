/*
 * Serializable mini app record; its four fields have no defaults, so decoding requires all of
 * them.
 */
package com.dalsaLix.storage.data.network.model.response.mini_apps

import kotlinx.serialization.Serializable

@Serializable
class MiniAppResponse(
    val id: String,
    val launchLink: String,
    val botUsername: String,
    val isPinned: Boolean
)
