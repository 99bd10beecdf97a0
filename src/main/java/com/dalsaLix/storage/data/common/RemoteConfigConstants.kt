package com.dalsaLix.storage.data.common

// Added by helper "ads" (no file held it): the remote config defaults that AdsBaseHelper,
// RemoteConfigApi and AppConfigPreference read, with only the entries that they name.

object RemoteConfigConstants {

    /** Seconds between fetches when the config sets no interval of its own: 12 hours. */
    const val minFetchInterval: Long = 12 * 60 * 60L

    /** Defaults of the config keys, by key; the ad positions are list indexes. */
    val defaultValues: Map<String, Any> = mapOf(
        "ad_position_in_stories" to 3,
        "ad_position_in_search" to 3,
        "ad_position_in_archive" to 8,
    )
}
