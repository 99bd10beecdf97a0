package com.dalsaLix.manager.ads

import com.dalsaLix.manager.ads.own.OwnAdTrackingIssues
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.utils.system.StorageGateway

/**
 * Success callback for the own ad show tracking: logs the result for the view key and
 * reports it if the tracking was rejected.
 */
class OwnAdTrackingResultHandler(
    private val renderer: AdsRenderer,
    private val placement: AdPlacement,
    private val viewKey: String,
) : (Result<*>) -> Unit {
    override fun invoke(result: Result<*>) {
        // The debug message is built only when logs are enabled.
        if (StorageGateway.isLogsEnabled()) {
            with(renderer.taggedTimber) {
                timber.d("$tagPrefix Ads adView(ownAd) tracking viewKey:$viewKey | result: $result")
            }
        }
        // Runs for every result, even with logging off; only rejected results get reported.
        OwnAdTrackingIssues.reportIfRejected("own_ad_track_show_rejected", result, placement)
    }
}
