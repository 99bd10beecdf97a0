/*
 * Carries the returned ResponseData as BannerLoadResult's success variant.
 */
package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ResponseData

data class BannerLoadSuccess(val responseData: ResponseData) : BannerLoadResult()
