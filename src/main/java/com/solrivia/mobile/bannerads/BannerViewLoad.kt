package com.solrivia.mobile.bannerads

import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.OneShotAnswer
import com.solrivia.mobile.ads.AdSize

/** Body of the launched load request — invokes [answer] with the resolved result. */
internal suspend fun loadAndAnswer(
    answer: OneShotAnswer<BannerLoadResult>,
    view: BannerView,
    size: AdSize,
    params: LoadParams
) {
    // answer runs only after load returns. If load throws, answer is never invoked.
    answer.invoke(view.load(size, params))
}
