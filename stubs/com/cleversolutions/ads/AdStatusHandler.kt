// Stand-in for the CAS ads SDK's AdStatusHandler: the network and revenue of a shown ad.
// Kotlin, because the first commit's CasContentAd overrides its members as properties.
package com.cleversolutions.ads

interface AdStatusHandler {
    val network: String

    val cpm: Double

    val priceAccuracy: Int
}
