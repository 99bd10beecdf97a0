package com.dalsaLix.manager.ads.reach

/** Why an ads start was refused, as reported with the analytics events. */
enum class AdsStartBlock(val rawName: String, val kind: Kind) {
    /** The consent info request has not answered yet. */
    CONSENT_INFO_LOADING("consent_info_loading", Kind.WAIT);

    enum class Kind {
        /** Passes by itself; reported only if still pending when the app goes to the background. */
        WAIT,
        /** Holds until something changes; reported at once. */
        BLOCK,
        /** A start asked again while one is already pending; not reported. */
        REPEAT,
    }

    companion object {
        /** The block that explains the wait so far: a holding block wins over a passing one, else the newer. */
        fun explaining(previous: AdsStartBlock?, next: AdsStartBlock): AdsStartBlock =
            if (previous != null && previous.kind == Kind.BLOCK && next.kind == Kind.WAIT) previous else next
    }
}
