/*
 * Turns a link string into a Uri, checks for a Telegram host, and reads a username and a bot start
 * command from it. Callers parse first and then pass the Uri to the other methods; none of them
 * keep state.
 */
package com.dalsaLix.utils.helper

import android.net.Uri

import java.util.Locale

object BotDeepLinkParser {
    private val TELEGRAM_HOSTS = setOf(
        "t.me",
        "telegram.me",
        "telegram.dog"
    )

    fun parseUri(url: String): Uri {
        val normalizedPayload = if (
            url.startsWith("http://") || url.startsWith("https://")
        ) url else "https://$url"
        return Uri.parse(normalizedPayload)
    }

    fun isTelegramUri(uri: Uri): Boolean {
        return uri.host?.lowercase(Locale.US)?.removePrefix("www.") in TELEGRAM_HOSTS
    }

    fun extractUsername(uri: Uri): String? {
        val rawUsername = uri.pathSegments.firstOrNull().orEmpty().trim()
        return rawUsername.takeIf {
            // The first path segment is rejected when it is blank, starts with "+" or equals
            // "joinchat".
            it.isNotBlank() &&
                !it.startsWith("+") &&
                !it.equals("joinchat", ignoreCase = true)
        }
    }

    fun resolveBotCommand(uri: Uri): BotStartCommand {
        // Uses the first query entry with a non-blank key. For example, ?help=abc gives "/help
        // abc", ?start=ref gives "/start" with ref hidden, and no query gives "/start".
        val commandEntry = uri.encodedQuery
            ?.split("&")
            ?.asSequence()
            ?.mapNotNull(::parseBotCommandQueryEntry)
            ?.firstOrNull()
            ?: return BotStartCommand(visibleCommand = "/start")

        val visibleCommand = "/${commandEntry.first}"
        val hiddenStartParameter = commandEntry.second.takeUnless { it.isNullOrBlank() }

        return if (commandEntry.first.equals("start", ignoreCase = true)) {
            BotStartCommand(
                visibleCommand = "/start",
                hiddenStartParameter = hiddenStartParameter
            )
        } else {
            BotStartCommand(visibleCommand = buildString {
                append(visibleCommand)
                hiddenStartParameter?.let { append(" ").append(it) }
            })
        }
    }

    private fun parseBotCommandQueryEntry(entry: String): Pair<String, String?>? {
        val separatorIndex = entry.indexOf('=')
        val encodedKey = if (separatorIndex >= 0) entry.substring(0, separatorIndex) else entry
        val encodedValue = if (separatorIndex >= 0) entry.substring(separatorIndex + 1) else null
        val decodedKey = Uri.decode(encodedKey).orEmpty().trim().removePrefix("/")

        if (decodedKey.isBlank()) {
            return null
        }

        return decodedKey to encodedValue?.let { Uri.decode(it)?.trim() }
    }
}
