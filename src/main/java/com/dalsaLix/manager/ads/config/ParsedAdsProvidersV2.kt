/*
 * Holds the parsed provider limits together with their normalized config text.
 */
package com.dalsaLix.manager.ads.config

data class ParsedAdsProvidersV2(
    val raw: String,
    val providers: List<AdsProviderLimit>,
)
