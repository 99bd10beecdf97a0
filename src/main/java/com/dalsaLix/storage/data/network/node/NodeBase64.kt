package com.dalsaLix.storage.data.network.node

import java.util.Base64

/** Standard or URL-safe base64, padded or not; null when the text is not base64. */
internal fun String.decodeBase64(): ByteArray? = runCatching {
    if (contains('-') || contains('_')) Base64.getUrlDecoder().decode(this) else Base64.getDecoder().decode(this)
}.getOrNull()

internal fun ByteArray.encodeBase64(padded: Boolean = false, urlSafe: Boolean = false): String {
    val encoder = if (urlSafe) Base64.getUrlEncoder() else Base64.getEncoder()
    return (if (padded) encoder else encoder.withoutPadding()).encodeToString(this)
}
