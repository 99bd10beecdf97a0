package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdService

/** Sends a flow log event with its timestamp and detail to [service], if there is one. */
internal suspend fun flowLogToService(
    service: AdService?,
    event: String,
    timestampMillis: Long,
    detail: String?
) {
    // Both middle arguments are always null, and a null service drops the event.
    service?.sendLog(event, null, null, timestampMillis, detail)
}
