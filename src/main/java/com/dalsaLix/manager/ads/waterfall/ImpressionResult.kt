package com.dalsaLix.manager.ads.waterfall

/**
 * Result of recording one successful ad impression.
 */
internal class ImpressionResult(
    val switched: Boolean,
    val viewsInCircle: Int,
    val limit: Int,
)
