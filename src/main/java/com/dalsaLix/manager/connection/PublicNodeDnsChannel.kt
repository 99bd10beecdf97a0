/*
 * Fetches TXT records through the JSON form of DNS-over-HTTPS, asking a fixed list of resolvers
 * one after another and returning the first non-empty set. Each query puts the configured record
 * name and a random padding parameter into the resolver URL, sends it with fixed headers and
 * timeouts, reads a size-capped body and hands it to the parser. A resolver that throws is logged
 * and skipped. If no resolver gave records but at least one answered, a warning goes to Sentry. If
 * every resolver threw, the result is simply empty.
 */
package com.dalsaLix.manager.connection

import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import io.sentry.SentryLevel
import java.io.ByteArrayOutputStream
import java.net.URL
import java.security.SecureRandom
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Fetches public node records as TXT records over DNS-over-HTTPS
 */
internal object PublicNodeDnsChannel : KoinComponent {

    private val appConfigPreferenceHelper by inject<AppConfigPreferenceHelper>()
    private val taggedTimber = TaggedTimber("Public Nodes DNS")

    /**
     * Supplies both the padding length and each padding character.
     */
    private val random = SecureRandom()

    /** Records of the first resolver that answered with any; resolvers are asked in order */
    fun fetchRecords(): List<String> {
        var answered = 0

        RESOLVERS.forEach { resolver ->
            val result = runCatching { query(resolver) }
                .onFailure { error ->
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.e("${taggedTimber.tagPrefix} $resolver did not answer: ${error::class.java.simpleName}")
                    }
                }
            // A failed query becomes an empty list here, so control falls through to the next
            // resolver exactly as for an empty answer.
            val records = result.getOrDefault(emptyList())

            if (records.isNotEmpty()) {
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} $resolver gave ${records.size} records")
                }

                return records
            }

            // Only resolvers that answered without records are counted
            if (result.isSuccess) answered++
        }

        // For example, one resolver throwing and the other answering empty gives answered = 1, so
        // the warning is sent with the tag "1".
        if (answered > 0) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.e("${taggedTimber.tagPrefix} $answered resolvers answered with no node records")
            }
            SentryHelper.captureIssue(
                type = "public_nodes_dns_empty",
                message = "DNS resolvers answered with no node records",
                tags = mapOf("resolvers" to answered.toString()),
                level = SentryLevel.WARNING,
            )
        }

        return emptyList()
    }

    private fun query(resolver: String): List<String> {
        val host = appConfigPreferenceHelper.nodeRecordDnsName
        // The padding makes each request URL differ in content and length.
        val url = URL("$resolver?name=$host&type=TXT&random_padding=${padding()}")

        val connection = url.openConnection().apply {
            addRequestProperty("User-Agent", USER_AGENT)
            addRequestProperty("accept", "application/dns-json")
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
        }

        val body = connection.getInputStream().use { stream ->
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
            var read: Int
            // read returns -1 at end of stream, which ends the loop.
            while (stream.read(chunk).also { read = it } > 0) {
                buffer.write(chunk, 0, read)
                // Once the body passes the cap, this throws IllegalStateException. fetchRecords
                // treats that as a failed resolver, not an empty answer.
                check(buffer.size() <= MAX_ANSWER_SIZE) { "answer is too large to be ours" }
            }
            buffer.toString("UTF-8")
        }

        return recordsFrom(body)
    }

    /** TXT records of the answer, quotes and whitespace stripped so split pieces join into one string */
    internal fun recordsFrom(body: String): List<String> {
        // Unparseable JSON or a body without an Answer array both give an empty list rather than
        // an exception.
        val answers = runCatching { JSONObject(body).optJSONArray("Answer") }.getOrNull() ?: return emptyList()

        return (0 until answers.length()).mapNotNull { index ->
            val record = answers.optJSONObject(index) ?: return@mapNotNull null
            // 16 is the DNS TXT type, so other answer types mixed into the reply are skipped.
            if (record.optInt("type") != TXT_RECORD_TYPE) return@mapNotNull null

            // For example, data "\"ab c\" \"def\"" becomes "abcdef". A record left empty after
            // stripping is dropped.
            record.optString("data")
                .filterNot { it == '"' || it.isWhitespace() }
                .takeIf { it.isNotEmpty() }
        }
    }

    private fun padding(): String = buildString {
        // nextInt(115) yields 0 to 114, so the padding is 13 to 127 characters long.
        val size = random.nextInt(115) + 13
        repeat(size) {
            append(PADDING_CHARS[random.nextInt(PADDING_CHARS.length)])
        }
    }

    private const val USER_AGENT =
        "Mozilla/5.0 (iPhone; CPU iPhone OS 10_0 like Mac OS X) AppleWebKit/602.1.38 (KHTML, like Gecko) Version/10.0 Mobile/14A5297c Safari/602.1"
    private const val TIMEOUT_MS = 5_000
    /**
     * 65,536 bytes.
     */
    private const val MAX_ANSWER_SIZE = 64 * 1024
    private const val TXT_RECORD_TYPE = 16
    private const val PADDING_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    /** Asked in this order until one answers with records */
    private val RESOLVERS = listOf(
        AppConfiguration.Api.outsideUrl("mozilla.cloudflare-dns.com/dns-query"),
        AppConfiguration.Api.outsideUrl("dns.google/resolve"),
    )
}
