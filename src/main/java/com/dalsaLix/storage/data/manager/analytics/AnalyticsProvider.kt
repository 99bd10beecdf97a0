package com.dalsaLix.storage.data.manager.analytics

import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent

/**
 * A destination of AnalyticsManager's calls: each registered provider receives every event, user
 * change and user property. A provider that keeps no user properties ignores them.
 */
interface AnalyticsProvider {
    fun onUserChanged(userId: Long)

    fun trackEvent(event: AnalyticsEvent)

    fun setUserProperty(key: String, value: String) = Unit
}
