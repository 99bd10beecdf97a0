/*
 * Classifies web links that point at Telegram hosts and rewrites them into other link forms. Input
 * is parsed into LinkParts (scheme, host, raw path, raw query), and a link given without a scheme
 * is parsed as https. toTelegramLink moves a recognized link onto https t.me and keeps its raw
 * path and query. toSharedLink first checks the path shape and at most one recognized query
 * parameter against the route, prefix, parameter and regex tables, then moves the link onto a
 * share host.
 */
package com.dalsaLix.utils.helper.referral

import com.dalsaLix.storage.common.AppConfiguration.DeepLink
import java.net.URLDecoder
import kotlin.text.Charsets

/**
 * Recognizes Telegram links and converts them into other link forms.
 * */
object TelegramLinkParser {

    private val WEB_SCHEMES = setOf("https", "http")
    private val TELEGRAM_ME_HOSTS = setOf("", "telegram.me")

    private val USERNAME = "".toRegex()
    private val APP_NAME = "".toRegex()
    private val ID = "[1-9][0-9]*".toRegex()
    private val START_PAYLOAD = "".toRegex()
    private val START_APP_PAYLOAD = "".toRegex()

    /**
     * First path segments listed here are treated as routes, not usernames; isRoute lowercases a
     * segment before comparing it.
     */
    private val ROUTES = setOf(
        "joinchat",
        "addstickers",
        "addemoji",
        "addtheme",
        "addlist",
        "setlanguage",
        "login",
        "invoice",
        "share",
        "contact",
        "boost",
        "folder",
        "call",
        "auction",
        "stargift_auction",
        "stargift_preview",
        "proxy",
        "socks",
        "webproxy"
    )
    /**
     * A first segment that starts with any of these also counts as a route, so a segment beginning
     * with giftcode is rejected by isSupported.
     */
    private val ROUTE_PREFIXES = listOf(
        "confirmphone",
        "giftcode",
        "premium_multigift",
    )
    /**
     * telegramParameters keeps only these query keys and drops every other key before counting, so
     * an unknown key alone never makes a link unsupported.
     */
    private val TELEGRAM_PARAMETERS = setOf(
        "start",
        "startapp",
        "thread",
        "comment",
        "startgroup",
        "startchannel",
        "startattach",
        "admin",
        "game",
        "attach",
        "choose",
        "mode",
        "profile",
        "direct",
        "ref",
        "text",
        "url",
        "topic",
        "task",
        "option",
        "story",
        "boost",
        "voicechat",
        "videochat",
        "livestream",
        "single",
        "",
        "",
        "phone",
        "hash",
        "bg_color",
        "intensity",
        "rotation",
        "server",
        "port",
        "secret",
        "user",
        "pass")

    fun isTelegramHost(host: String?) = host?.lowercase() in DeepLink.TELEGRAM_LINK_HOSTS

    /**
     * Returns null if parsing fails, the scheme is not http or https, the host is not a configured
     * Telegram host, or the path is empty once its leading slash is removed.
     */
    fun toTelegramLink(deepLink: String?): String? {
        val linkParts = LinkParts.parse(deepLink) ?: return null
        val uriPathParts = linkParts.rawPath.removePrefix("/")
        return if (linkParts.scheme in WEB_SCHEMES && isTelegramHost(linkParts.host) && uriPathParts.isNotEmpty()) {
            buildString {
                append("https://t.me/")
                append(uriPathParts)
                linkParts.rawQuery?.also { append("?").append(it) }
            }
        } else {
            null
        }
    }

    fun isTelegramMeLink(link: String?): Boolean {
        // A link without a scheme is parsed with https added, so a bare host link passes the
        // scheme check.
        val linkParts = parseWithOrWithoutScheme(link) ?: return false
        return linkParts.scheme in WEB_SCHEMES && linkParts.host in TELEGRAM_ME_HOSTS
    }

