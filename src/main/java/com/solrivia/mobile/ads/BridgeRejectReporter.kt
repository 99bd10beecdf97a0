package com.solrivia.mobile.ads

/**
 * Reports each distinct rejection [reason] only once through [send].
 */
internal class BridgeRejectReporter(
    private val send: (String) -> Unit = ::sendBridgeRejectEvent,
) {
    private val reported = mutableSetOf<String>()

    fun reject(reason: String) {
        // add returns false for a reason already seen, skipping send.
        if (!reported.add(reason)) return
        send(reason)
    }
}
