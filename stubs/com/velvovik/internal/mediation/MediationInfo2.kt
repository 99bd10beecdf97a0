// Stand-in for the CAS mediation SDK's network table: the networks an ad may come from, by id,
// and their group (bidding or waterfall). Here the only network is the placeholder source.
package com.velvovik.internal.mediation

import com.velvovik.internal.main.ConfigParameters

class MediationInfo2(
    val id: Int,
    val name: String,
    val displayName: String?,
    /** 0 waterfall, 1 bidding. */
    val group: Int
) {
    private val store by lazy { ConfigParameters(name) }

    fun getParameters(): ConfigParameters = store

    companion object {
        @JvmField
        val UNKNOWN = MediationInfo2(-1, "Unknown", null, 0)

        @JvmField
        val BIDDING = MediationInfo2(0, "Bidding", null, 1)

        @JvmField
        val PLACEHOLDER = MediationInfo2(100, "Placeholder", "Placeholder ad", 0)
    }
}

object MediationManager2 {
    private val networks = listOf(MediationInfo2.BIDDING, MediationInfo2.PLACEHOLDER)

    @JvmStatic
    fun resolve(id: Int): MediationInfo2 = networks.firstOrNull { it.id == id } ?: MediationInfo2.UNKNOWN
}
