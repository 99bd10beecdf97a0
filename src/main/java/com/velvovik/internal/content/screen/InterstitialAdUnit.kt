/*
 * Works out how long an interstitial show must wait: the time the last ad closed, stored in
 * idCounter by onAdClosed, plus a minimum interval in seconds. That interval comes from remote
 * config, else the local value, else the global CAS setting.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.Services
import com.velvovik.mediation.debug
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS

internal class InterstitialAdUnit(context: Context?, casId: String) :
    AbstractScreenAd(context, casId, AdFormat.INTERSTITIAL) {

    var minIntervalRemote = -1
    var minIntervalLocal = -1

    override fun onAdClosed(ad: MediationAd) {
        // The close time is recorded before the base handling so that getAdShowDelay measures the
        // interval from this moment.
        idCounter.set(System.currentTimeMillis())
        super.onAdClosed(ad)
    }

    override fun applyRemoteConfig(mainAdapter: MainAdAdapter) {
        val interval = mainAdapter.manager.adSettings.minInterval
        minIntervalRemote = interval
        if (interval > 0) {
            debug("Min interval locked to $interval by remote configuration", 3)
        }
    }

    override fun getAdShowDelay(): Int {
        var delay = Services.getMinShowDelay()

        // A remote value of 0 overrides the local one, and since it fails the > 0 check, there is
        // no wait.
        var interval = if (minIntervalRemote > -1) minIntervalRemote
        else minIntervalLocal
        if (interval == -1) {
            interval = CAS.settings.interstitialInterval
        }

        if (interval > 0) {
            // This is the number of milliseconds left in the interval. For example, an interval of
            // 30 with the last close 10 s ago gives 20000, which replaces any smaller service
            // minimum.
            val targetTime = idCounter.get() + interval * 1000L - System.currentTimeMillis()
            if (targetTime > 0) {
                delay = delay.coerceAtLeast(targetTime.toInt())
            }
        }
        return delay
    }
}
