/*
 * Writes every analytics call to the debug log under the Analytics tag instead of sending it
 * anywhere, and only while StorageGateway.isLogsEnabled is on. It holds no state, so calls may
 * come in any order.
 */
package com.dalsaLix.storage.data.manager.analytics.providers

import com.dalsaLix.storage.data.manager.analytics.AnalyticsProvider
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import org.koin.core.component.KoinComponent

internal class LoggerProvider : AnalyticsProvider, KoinComponent {

    private val taggedTimber = TaggedTimber("Analytics")

    override fun onUserChanged(userId: Long) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} onUserChanged() | userId: $userId")
        }
    }

    override fun setUserProperty(
        key: String,
        value: String
    ) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} setUserProperty() | key: $key, value: $value")
        }
    }

    /**
     * Properties are printed through their own toString rather than converted to a Bundle.
     */
    override fun trackEvent(event: AnalyticsEvent) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} trackEvent() | name: ${event.name}, properties: ${event.properties}")
        }
    }
}
