package com.solrivia.mobile.ads.mraid

import kotlinx.serialization.Serializable

/** MRAID orientation properties that a creative sets. */
@Serializable
data class OrientationProperties(
    val allowOrientationChange: Boolean = true,
    /** "portrait", "landscape" or "none". */
    val forceOrientation: String = "none",
)
