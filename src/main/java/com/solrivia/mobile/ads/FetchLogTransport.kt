package com.solrivia.mobile.ads

import android.util.Log
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.logger.LogEvent
import kotlinx.serialization.encodeToString

/** Delivers log events; with no log server here they go to the Android log. */
class FetchLogTransport(private val network: Fetch) {
    fun deliver(event: LogEvent) {
        Log.i("Solrivia", defaultJson.encodeToString(event))
    }
}
