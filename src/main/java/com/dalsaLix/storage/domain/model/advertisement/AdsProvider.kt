package com.dalsaLix.storage.domain.model.advertisement

/** Where an ad comes from; rawName is the name used in remote config and analytics. */
enum class AdsProvider(val rawName: String) {
    AdsProviderCas("cas"),
    AdsProviderBackfill("backfill"),
    AdsProviderRemote("ime"),
}
