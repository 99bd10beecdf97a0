package com.dalsaLix.manager.connection

import com.dalsaLix.manager.connection.tunnel.TunnelNode
import com.dalsaLix.manager.connection.tunnel.NodeRecordReader
import com.dalsaLix.manager.connection.tunnel.TunnelPublicNodeStore
import com.dalsaLix.storage.domain.interactor.proxy.ProxyInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Fetches public node records from the API, DNS and the remote config,
 * the first usable answer wins and is kept in the store
 */
object PublicNodeSources : KoinComponent {

    private val proxyInteractor by inject<ProxyInteractor>()
    private val taggedTimber = TaggedTimber("Public Nodes")

    /** What the last usable answer came from */
    @Volatile
    private var lastSource = ""

    /** When the sources were last asked, 0 when the attempt isn't counted */
    @Volatile
    private var lastAttemptAtMs = 0L

    /**
     * Stored records while they are fresh, otherwise asks the sources,
     * at most once per cooldown
     */
    fun refreshIfStale(): List<TunnelNode> {
        val stored = TunnelPublicNodeStore.load()
        val age = TunnelPublicNodeStore.ageSeconds()
        // A stored list counts as fresh only for ages 0 to 21,599 seconds; a negative age counts
        // as stale.
        if (stored.isNotEmpty() && age in 0 until STORED_TTL_SECONDS) return stored

        val elapsed = System.currentTimeMillis() - lastAttemptAtMs
        // Within 600,000 ms of a counted attempt, the stored records are returned even when they
        // are stale or empty. A value of 0 means no attempt is counted.
        if (lastAttemptAtMs != 0L && elapsed < ATTEMPT_COOLDOWN_MS) return stored

        if (!AppNetwork.isAvailable()) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} no network for the app, only the stored remote config asked")
            }
            // Without network only the held remote config records are read, and the cooldown is
            // not started.
            return firstAnswer(sources = listOf("remote_config" to ::fromRemoteConfig)).ifEmpty { stored }
        }

        // Set before asking so the cooldown covers the whole refresh; refresh may reset it to 0.
        lastAttemptAtMs = System.currentTimeMillis()
        val downloaded = refresh()
        return if (downloaded.isNotEmpty()) downloaded else stored
    }

    /**
     * Asks the sources right away, falling back to the stored records
     * if nothing usable was answered
     */
    fun refreshNow(): List<TunnelNode> {
        // Skips the freshness and cooldown checks but still starts the cooldown.
        lastAttemptAtMs = System.currentTimeMillis()
        val downloaded = refresh()

        return downloaded.ifEmpty { TunnelPublicNodeStore.load() }
    }

    /** Whether the cooldown since the last attempt has passed */
    fun mayAnswer(): Boolean {
        return lastAttemptAtMs == 0L || System.currentTimeMillis() - lastAttemptAtMs >= ATTEMPT_COOLDOWN_MS
    }

    /** What the last usable answer came from, empty before any answer */
    fun lastSource(): String = lastSource

    /** Stores the raw records that came with the remote config */
    fun onRemoteConfigRecords(raw: String) {
        TunnelPublicNodeStore.storeRemoteConfigRecords(raw)
    }

    private fun refresh(): List<TunnelNode> {
        // Taken before the sources are asked, so that a network change during the queries can be
        // detected afterwards.
        val signature = AppNetwork.signature()
        val records = firstAnswer(
            sources = listOf(
                "api_public" to ::fromApi,
                "dns" to PublicNodeDnsChannel::fetchRecords,
                "remote_config" to ::fromRemoteConfig,
            ),
        )
        if (records.isNotEmpty()) return records

        // A lost or changed network resets the cooldown so the next refreshIfStale asks again at
        // once, and no issue is reported.
        if (!AppNetwork.isOn(signature)) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} network lost or changed while the sources were asked, attempt not counted")
            }
            lastAttemptAtMs = 0L
            return emptyList()
        }

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.e("${taggedTimber.tagPrefix} no public source answered with a usable record")
        }
        SentryHelper.captureIssue(
            type = "public_nodes_unavailable",
            message = "no public node source answered",
            tags = mapOf(
                "held" to TunnelPublicNodeStore.load().size.toString(),
                SentryHelper.foregroundTag(),
            ),
        )

        return emptyList()
    }

    /** Usable records of the first source, in order, that gave any; they are stored */
    private fun firstAnswer(sources: List<Pair<String, () -> List<String>>>): List<TunnelNode> {
        sources.forEach { (source, ask) ->
            val records = try {
                // Any exception, such as the API timeout, is logged and treated as an empty answer
                // so the next source is still asked.
                ask()
            } catch (error: Exception) {
                error.timberErr()
                emptyList()
            }
            if (records.isEmpty()) return@forEach

            val usable = NodeRecordReader.read(records, source, false)
            if (usable.isEmpty()) return@forEach

            // The store is written only for a usable answer; empty or unusable answers never clear
            // the held records.
            TunnelPublicNodeStore.store(usable)
            lastSource = source

            return usable
        }

        return emptyList()
    }

    private fun fromApi(): List<String> {
        // Blocks the calling thread for up to 10 seconds; a timeout or stream error is rethrown by
        // blockingFirst and caught in firstAnswer.
        val result = proxyInteractor
            .getPublicNodes()
            .timeout(10, TimeUnit.SECONDS)
            .blockingFirst()

        if (result is Result.Success<*>) return (result.data as? List<*>)?.filterIsInstance<String>().orEmpty()

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} api did not hand out public nodes | ${statusOf(result as Result<*>)}")
        }

        return emptyList()
    }

    /** Records held from the remote config */
    private fun fromRemoteConfig(): List<String> {
        // Splits on comma, space, CR or LF, so "a, b\nc" gives a, b and c; empty pieces from
        // adjacent separators are dropped.
        return TunnelPublicNodeStore.remoteConfigRecords().split(*RECORD_SEPARATORS).map(String::trim).filter(String::isNotEmpty)
    }

    private fun statusOf(result: Result<*>): String = when (result) {
        is Result.Error -> result.error?.status?.toString() ?: result::class.java.simpleName
        else -> result::class.java.simpleName
    }

    /**
     * 21,600 seconds is 6 hours, and 600,000 ms is 10 minutes.
     */
    private const val STORED_TTL_SECONDS = 21_600L
    private const val ATTEMPT_COOLDOWN_MS = 600_000L

    private val RECORD_SEPARATORS = arrayOf(",", " ", "\n", "\r")
}
