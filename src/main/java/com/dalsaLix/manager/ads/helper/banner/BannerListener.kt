/*
 * Callbacks a banner handler uses to report the first load, later height changes, load versus
 * refresh failures, impressions and clicks.
 */
package com.dalsaLix.manager.ads.helper.banner

import com.dalsaLix.manager.ads.AdRevenueInfo

interface BannerListener {
    fun onLoaded(heightDp: Int)
    fun onHeightChanged(heightDp: Int)
    fun onLoadFailed(code: Int?, message: String?)
    fun onRefreshFailed(code: Int?, message: String?)
    fun onImpression(revenueInfo: AdRevenueInfo?)
    fun onClicked()
}
