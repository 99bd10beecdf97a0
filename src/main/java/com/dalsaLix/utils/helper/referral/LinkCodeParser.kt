package com.dalsaLix.utils.helper.referral

import com.dalsaLix.storage.common.AppConfiguration.DeepLink
import com.dalsaLix.storage.domain.model.common.Environment

/**
 * Environment-aware extraction of the referral code out of the `/l/<code>`
 * links.
 */
object LinkCodeParser {

    /**
     * Returns the code of `http(s)://<host>/l/<code>` on one of the
     * environment's hosts or of `ime://l/<code>`, or null when the link
     * does not match or the code is malformed.
     */
    fun parseLink(link: String?, environment: Environment): String? {
        // A null or unparsable link yields null.
        val parts = LinkParts.parse(link) ?: return null
        val hosts = hostsOf(environment)

        val code = when {
            parts.scheme in WEB_SCHEMES &&
                parts.host in hosts &&
                parts.segments.size == 2 &&
                parts.segments[0] == LINK_PATH -> parts.segments[1]
            // Custom scheme: ime://l/<code>
            parts.scheme == "ime" &&
                parts.host == "l" &&
                parts.segments.size == 1 -> parts.segments[0]
            else -> null
        }

        // A code must match as a whole: 1 to 64 letters, digits, "_" or "-".
        return code?.takeIf(CODE::matches)
    }

    /** Returns the referrer only if it is a well-formed code. */
    fun parseReferrer(referrer: String?): String? = referrer?.takeIf(CODE::matches)

    /** Shortens the code for logs: its first four characters and its length. */
    fun mask(code: String): String =
        "${code.take(4)}…(${code.length})"

    /**
     * The when has no else branch, so a new Environment value must be given hosts here before the
     * code compiles.
     */
    private fun hostsOf(environment: Environment): Set<String> =
        when (environment) {
            Environment.PRODUCTION -> DeepLink.LINK_HOSTS_PRODUCTION
            Environment.STAGE -> DeepLink.LINK_HOSTS_STAGE
        }

    private val CODE = Regex("[A-Za-z0-9_-]{1,64}")

    private const val LINK_PATH = "l"

    private val WEB_SCHEMES = setOf("https", "http")
}
