/*
 * Carries a load error message as the failure variant of BannerLoadResult.
 */
package com.solrivia.mobile.bannerads

data class BannerLoadFailure(val error: String) : BannerLoadResult()
