package com.solrivia.mobile.bannerads

/** Hands the split-bid flow's log lines to [BannerSplitBidController.flowLog]. */
internal class FlowCallback(private val receiver: BannerSplitBidController) : (String, String?) -> Unit {
    override fun invoke(stage: String, error: String?) {
        receiver.flowLog(stage, error)
    }
}
