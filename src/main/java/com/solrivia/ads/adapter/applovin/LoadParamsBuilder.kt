package com.solrivia.ads.adapter.applovin

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.PrivacyParams

/**
 * Turns AppLovin's parameters of a load into SolriviaMobile's load options and privacy params.
 */
object LoadParamsBuilder {

    /**
     * AppLovin's test flag and the third-party placement; without a placement, the format's label
     * (such as "BANNER") names it.
     */
    @JvmStatic
    fun build(parameters: MaxAdapterResponseParameters, adFormat: MaxAdFormat?): LoadParams {
        return LoadParams(
            testMode = parameters.isTesting(),
            placement = parameters.thirdPartyAdPlacementId ?: adFormat?.label,
        )
    }

    /**
     * The consent string, the user's do-not-sell choice as a US privacy string ("1YY-" opted
     * out, "1YN-" not) and the age restriction as COPPA. Values AppLovin doesn't know stay null.
     */
    @JvmStatic
    fun buildPrivacyParams(parameters: MaxAdapterParameters): PrivacyParams {
        return PrivacyParams(
            gdprConsentString = parameters.consentString,
            ccpaString = parameters.isDoNotSell()?.let { if (it) "1YY-" else "1YN-" },
            coppa = parameters.isAgeRestrictedUser(),
        )
    }
}
