/*
 * Adapts a Solrivia BannerView to the mediation banner contract, reporting load outcomes to a
 * pending request and view events to a listener. The constructor hooks the view's load and failure
 * callbacks into this wrapper, and createView later attaches the layout and the impression, click
 * and close callbacks. Each path that reports to the request then clears it, so the request gets
 * at most one outcome. Destruction hands the view's own teardown to CASHandler.main.
 */
package com.velvovik.adapters.solrivia

import android.view.View
import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.bannerads.BannerLoadFailure
import com.solrivia.mobile.bannerads.BannerLoadResult
import com.solrivia.mobile.bannerads.BannerLoadSuccess
import com.solrivia.mobile.bannerads.BannerView
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationSingleAdBase
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

class BannerAdWrapper(private val banner: BannerView, request: MediationBannerAdRequest?)
    : MediationSingleAdBase(), MediationBannerAd, (BannerLoadResult) -> Unit, () -> Unit {

    /**
     * Pending load request; it is null once an outcome has been reported or the wrapper destroyed,
     * which turns later reports into no-ops.
     */
    private var bannerRequest: MediationBannerAdRequest? = request

    init {
        banner.onLoaded = this
        banner.onFailed = { forwardError(this, it) }
    }

    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
        this.listener = listener
        banner.layoutParams = request.createAdLayout()
        banner.onDisplayed = { notifyImpression(this) }
        banner.onClicked = { notifyClicked(this) }
        banner.onClosed = { notifyDismissed(this) }
        return banner
    }

    override fun invoke() = handleLoaded()

    override fun invoke(result: BannerLoadResult) = handleResult(result)

    fun handleResult(result: BannerLoadResult) {
        when (result) {
            is BannerLoadSuccess -> applyResponseData(result.responseData)
            is BannerLoadFailure -> {
                // An error text beginning with "204", for example "204 empty", becomes
                // AdError.NO_FILL; any other text, such as "500 timeout", is passed through as the
                // error message.
                bannerRequest?.onFailure(
                    if (result.error.startsWith("204"))
                        AdError.NO_FILL else AdError(result.error)
                )
                bannerRequest = null
            }
        }
    }

    fun applyResponseData(data: ResponseData) {
        data.price?.let {
            costPerMille = it.toDouble()
            revenuePrecision = 1
        }
        // Joins both ids, so requestId "r1" and bidId "b7" give "r1|b7".
        creativeId = "${data.requestId}|${data.bidId}"
    }

    fun handleFailure(error: String) {
        val adError = error.toMediationError()
        bannerRequest?.onFailure(adError)
        bannerRequest = null
        // The listener is also told, if one has been set, for example by createView.
        listener?.onAdFailedToShow(this, adError)
    }

    fun handleLoaded() {
        bannerRequest?.onSuccess(this)
        bannerRequest = null
    }

    override fun destroy() {
        super.destroy()
        bannerRequest = null
        CASHandler.main { destroyBanner(this) }
    }

    companion object {
        private fun destroyBanner(wrapper: BannerAdWrapper) {
            wrapper.banner.destroy()
        }

        private fun forwardError(wrapper: BannerAdWrapper, error: String) {
            wrapper.handleFailure(error)
        }

        private fun notifyImpression(wrapper: BannerAdWrapper) {
            wrapper.listener?.onAdImpression(wrapper)
        }

        private fun notifyClicked(wrapper: BannerAdWrapper) {
            wrapper.listener?.onAdClicked(wrapper)
        }

        private fun notifyDismissed(wrapper: BannerAdWrapper) {
            wrapper.listener?.onAdDismissed(wrapper)
        }
    }
}
