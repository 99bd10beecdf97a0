// Stand-in for the CAS mediation SDK's native ad loader behind the first commit's CASNativeLoader:
// each load gets a placeholder native ad (no network is asked) and hands it to the app's callback.
package com.velvovik.internal.content.nativead

import android.content.Context
import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.ContentAdLoader
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.PlaceholderContentInfo
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback

internal class NativeAdLoader(
    context: Context?,
    casId: String,
    callback: NativeAdContentCallback
) : ContentAdLoader(context, ContentRequest(casId, AdFormat.NATIVE).also { it.callback = callback }) {

    /** Loads asked for and not yet answered. */
    var loadCount = 0

    val loadingInProgress: Boolean
        get() = loading

    override fun onAdLoaded(ad: MediationAd) {
        loadCount = (loadCount - 1).coerceAtLeast(0)
        val callback = request.callback ?: return ad.destroy()
        ad.destroy()
        val info = PlaceholderContentInfo(AdFormat.NATIVE, request.placement)
        val content = NativeAdContent(info, System.currentTimeMillis() + TTL_MS)
        content.setCallback(callback)
        callback.onNativeAdLoaded(content, info)
    }

    override fun onAdFailed(error: AdError) {
        loadCount = (loadCount - 1).coerceAtLeast(0)
        request.callback?.onNativeAdFailedToLoad(error)
    }

    companion object {
        /** A placeholder native ad stays fresh for an hour. */
        const val TTL_MS = 60L * 60L * 1000L
    }
}
