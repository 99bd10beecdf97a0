// Stand-in for the CAS mediation SDK's ad content request: the format, CAS ID and placement of one
// load, and its start. An ad engine is not rebuilt here: starting a request loads a placeholder
// ad (no network is asked) and reports it to the request's callback on the main thread.
package com.velvovik.internal.content.nativead

import android.os.SystemClock
import com.velvovik.internal.content.PlaceholderMediationAd
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.NativeAdContentCallback

open class ContentRequest(
    override val casId: String,
    override var format: AdFormat
) : MediationAdContentRequest, MediationBannerAdRequest, MediationScreenAdRequest {

    var placement: String = ""
    var adapterBase: Any? = null
    var registry: Any? = null
    var sourceName: String = ""
    var result: Any? = null

    /** Native ads: the app's callback, and whether video starts muted. */
    var callback: NativeAdContentCallback? = null
    var startVideoMuted = true

    private var loadCallback: MediationAdLoadCallback? = null
    private var startedAt = 0L

    /** Milliseconds since the request started. */
    val latency: Long
        get() = if (startedAt == 0L) 0L else SystemClock.elapsedRealtime() - startedAt

    fun latency(): Long = latency

    override fun setCallback(callback: MediationAdLoadCallback?) {
        loadCallback = callback
    }

    override fun forBannerAd(): MediationBannerAdRequest = this

    override fun forScreenAd(): MediationScreenAdRequest = this

    /** A network's loader answers here; the result goes on to this request's callback. */
    override fun onSuccess(ad: MediationAd) {
        result = ad
        loadCallback?.onAdLoadSuccess(this, ad)
    }

    override fun onFailure(error: AdError) {
        loadCallback?.onAdLoadFailure(this, error)
    }

    fun setLoadCallback(callback: MediationAdLoadCallback?) {
        setCallback(callback)
    }

    open fun start() {
        startedAt = SystemClock.elapsedRealtime()
        val callback = loadCallback ?: return
        val ad = PlaceholderMediationAd(format, casId)
        callback.onAdLoadBegin(this, ad)
        CASHandler.main {
            if (loadCallback === callback) onSuccess(ad)
        }
    }
}
