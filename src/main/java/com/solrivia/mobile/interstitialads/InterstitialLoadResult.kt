package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.ads.DeviceDataService

sealed class InterstitialLoadResult

data class InterstitialLoadSuccess(val responseData: ResponseData) : InterstitialLoadResult()

data class InterstitialLoadFailure(val error: String) : InterstitialLoadResult()

/** The screen's size in dp, as the fullscreen ad requests it. */
internal val DeviceDataService.screenVirtualWidthAndHeight: Pair<Int, Int>
    get() = getScreenVirtualWidthAndHeight()
