/*
 * Serializable request body with install time, screen size, pixel ratio, timezone and device
 * model; kotlinx.serialization still encodes the private properties.
 */
package com.dalsaLix.storage.data.network.model.request.links

import kotlinx.serialization.Serializable

@Serializable
class FindLinkRequest(
    private val installedAt: Long,
    private val screenWidth: Int,
    private val screenHeight: Int,
    private val pixelRatio: Float,
    private val timezone: String,
    private val deviceModel: String,
)
