/*
 * Lists the five connection states. isRouteUp groups the two states that have a working route, and
 * displayText maps each state to a localized status string through forkString.
 */
package com.dalsaLix.model.proxy

import com.dalsaLix.fork.extensions.forkString
import org.telegram.messenger.R

/**
 * States of "Always stable", shown as the row status text.
 */
enum class StableConnectionStatus {
    DIRECT,

    CONNECTING,

    THROUGH_IME,

    RESTRICTED,

    OFF;

    /** True for DIRECT and THROUGH_IME. */
    val isRouteUp: Boolean
        get() = this == DIRECT || this == THROUGH_IME

    /**
     * Resolved on each read through the getter, not stored.
     */
    val displayText: String
        get() = forkString(
            when (this) {
                DIRECT -> R.string.stable_connection_status_auto
                CONNECTING -> R.string.stable_connection_status_connecting
                THROUGH_IME -> R.string.stable_connection_status_helping
                RESTRICTED -> R.string.stable_connection_status_no_network
                OFF -> R.string.stable_connection_status_off
            }
        )
}
