package com.dalsaLix.utils.helper.referral

object InviteTextLink {

    /**
     * The store-links part of an invite text ("Android: <Play link>
     * iOS: <App Store link>"), together with the whitespace before it.
     */
    private val STORE_LINKS =
        Regex("""\s*Android\s*:\s*https://play\.google\.com/store/apps/details\?id=com\.dalsaLix\.android\s+iOS\s*:\s*https://apps\.apple\.com/\S+""")

    /** Replaces the store links in [text] with [link]; other text stays untouched. */
    fun replaceStoreLinks(text: String, link: String): String =
        STORE_LINKS.replace(text, Regex.escapeReplacement(" $link"))
}
