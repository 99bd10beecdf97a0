package com.dalsaLix.storage.domain.model.analytics

/** How an ad consent decision was reached. */
enum class AdConsentDecision(val value: String) {
    GRANTED("granted"),
    DENIED("denied"),

    /** Allowed without an explicit user choice. */
    AUTO("auto"),
    ;

    companion object {
        /**
         * Resolves the decision.
         *
         * @param allowed    whether ads are allowed.
         * @param hasChoice  whether the user made an explicit choice.
         */
        fun of(allowed: Boolean, hasChoice: Boolean): AdConsentDecision? = when {
            // Order matters: an explicit choice is checked first. No choice with ads not allowed
            // gives null rather than DENIED.
            hasChoice && allowed -> GRANTED
            hasChoice -> DENIED
            allowed -> AUTO
            else -> null
        }
    }
}
