package com.solrivia.mobile

/**
 * Schemes that are never allowed for external links.
 */
private val BLOCKED_EXTERNAL_LINK_SCHEME_SET = setOf(
    "javascript",
    "file",
    "content",
    "data",
    "about",
    "blob",
    "http",
    "itms-services",
)

private val SCHEME_REGEX = Regex("^([A-Za-z][A-Za-z0-9+.-]*):")

/**
 * First scheme in [url] per RFC 3986 (`ALPHA *(ALPHA / DIGIT / '+' / '-' / '.')` before the first `:`),
 * lowercased, or null if no scheme-shaped prefix. Also used for the label of blocked clicks.
 */
internal fun externalLinkScheme(url: String): String? =
    SCHEME_REGEX.find(url.trim())?.groupValues?.get(1)?.lowercase()

internal fun isExternalLinkSchemeAllowed(url: String): Boolean {
    val scheme = externalLinkScheme(url)
    if (scheme == null) {
        // No strict scheme match: anything that still has a scheme-like
        // prefix (e.g. `a|b:payload`) is blocked, everything else is allowed.
        return !hasSchemeLikePrefix(url.trim())
    }
    // This is a block list, not an allow list. Unlisted schemes pass, so "http" is blocked while
    // "https" is allowed.
    return scheme !in BLOCKED_EXTERNAL_LINK_SCHEME_SET
}

private fun hasSchemeLikePrefix(url: String): Boolean {
    // Scheme-like when the first ':' comes before any '/', '?' or '#'.
    val colon = url.indexOf(':')
    if (colon < 0) return false
    val firstTerminator = url.indexOfFirst { it == '/' || it == '?' || it == '#' }
    // For "a|b:x" the colon at 3 has no terminator, so it is blocked. For "/p:x" the slash at 0
    // precedes the colon, so it is allowed.
    return firstTerminator < 0 || colon < firstTerminator
}

/**
 * Blocked-click log detail holding only the derived scheme label,
 * never the raw URL.
 */
internal fun blockedClickDetail(url: String?): String =
    "click scheme=" + (url?.let { externalLinkScheme(it) } ?: "none")
