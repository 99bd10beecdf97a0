// Stand-in for the CAS mediation SDK's format controllers, written from their callers (MultiCore):
// per CAS ID and ad format, the task handler that loads the format and its state.
package com.velvovik.internal.main

import com.velvovik.internal.mediation.core.CoreTaskHandler
import com.velvovik.sdk.AdFormat

internal class FormatController(val format: AdFormat) {
    var taskHandler: CoreTaskHandler? = null
    var state: ControllerState? = null

    /** [handler] stops serving [format]: its loads end and the controller holds no handler. */
    fun releaseHandler(handler: CoreTaskHandler, format: AdFormat) {
        if (taskHandler !== handler || format != this.format) return
        handler.cancelAll()
        taskHandler = null
        state = null
    }
}

/** The handler that a format's requests load through now. */
internal class ControllerState(var handler: CoreTaskHandler)
