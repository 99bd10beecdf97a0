/*
 * Each constant derives a mediation source and a development platform through `when` branches on
 * itself, so adding a constant means checking both mappings.
 */
package com.solrivia.mobile

enum class SdkPlugin(val pluginName: String) {
    SDK("sdk"),
    ANDROID("android"),
    IOS("ios"),
    APPLOVIN("applovin"),
    IRONSOURCE("ironsource"),
    ADMOB("admob"),
    GAM("gam");

    val mediationSource: String
        get() = when (this) {
            ADMOB -> "googleadmob"
            GAM -> "googleadmanager"
            APPLOVIN -> "applovinmax"
            IRONSOURCE -> "unitylevelplay"
            else -> "sdk"
        }

    val developmentPlatform: String
        get() = when (this) {
            // The four mediation plugins report android, while SDK, ANDROID and IOS fall back to
            // their own pluginName (IOS gives ios).
            ADMOB, GAM, APPLOVIN, IRONSOURCE -> "android"
            else -> pluginName
        }
}
