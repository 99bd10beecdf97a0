package com.dalsaLix.storage.data.common

import java.util.concurrent.TimeUnit

/** The remote config's defaults, used until the config server answers, and its fetch interval. */
object RemoteConfigConstants {
    /** In seconds: a fetched config is reused for 12 hours unless the config asks otherwise. */
    val minFetchInterval: Long = TimeUnit.HOURS.toSeconds(12)

    // The value type is given, so that the Long entry doesn't make Kotlin read the positions as Longs.
    val defaultValues: Map<String, Any> = mapOf<String, Any>(
        "ad_position_in_archive" to 5,
        "ad_position_in_search" to 5,
        "ad_position_in_stories" to 5,
        "voice_to_text_limit_mins" to 5L,
    )
}
