package com.dalsaLix.storage.data.manager.analytics

// Added by helper "ads" (no file held it): what AnalyticsManager dispatches to each provider it
// registers (Firebase, the logger, Sentry, the ads day ledger).

import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent

interface AnalyticsProvider {

    fun onUserChanged(userId: Long)

    /** A provider that keeps no user properties ignores them. */
    fun setUserProperty(key: String, value: String) = Unit

    fun trackEvent(event: AnalyticsEvent)
}
