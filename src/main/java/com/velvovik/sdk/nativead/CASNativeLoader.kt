/*
 * Wraps a NativeAdLoader: load sets a count of one and starts loading, isLoading reports an active
 * load or a pending count, and cancelLoad zeroes the count and clears the request's load callback,
 * placement and content callback.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import android.util.Log
import com.velvovik.internal.content.nativead.NativeAdLoader
import com.velvovik.mediation.debug

class CASNativeLoader(
    context: Context?,
    casId: String,
    callback: NativeAdContentCallback
) {
    private val adLoader = NativeAdLoader(context, casId, callback)

    val isLoading: Boolean
        get() = adLoader.let {
            it.loadingInProgress || it.loadCount > 0
        }

    fun setStartVideoMuted(muted: Boolean) {
        adLoader.request.startVideoMuted = muted
    }

    fun load() {
        adLoader.run {
            loadCount = 1
            loadAd(null, 0)
        }
    }

    fun cancelLoad() {
        adLoader.apply {
            // There is nothing to cancel when no load is pending.
            if (loadCount <= 0) return

            debug("Cancel load", Log.DEBUG)
            loadCount = 0
            request.setLoadCallback(null)
            request.placement = ""
            request.callback = null
        }
    }
}
