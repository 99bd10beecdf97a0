/*
 * Unwraps a successful load result and shows it at the requested size.
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize

/** Submits a successful load to [BannerView.show]. */
internal suspend fun showLoadedResult(view: BannerView, size: AdSize, result: AdService.Result) {
    // Callers must pass only a Success result, since any other result makes this cast throw.
    view.show(size, (result as AdService.Result.Success).loadResult)
}
