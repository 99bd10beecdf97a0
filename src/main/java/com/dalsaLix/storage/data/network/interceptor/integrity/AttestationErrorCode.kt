package com.dalsaLix.storage.data.network.interceptor.integrity

/**
 * Shared classifier for attestation failure text. The classifier contract:
 *
 * - lowercase normal input (lowercase, collapse whitespace, trim, drop trailing dots)
 * - known cases matched on stable substrings, not exact error text
 * - empty input gives `unknown`
 * - fallback `unknown:<truncated_lowercase>` (≤ 100 chars total)
 */
object AttestationErrorCode {

    // Matched on contains() in iteration order; first hit wins. More specific entries
    // sort before more general ones.
    private val KNOWN_CODES = listOf(
        "via trickystore" to "trickystore",
        "getcertificatechain" to "cert_chain_null",
        "no certificate chain was issued" to "cert_chain_empty",
        "attestation certificate chain" to "cert_chain_failed",
        "failed to construct key object" to "key_construct_failed",
        "failed to load generated key pair" to "key_load_failed",
        "failed to generate key pair" to "keypair_gen_failed",
        "could not connect to keystore" to "keystore_unavailable",
    )

    // Keymaster/StrongBox/Keystore vendor codes are negative integers (-x). Anchor on the
    // negative sign, a 1–6 digit run not part of a larger number/identifier.
    private val KEYMASTER_CODE = Regex("""(?<![A-Za-z0-9])(-\d{1,6})(?!\d)""")

    /**
     * Also collapses tabs and newlines, so multi-line exception text still matches single-space
     * needles.
     */
    private val WHITESPACE = Regex("""\s+""")

    /**
     * For example, "Failed to generate key pair.\n" sanitizes to "failed to generate key pair" and
     * returns "keypair_gen_failed". Null or whitespace-only input returns "unknown".
     */
    fun normalize(raw: String?): String {
        val message = sanitize(raw)
        if (message.isEmpty()) return "unknown"
        // Needles are lowercase because sanitize lowercases the message first.
        for ((needle, code) in KNOWN_CODES) {
            if (message.contains(needle)) return code
        }
        // The 100-char cap includes the 8-char "unknown:" prefix, leaving at most 92 chars of
        // message.
        return "unknown:$message".take(100)
    }

    /** Returns a negative Keymaster code like `-62`, `-50`, or an empty string when the text has none. */
    fun parseKeymasterCode(raw: String?): String =
        KEYMASTER_CODE.find(raw.orEmpty())?.groupValues?.get(1).orEmpty()

    private fun sanitize(raw: String?): String =
        (raw.orEmpty())
            .lowercase()
            .replace(WHITESPACE, " ")
            .trim()
            .trimEnd('.')
}
