/*
 * Posts each analytics event to Utilities.globalQueue, so send returns without waiting while
 * trackEvent runs later on that queue.
 */
package com.dalsaLix.manager.ads.reach

import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import org.telegram.messenger.Utilities

object AdsReachAnalytics {

    fun send(event: AnalyticsEvent) {
        Utilities.globalQueue.postRunnable {
            AnalyticsManager.trackEvent(event)
        }
    }
}
