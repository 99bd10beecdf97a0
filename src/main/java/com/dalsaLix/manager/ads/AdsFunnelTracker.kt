package com.dalsaLix.manager.ads

import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent

/** Sends the ad funnel's events (offer shown or accepted, slot reached, ad rendered). */
object AdsFunnelTracker {

    fun track(event: AnalyticsEvent) {
        AnalyticsManager.trackEvent(event)
    }
}
