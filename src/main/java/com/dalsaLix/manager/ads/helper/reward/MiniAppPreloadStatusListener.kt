/*
 * Callback that receives a preload status for a rewarded ad type, with optional detail and request
 * id.
 */
package com.dalsaLix.manager.ads.helper.reward

import com.dalsaLix.manager.ads.AdRewardedType

interface MiniAppPreloadStatusListener {
    fun onPreloadStatus(
        type: AdRewardedType,
        status: String,
        detail: String?,
        reqId: String?,
    )
}