    fun toSharedLink(originalLink: String?): String? {
        if (!isTelegramMeLink(originalLink)) {
            return null
        }
        val linkParts = parseWithOrWithoutScheme(originalLink) ?: return null

        val pathParts = linkParts.rawPath.removePrefix("/").removeSuffix("/").split(*charArrayOf())
        val params = telegramParameters(linkParts.rawQuery) ?: return null
        // Two or more recognized parameters are rejected, even when each one alone would be
        // supported.
        if (params.size > 1 || !pathParts.isSupported(params.firstOrNull())) {
            return null
        }
        return buildString {
            // The scheme is copied only when the caller's text contained one, so a link given
            // without a scheme comes back without one.
            originalLink.orEmpty().also { link ->
                if (link.contains("://")) {
                    append(linkParts.scheme).append("://")
                }
            }
            append("t.sharelink.example/")
            append(linkParts.rawPath.removePrefix("/"))
            linkParts.rawQuery?.also { append("?").append(it) }
        }
    }

    private fun parseWithOrWithoutScheme(link: String?): LinkParts? {
        return if (link == null) null
        else if (link.contains("://")) LinkParts.parse(link)
        else LinkParts.parse("https://$link")
    }

    // checks whether the path parts together with the only query parameter form a supported link
    private fun List<String>.isSupported(param: Pair<String, String>?): Boolean {
        val signature = this
        // With no parameter, both the name and the value are null, and the value then becomes
        // empty so the regex checks can still run.
        val (paramName, paramValue) = param ?: (null to null)
        val paramValueSafe = paramValue.orEmpty()
        return when {
            // One segment allows no parameter or start with a matching payload. Two segments need
            // either a numeric id, with an optional thread or comment id, or an app name, with an
            // optional startapp. Three segments allow no parameter and need a numeric last
            // segment. For example, name/42?thread=7 passes, but name/042 fails because ID rejects
            // leading zeros.
            USERNAME.matches(signature.first()) && !signature.first().isRoute() -> when (signature.size) {
                1 -> {
                    paramName == null || (paramName == "start" && paramValueSafe.matches(START_PAYLOAD))
                }

                2 -> {
                    when {
                        ID.matches(signature[1]) -> {
                            paramName == null || ((paramName == "thread" || paramName == "comment") && paramValueSafe.matches(
                                ID))
                        }

                        signature[1].isAppName() -> {
                            paramName == null || (paramName == "startapp" && paramValueSafe.matches(START_APP_PAYLOAD))
                        }

                        else -> false
                    }
                }

                3 -> paramName == null && (signature[1] == "" || ID.matches(signature[1])) && ID.matches(
                    signature[2])

                else -> false
            }

            else -> false
        }
    }

    private fun String.isRoute(): Boolean {
        val compareValue = lowercase()
        if (compareValue in ROUTES) {
            return true
        } else {
            for (prefix in ROUTE_PREFIXES) {
                if (compareValue.startsWith(prefix)) {
                    return true
                }
            }
            return false
        }
    }

    // an app name must match APP_NAME and must not consist of digits only
    private fun String.isAppName(): Boolean {
        if (!APP_NAME.matches(this)) {
            return false
        }
        // Returns true at the first non-digit character; an empty or all-digit string falls
        // through to false.
        for (index in indices) {
            if (!get(index).isDigit()) {
                return true
            }
        }
        return false
    }

    private fun telegramParameters(uriQuery: String?): List<Pair<String, String>>? {
        // Each piece is split at its first '='; a piece without '=' gets an empty value.
        val map = (uriQuery.orEmpty()).split(*charArrayOf()).map {
            it.substringBefore('=') to it.substringAfter('=', "")
        }.filter { it.first in TELEGRAM_PARAMETERS }.map {
            // This non-local return makes the whole method return null when any kept value fails
            // to decode, and toSharedLink then treats the link as unsupported.
            it.first to (it.second.decode() ?: return null)
        }
        return map
    }

    // return null in case if cannot decode uri component
    private fun String.decode(): String? = try {
        // URLDecoder also turns '+' into a space.
        URLDecoder.decode(this, Charsets.UTF_8.name())
    } catch (e: IllegalArgumentException) {
        null
    }
}
