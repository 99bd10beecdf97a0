/*
 * Builds "topic" ad-profile events from chat topic names, together with a SHA-256 hex fingerprint
 * of those names, so equal sets give equal fingerprints.
 */
package com.dalsaLix.storage.domain.model.advertisement

import java.security.MessageDigest

/** The user's non-empty chat topics as ad-profile events, with a fingerprint of the set. */
class AdProfileTopics private constructor(
    val events: List<AdProfileEvent>,
    val fingerprint: String,
) {
    data class Topic(val name: String, val hasDialogs: Boolean)

    companion object {
        fun build(topics: List<Topic>): AdProfileTopics {
            // Only topics with dialogs count. Sorting after distinct makes the result ignore order
            // and repeats: [b, a, a] and [a, b] both hash "a\nb".
            val names = topics.filter { it.hasDialogs }.map { it.name }.distinct().sorted()
            val digest = MessageDigest.getInstance("SHA-256").digest(names.joinToString("\n").toByteArray())
            return AdProfileTopics(
                events = names.map { AdProfileEvent(type = "topic", value = it) },
                fingerprint = digest.joinToString("") { "%02x".format(it) },
            )
        }
    }
}
