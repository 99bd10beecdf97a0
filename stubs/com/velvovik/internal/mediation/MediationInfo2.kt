// Stand-in for the CAS mediation SDK's network table: the networks an ad may come from, by id,
// and their group (bidding or waterfall). Here the only network is the placeholder source.
package com.velvovik.internal.mediation

import com.velvovik.internal.main.ConfigParameters
import com.velvovik.mediation.core.MediationAdapterBase

class MediationInfo2(
    val id: Int,
    val name: String,
    val displayName: String?,
    /** 0 waterfall, 1 bidding. */
    val group: Int,
    /** The network's name in unit settings. */
    val netName: String = name.lowercase(),
) {
    /** A name set for this network by the remote configuration, over [netName]. */
    var netOverride: String? = null

    /** The adapter of this network; [ownMediation]: it serves units of its own mediation too. */
    fun createAdapter(ownMediation: Boolean): MediationAdapterBase = MediationAdapterBase(netName)

    /** The versions of this network's SDK and adapter ([ownMediation]: as its own mediation's). */
    fun adapter(ownMediation: Boolean): AdapterVersions =
        createAdapter(ownMediation).let { AdapterVersions(it.getSDKVersion(), it.getAdapterVersion()) }

    private val store by lazy { ConfigParameters(name) }

    fun getParameters(): ConfigParameters = store

    companion object {
        /** The network of [id]. */
        @JvmStatic
        fun infoFor(id: Int): MediationInfo2 = MediationManager2.resolve(id)

        @JvmField
        val UNKNOWN = MediationInfo2(-1, "Unknown", null, 0)

        @JvmField
        val BIDDING = MediationInfo2(0, "Bidding", null, 1)

        @JvmField
        val PLACEHOLDER = MediationInfo2(100, "Placeholder", "Placeholder ad", 0)

        @JvmField
        val ADMOB = MediationInfo2(1, "AdMob", "Google AdMob", 0)

        @JvmField
        val IRON_SOURCE = MediationInfo2(3, "IronSource", null, 0)

        @JvmField
        val MAX = MediationInfo2(4, "MAX", "AppLovin MAX", 0)

        @JvmField
        val OTHER = MediationInfo2(99, "Other", null, 0)
    }
}

/** A network adapter's SDK version and its own version. */
class AdapterVersions(val sdkVersion: String, val adapterVersion: String)

object MediationManager2 {
    private val networks = listOf(
        MediationInfo2.BIDDING, MediationInfo2.PLACEHOLDER, MediationInfo2.ADMOB,
        MediationInfo2.IRON_SOURCE, MediationInfo2.MAX, MediationInfo2.OTHER,
    )

    @JvmStatic
    fun resolve(id: Int): MediationInfo2 = networks.firstOrNull { it.id == id } ?: MediationInfo2.UNKNOWN

    /** The network by id, else by its settings name. */
    @JvmStatic
    fun findSource(id: Int, net: String?): MediationInfo2 =
        networks.firstOrNull { it.id == id }
            ?: networks.firstOrNull { net != null && it.netName.equals(net, ignoreCase = true) }
            ?: MediationInfo2.UNKNOWN
}
