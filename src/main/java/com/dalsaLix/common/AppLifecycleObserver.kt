/*
 * Reacts to the app moving to the foreground and background by notifying session, connection, ad,
 * rating and referral helpers. Each foreground is logged as a cold start or a resume. isColdStart
 * is true only until the first onStart has logged its event, so every later start counts as a
 * resume. onStop tells the session helpers that the session ended and also notifies the ad profile
 * collectors.
 */
package com.dalsaLix.common

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.dalsaLix.manager.RemoteAppConfigManager
import com.dalsaLix.manager.ads.appopen.AppOpenAdManager
import com.dalsaLix.manager.ads.profile.AdProfileSignals
import com.dalsaLix.manager.ads.profile.AdProfileSnapshotCollector
import com.dalsaLix.manager.connection.ConnectionStallTracker
import com.dalsaLix.manager.connection.StableConnectionManager
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.utils.helper.AliveHelper
import com.dalsaLix.utils.helper.AnalyticsHelper
import com.dalsaLix.utils.helper.rating.AppRatingHelper
import com.dalsaLix.utils.helper.referral.LinkAttributionHelper
import com.dalsaLix.utils.helper.referral.TelegramLinkHelper

import org.koin.core.component.KoinComponent

class AppLifecycleObserver : DefaultLifecycleObserver, KoinComponent {

    /**
     * Stays true until trackAppForeground first runs; onStart copies it before that call so the ad
     * manager and the config refresh see the pre-reset value.
     */
    private var isColdStart = true

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // Запоминаем до trackAppForeground(), который сбрасывает флаг
        val isCold = isColdStart
        AppRatingHelper.onSessionStart()
        StableConnectionManager.onAppSessionStart()
        ConnectionStallTracker.onSessionStart()
        AppOpenAdManager.onAppForegrounded(isCold)
        trackAppForeground()
        AnalyticsHelper.publishDeviceProperties()
        // Config is not refreshed here on a cold start; only later foregrounds call
        // refreshIfNotLoaded.
        if (!isCold) {
            RemoteAppConfigManager.refreshIfNotLoaded()
        }
        AliveHelper.onAppForegrounded()
        LinkAttributionHelper.onAppForegrounded()
        TelegramLinkHelper.syncLinkClaim()
    }

    /**
     * Ends the sessions that onStart began for the rating, connection and stall helpers, and tells
     * the app-open ad manager the app went to the background.
     */
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        AppRatingHelper.onSessionEnd()
        StableConnectionManager.onAppSessionEnd()
        ConnectionStallTracker.onSessionEnd()
        AppOpenAdManager.onAppBackgrounded()
        AdProfileSnapshotCollector.onBackground()
        AdProfileSignals.onBackground()
    }

    private fun trackAppForeground() {
        val openType = if (isColdStart) {
            AnalyticsEvent.AppForeground.OpenType.COLD_START
        } else {
            AnalyticsEvent.AppForeground.OpenType.RESUME
        }
        AnalyticsManager.trackEvent(AnalyticsEvent.AppForeground(openType))
        // Cleared after the event, so the first onStart reports COLD_START and every later one
        // reports RESUME.
        isColdStart = false
    }
}
