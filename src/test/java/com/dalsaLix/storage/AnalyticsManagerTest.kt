/*
 * Checks AnalyticsManager's hold and release. Between holdEarlyCalls and releaseEarlyCalls, events
 * and user changes reach no provider, even one registered in between. The release replays them in
 * the order they were called, and calls made after the release go straight through.
 */
package com.dalsaLix.storage

import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.manager.analytics.AnalyticsProvider
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import org.junit.Assert.assertEquals
import org.junit.Test

/** Events sent before the providers are registered are held, then delivered once released. */
class AnalyticsManagerTest {

    @Test
    fun heldEventsReachProvidersRegisteredBeforeTheRelease() {
        val received = mutableListOf<String>()
        AnalyticsManager.holdEarlyCalls()
        AnalyticsManager.trackEvent(AnalyticsEvent.AdConsentShown)
        AnalyticsManager.registerProvider(object : AnalyticsProvider {
            override fun onUserChanged(userId: Long) {
                received += "user $userId"
            }

            override fun trackEvent(event: AnalyticsEvent) {
                received += event.name
            }
        })
        AnalyticsManager.onUserChanged(42)
        // Nothing reaches the provider while calls are held, even though it is already registered.
        assertEquals(emptyList<String>(), received)

        assertEquals(0, AnalyticsManager.releaseEarlyCalls())
        // The replay keeps call order, with the event tracked before registration first and then
        // the user change.
        assertEquals(listOf("ad_consent_shown", "user 42"), received)

        AnalyticsManager.trackEvent(AnalyticsEvent.AdConsentContinueClicked)
        assertEquals("ad_consent_continue_clicked", received.last())
    }
}
