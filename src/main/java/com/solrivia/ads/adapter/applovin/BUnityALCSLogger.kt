package com.solrivia.ads.adapter.applovin

import android.content.Context
import com.applovin.sdk.AppLovinSdk

/**
 * AppLovin's own logging, switched on by the remote flag "alcs_log_enabled".
 */
object BUnityALCSLogger {

    fun activate(context: Context) {
        AppLovinSdk.getInstance(context).settings.setVerboseLogging(true)
    }
}
