// Stand-in for the CAS mediation SDK's MediationAdapterBase: a network's adapter. Here only the
// placeholder network exists, so an adapter has no network SDK to start or hand units to.
package com.velvovik.mediation.core

import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationInfo

open class MediationAdapterBase(val network: String) : DebugUnit {
    /** The id of the mediation that now serves this network's units, or -1. */
    var mediationId = -1
        private set
    private val ownUnits = ArrayList<MediationInfo>()

    override fun getLogTag(): String = network

    /** Hands this network's units over to the mediation [id]. */
    open fun migrateToMediation(id: Int) {
        mediationId = id
    }

    /** Serves [unit] through this adapter's own mediation. */
    open fun connectToOwnMediation(unit: MediationInfo) {
        ownUnits += unit
    }
}
