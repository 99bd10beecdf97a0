package com.solrivia.mobile.ads

import com.solrivia.mobile.SolriviaMobileInternal

/** Records a rejected bridge message as a session event; without an SDK instance nothing is recorded. */
internal fun sendBridgeRejectEvent(reason: String) {
    SolriviaMobileInternal.instance?.logSessionEvent("bridge-reject", reason)
}
