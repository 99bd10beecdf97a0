package com.solrivia.mobile.ads

import com.solrivia.mobile.js.escapeForJs
import kotlinx.coroutines.flow.Flow

/** Commands between an ad's web view page and the ad's JS side. */
interface WebViewChannel {
    /** Commands for the page. */
    val commands: Flow<Command>

    /** A command sent by the page. */
    fun receiveCommand(command: Command)

    data class Command(val action: String, val payload: String?)
}

/** The script that hands [command] to the page's bridge. */
internal fun solriviaReceiveCommandScript(command: WebViewChannel.Command): String {
    val payload = command.payload?.let { "`${it.escapeForJs()}`" } ?: "null"
    return "window.solrivia && window.solrivia.receiveCommand(`${command.action.escapeForJs()}`, $payload);"
}
