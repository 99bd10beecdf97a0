// Stand-in for the CAS ads SDK's AdNetwork: the display name of a network by its id.
package com.cleversolutions.ads

import com.velvovik.internal.mediation.MediationManager2

object AdNetwork {
    @JvmStatic
    fun getDisplayName(network: Int): String =
        MediationManager2.resolve(network).let { it.displayName ?: it.name }
}
