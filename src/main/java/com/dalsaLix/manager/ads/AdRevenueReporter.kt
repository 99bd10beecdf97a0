/*
 * Reports ad impressions to analytics and keeps rolling per-day totals of impression counts and
 * USD revenue in micro-units in AdsPreferenceHelper. Every report and every refresh first rolls
 * the stored day lists to the current date. It then writes them back and republishes the 7-day
 * revenue, impression and install-age bucket user properties. Both paths run under one lock, so
 * the read, add and write of the day lists never interleave across threads. Failures are caught
 * and logged and are never thrown to the caller.
 */
package com.dalsaLix.manager.ads

import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.analytics.AdImpressionCounters
import com.dalsaLix.storage.domain.model.analytics.AdRevenueWindow
import com.dalsaLix.storage.domain.model.analytics.AdsAnalyticsBuckets
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.helper.AppVersionHelper

import java.util.concurrent.TimeUnit

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.FileLog

object AdRevenueReporter : KoinComponent {

    /**
     * Injected lazily through Koin, so the helper is first resolved on the first roll or publish.
     */
    private val adsPreferenceHelper: AdsPreferenceHelper by inject()

    private val taggedTimber = TaggedTimber(TAG)

    /**
     * Guards the roll, add and publish sequence; without it two concurrent impressions could each
     * read the same days, and one increment would be lost.
     */
    private val windowsLock = Any()

    fun report(
        placement: AdPlacement,
        adPlatform: String,
        adFormat: String,
        info: AdRevenueInfo?,
        counters: AdImpressionCounters? = null,
        dialogId: Long? = null
    ) {
        // A null info is dropped, with no event and no impression count.
        info ?: return
        try {
            if (!info.isReportable) {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} report() | no usable revenue, impression still counted | " +
                                "placement: $placement, adPlatform: $adPlatform, adFormat: $adFormat, revenue: ${info.amount}"
                    )
                }
                // Non-reportable revenue still counts the impression in the window but sends no
                // AdImpression event.
                accumulate(info = info, includeRevenue = false)
                return
            }

            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} report() | placement: $placement, adPlatform: $adPlatform, adFormat: $adFormat, " +
                            "adSource: ${info.adSource}, revenue: ${info.amount}, currency: ${info.currency}, " +
                            "precision: ${info.precision}"
                )
            }

            // The event is sent before accumulating, so a failure while accumulating still leaves
            // the event tracked.
            AnalyticsManager.trackEvent(
                AnalyticsEvent.AdImpression(
                    placement = placement,
                    adPlatform = adPlatform,
                    adSource = info.adSource,
                    adFormat = adFormat,
                    revenue = info.amount,
                    currency = info.currency,
                    precision = info.precision,
                    counters = counters,
                    dialogId = dialogId
                )
            )
            accumulate(info = info, includeRevenue = true)
        } catch (t: Throwable) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.e(t, "${taggedTimber.tagPrefix} report() | failed to track ad_impression")
            }
            FileLog.e(t)
        }
    }

    /* Rolls the windows forward to the current date and republishes the buckets,
       so a 7-day window goes empty on its own when no impressions come in for a week. */
    fun refreshBuckets() {
        try {
            synchronized(windowsLock) {
                val (revenueDays, impressionDays) = rollWindows()
                publish(revenueDays, impressionDays)
            }
        } catch (t: Throwable) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.e(t, "${taggedTimber.tagPrefix} refreshBuckets() | failed")
            }
            FileLog.e(t)
        }
    }

    private fun accumulate(info: AdRevenueInfo, includeRevenue: Boolean) {
        synchronized(windowsLock) {
            val (revenueDays, impressionDays) = rollWindows()
            val totalsStart = revenueDays
            // Every call adds one impression, whether or not revenue is added.
            val totalsWithCount = AdRevenueWindow.add(impressionDays, 1L)
            val totalsWithRevenue =
                if (includeRevenue) {
                    // Only USD amounts go into the micro-dollar total, converted by toMicro; other
                    // currencies still count the impression.
                    if (info.currency == USD) {
                        AdRevenueWindow.add(totalsStart, AdRevenueWindow.toMicro(info.amount))
                    } else {
                        if (StorageGateway.isLogsEnabled()) {
                            taggedTimber.timber.d(
                                "${taggedTimber.tagPrefix} accumulate() | revenue skipped, not USD | currency: ${info.currency}"
                            )
                        }
                        totalsStart
                    }
                } else {
                    totalsStart
                }
            // Publishing the untouched revenue list on the skipped paths still persists the rolled
            // window.
            publish(totalsWithRevenue, totalsWithCount)
        }
    }

    private fun rollWindows(): Pair<List<Long>, List<Long>> =
        AdRevenueWindow.roll(adsPreferenceHelper, now())

    /**
     * Persists both lists before setting the bucket properties, so the next roll starts from what
     * was just published.
     */
    private fun publish(revenueDays: List<Long>, impressionDays: List<Long>) {
        adsPreferenceHelper.adRevenueDaysMicroUsd = revenueDays
        adsPreferenceHelper.adImpressionDaysCount = impressionDays

        val bucketEvents = AdsAnalyticsBuckets
        AnalyticsManager.setUserProperty(
            "ad_revenue_bucket_7d",
            bucketEvents.revenueBucket(AdRevenueWindow.sum(revenueDays))
        )
        AnalyticsManager.setUserProperty(
            "ad_impressions_bucket_7d",
            bucketEvents.impressionsBucket(AdRevenueWindow.sum(impressionDays))
        )
        // Install age is republished on every publish, so it advances even when only
        // refreshBuckets runs.
        publishInstallAge()
    }

    private fun publishInstallAge() {
        // Without a known install time, no install-age property is set.
        val installTime = AppVersionHelper.getFirstInstallTimeOrNull() ?: return
        // Clamped at zero, so a clock earlier than the install time gives age 0; for example, 36
        // hours of millis truncates to 1 day.
        val ageMillis = (now() - installTime).coerceAtLeast(0L)
        val ageDays = TimeUnit.MILLISECONDS.toDays(ageMillis)
        AnalyticsManager.setUserProperty(
            "install_age_bucket",
            AdsAnalyticsBuckets.installAgeBucket(ageDays)
        )
    }

    private const val TAG = "Ads REVENUE"

    private const val USD = "USD"
}
