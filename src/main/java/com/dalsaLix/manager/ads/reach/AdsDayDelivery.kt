package com.dalsaLix.manager.ads.reach

class AdsDayDelivery(val instanceId: String?, val isFullscreen: Boolean) {

    @Volatile var isBound = false
    @Volatile var outcome: String? = null

    /** not_presented for full-screen, else the recorded outcome or whether it was bound. */
    val fate: String
        get() = when {
            // Full-screen is always not_presented, even when outcome or isBound is set.
            isFullscreen -> "not_presented"
            else -> outcome ?: if (isBound) "bound_not_viewed" else "not_bound"
        }
}
