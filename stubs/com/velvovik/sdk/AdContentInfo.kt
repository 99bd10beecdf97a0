// Stand-in for the CAS mediation SDK's AdContentInfo: what a delivered ad reports about itself.
// Kotlin, because the first commit's CasContentAd overrides its members as properties.
package com.velvovik.sdk

interface AdContentInfo {
    val format: AdFormat

    val sourceName: String

    val sourceUnitId: String

    /** Revenue of this impression, in USD. */
    val revenue: Double

    /** 0 unknown, 1 precise, 2 floor, 3 estimated. */
    val revenuePrecision: Int

    val revenueTotal: Double

    val creativeId: String?

    val placement: String

    val impressionDepth: Int
}
