// Stand-in for the CAS mediation SDK's CoreUnit: one unit that a task handler loads, with the ad it
// loaded and that ad's price.
package com.velvovik.internal.mediation.core

import com.velvovik.mediation.core.MediationAd

class CoreUnitRequest(val unitId: String)

abstract class CoreUnit(val request: CoreUnitRequest) {
    /** The ad this unit loaded, if any. */
    var ad: MediationAd? = null

    val source: Int
        get() = ad?.source ?: -1

    val costPerMille: Double
        get() = ad?.costPerMille ?: 0.0

    val revenuePrecision: Int
        get() = ad?.revenuePrecision ?: 0

    /** The task handler that owns this unit. */
    abstract fun owner(): Any?

    /** The loaded ad for showing, or null when it expired. */
    open fun createAd(): MediationAd? = ad?.takeUnless { it.isExpired }
}
