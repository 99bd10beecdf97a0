package com.dalsaLix.feature.advertisement.data

/** An own ad's image: its URL and a base64 preview shown while it loads. */
data class OwnAdImage(
    val url: String?,
    val thumb: String?,
)
