// Stand-in for the CAS mediation SDK's content types around the first commit's ContentAdLoader and
// CasContentAd: the revenue info of a delivered ad, unit parameters, the jobs that hand a loaded
// ad on or reload, and an error made from an exception.
package com.velvovik.internal.content

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdStatusHandler
import com.velvovik.internal.mediation.MediationInfo2
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.base.CASJob
import java.lang.ref.WeakReference

interface AdRevenueInfo2 : AdContentInfo, AdStatusHandler {
    val rawCpm: Double
    val source: MediationInfo2
    val unitLabel: String?
    val logTag: String
    val adType: String
    val sourceLabel: String

    override val priceAccuracy: Int
        get() = revenuePrecision

    /** Impressions shown in this session so far. */
    override val impressionDepth: Int
        get() = Services.impressionCount
}

/** The parameters of a network's ad unit. */
interface UnitParameters : MediationParameters {
    val label: String
    val adType: String

    /** The label of the unit whose load delivered the ad. */
    var handler: String?
}

class ThrowableAdError(message: String, val throwable: Throwable) :
    AdError(0, "$message: ${throwable.message ?: throwable.javaClass.simpleName}")

/** Hands a loaded ad to its loader, unless the loader is gone. */
internal class AdApplyJob(private val loader: WeakReference<ContentAdLoader>, val ad: MediationAd) : CASJob() {
    override fun run() {
        loader.get()?.applyAd(ad, this) ?: ad.destroy()
    }
}

/** Loads again in automatic mode, unless the loader is gone. */
internal class AutoReloadJob(private val loader: WeakReference<ContentAdLoader>) : CASJob() {
    override fun run() {
        loader.get()?.loadAd(null, 1)
    }
}
