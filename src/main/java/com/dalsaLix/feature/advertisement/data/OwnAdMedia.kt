package com.dalsaLix.feature.advertisement.data

/** An own ad's video: where to play it from and a base64 preview. */
data class OwnAdMedia(
    val path: String,
    val thumb: String?,
)
