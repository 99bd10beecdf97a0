package com.dalsaLix.manager.ads.reach

import com.dalsaLix.storage.data.manager.analytics.AnalyticsProvider
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import org.telegram.messenger.FileLog

/**
 * Feeds every tracked analytics event into [AdsDayLedger]. Failures are caught and logged so a
 * day-ledger bug never breaks regular analytics.
 * It does not touch user identity, so its onUserChanged is a no-op.
 */
class AdsDayAnalyticsInterceptor : AnalyticsProvider {

    override fun trackEvent(event: AnalyticsEvent) {
        try {
            // Only Exception is caught here; an Error thrown by the ledger still propagates.
            AdsDayLedger.onAnalyticsEvent(event)
        } catch (throwable: Exception) {
            // A day-ledger failure is only logged
            FileLog.e(throwable)
        }
    }

    override fun onUserChanged(userId: Long) = Unit
}
