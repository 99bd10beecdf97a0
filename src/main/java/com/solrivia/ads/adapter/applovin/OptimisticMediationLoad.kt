package com.solrivia.ads.adapter.applovin

/**
 * When AppLovin hears that an ad loaded. In optimistic mode the SDK's own creative-loaded callback
 * reports it; otherwise the bid result does, and a creative-loaded callback reports nothing.
 */
object OptimisticMediationLoad {

    /** A remote flag counts as on when it reads "true" or "1" (any case, spaces ignored). */
    @JvmStatic
    fun isFlagEnabled(value: String?): Boolean {
        val flag = value?.trim() ?: return false
        return flag.equals("true", ignoreCase = true) || flag == "1"
    }

    @JvmStatic
    fun onBidSuccess(optimisticLoad: Boolean, report: Runnable) {
        if (!optimisticLoad) report.run()
    }

    @JvmStatic
    fun onCreativeLoaded(optimisticLoad: Boolean, report: Runnable) {
        if (optimisticLoad) report.run()
    }
}
