package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.drainReports
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Winds the view down in order: cancel the own scope, drain pending reports for up to two
 * seconds, destroy the service session, then cancel the report scope.
 */
internal suspend fun destroyBanner(
    ownScope: CoroutineScope,
    reports: CoroutineScope,
    service: AdService?
) {
    // Reports drain for up to 2000 ms while the session still exists, and the report scope is
    // cancelled only after that.
    ownScope.cancel("BannerView destroyed")
    drainReports(reports, 2000L)
    service?.destroySession()
    reports.cancel("BannerView destroyed")
}
