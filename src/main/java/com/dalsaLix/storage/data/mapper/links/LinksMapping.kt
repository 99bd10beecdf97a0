/*
 * Copies an install fingerprint into the request used to find a link, one field to one request
 * parameter, with no conversion.
 */
package com.dalsaLix.storage.data.mapper.links

import com.dalsaLix.storage.data.network.model.request.links.FindLinkRequest
import com.dalsaLix.storage.domain.model.links.InstallFingerprint

fun InstallFingerprint.mapToRequest() = FindLinkRequest(
    installedAt = installedAtSeconds,
    screenWidth = screenWidthDp,
    screenHeight = screenHeightDp,
    pixelRatio = pixelRatio,
    timezone = timezone,
    deviceModel = deviceModel,
)
