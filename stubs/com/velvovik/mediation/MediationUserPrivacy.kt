// Stand-in for the CAS mediation SDK's MediationUserPrivacy: the user's privacy choices that an
// adapter hands to its network; null where the user or the law gave none.
package com.velvovik.mediation

interface MediationUserPrivacy {
    /** The user's consent for the network [networkId]. */
    fun hasConsent(networkId: Int): Boolean?

    fun isOptOutSaleUS(): Boolean?

    fun isAppliesCOPPA(): Boolean?
}
