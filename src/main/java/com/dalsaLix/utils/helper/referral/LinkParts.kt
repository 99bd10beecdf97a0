package com.dalsaLix.utils.helper.referral

// A tiny split of a link into scheme, host, path and query.
internal class LinkParts private constructor(
    val scheme: String,
    val host: String,
    val rawPath: String,
    val rawQuery: String?
) {

    /**
     * Empty pieces are dropped: "/a//b/" gives ["a", "b"].
     */
    val segments: List<String>
        get() = rawPath.split('/').filter { it.isNotEmpty() }

    companion object {

        // RFC 3986 scheme: a letter, then letters, digits, '+', '-', '.'.
        private val SCHEME = Regex("[a-z][a-z0-9+.-]*")

        fun parse(input: String?): LinkParts? {
            if (input == null) return null

            // Without "://" the index is -1, which becomes an empty scheme that the pattern
            // rejects, so the later substring never sees -1.
            val schemeEnd = input.indexOf("://")
            val scheme = input.substring(0, schemeEnd.coerceAtLeast(0)).lowercase()
            if (!SCHEME.matches(scheme)) return null

            val rest = input.substring(schemeEnd + "://".length)
            // The fragment never takes part here.
            val withoutFragment = rest.substringBefore('#')

            val authorityEnd = withoutFragment.indexOfFirst { it == '/' || it == '?' }
            val authorityLength = if (authorityEnd >= 0) authorityEnd else withoutFragment.length
            val authority = withoutFragment.substring(0, authorityLength)
            if (authority.isEmpty()) return null
            // Links with a userinfo ("user@host") or an explicit port are rejected.
            if (authority.any { it == '@' || it == ':' }) return null

            val location = withoutFragment.substring(authorityLength)
            // No "?" leaves the query null; a trailing "?" leaves it empty.
            val queryStart = location.indexOf('?')

            return LinkParts(
                scheme = scheme,
                host = authority.lowercase(),
                rawPath = if (queryStart < 0) location else location.substring(0, queryStart),
                rawQuery = if (queryStart < 0) null else location.substring(queryStart + 1)
            )
        }
    }
}
