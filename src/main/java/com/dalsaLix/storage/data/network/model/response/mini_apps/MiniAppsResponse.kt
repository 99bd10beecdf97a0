/*
 * Serializable wrapper that decodes the required miniapps list into MiniAppResponse items.
 */
package com.dalsaLix.storage.data.network.model.response.mini_apps

import kotlinx.serialization.Serializable

@Serializable
class MiniAppsResponse(
    val miniapps: List<MiniAppResponse>
)
