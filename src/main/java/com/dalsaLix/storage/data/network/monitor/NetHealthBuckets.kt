/*
 * Maps ad counts, ad ages and remote config ages to short labels for reporting.
 */
package com.dalsaLix.storage.data.network.monitor

import java.util.concurrent.TimeUnit

object NetHealthBuckets {

    fun adsShown(count: Int): String = when {
        count <= 0 -> "0"
        count <= 10 -> "1"
        count <= 50 -> "2"
        count <= 200 -> "3"
        else -> "4"
    }

    fun adsAge(hours: Int): String = when {
        // -1 from the resolver means never shown.
        hours < 0 -> "n"
        hours < 24 -> "h"
        hours < 168 -> "d"
        else -> "w"
    }

    /**
     * An age of 30 hours gives "s", and an age of 80 hours gives "x".
     */
    fun rcAge(ageSeconds: Long): String = when {
        ageSeconds < FRESH_THRESHOLD_SECONDS -> "f"
        ageSeconds < STALE_THRESHOLD_SECONDS -> "s"
        else -> "x"
    }

    private val FRESH_THRESHOLD_SECONDS = TimeUnit.HOURS.toSeconds(24)

    private val STALE_THRESHOLD_SECONDS = TimeUnit.HOURS.toSeconds(72)
}
