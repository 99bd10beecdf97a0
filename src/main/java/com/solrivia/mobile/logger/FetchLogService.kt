package com.solrivia.mobile.logger

import com.solrivia.mobile.ads.FetchLogTransport

/** The SDK's log service: each event goes to [transport]. */
class FetchLogService(private val transport: FetchLogTransport) : LogService {
    override fun send(event: LogEvent) {
        transport.deliver(event)
    }
}
