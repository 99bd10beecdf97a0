package com.dalsaLix.manager.connection.tunnel

import android.content.Context
import android.content.SharedPreferences

import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber

import org.json.JSONArray
import org.telegram.messenger.ApplicationLoader

/**
 * Public candidate nodes kept in shared preferences, so they survive an app restart.
 */
object TunnelPublicNodeStore {

    private val taggedTimber = TaggedTimber("Tunnel Public Nodes")

    /**
     * Only what keep() returns is written, so the stored list never holds more than eight id
     * groups. The timestamp is written in the same edit, which ageSeconds() reads.
     */
    fun store(nodes: List<TunnelNode>) {
        val kept = keep(nodes)
        val array = JSONArray()
        kept.forEach { node -> array.put(node.toJson()) }
        prefs().edit()
            .putString(KEY_NODES, array.toString())
            .putLong(KEY_STORED_AT, System.currentTimeMillis())
            .apply()
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} stored ${kept.size} public candidates")
        }
    }

    fun load(): List<TunnelNode> {
        // Nothing stored yet gives an empty list, not an error.
        val raw = prefs().getString(KEY_NODES, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            val nodes = ArrayList<TunnelNode>()
            for (index in 0 until array.length()) {
                // A single entry that is not an object, or that tunnelNodeFromJson rejects, is
                // skipped while the rest still load.
                array.optJSONObject(index)?.let(::tunnelNodeFromJson)?.let(nodes::add)
            }
            nodes
        } catch (t: Throwable) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.e(t, "${taggedTimber.tagPrefix} public nodes unreadable, dropping them")
            }
            emptyList()
        }
    }

    /** The remote-config records last stored, kept as raw text. */
    fun storeRemoteConfigRecords(raw: String) {
        prefs().edit().putString(KEY_REMOTE_CONFIG_RECORDS, raw).apply()
    }

    /**
     * Gives an empty string when no records were ever stored.
     */
    fun remoteConfigRecords(): String = prefs().getString(KEY_REMOTE_CONFIG_RECORDS, null).orEmpty()

    /**
     * Drops duplicate fingerprints, groups the rest by id (or by fingerprint when the id is empty)
     * and keeps every node of the first eight groups.
     */
    internal fun keep(nodes: List<TunnelNode>): List<TunnelNode> {
        // The first node with a given fingerprint wins and later duplicates are dropped, keeping
        // input order.
        val seen = HashSet<String>()
        val unique = nodes.filter { seen.add(it.fingerprint()) }
        return unique
            .groupBy { it.id.ifEmpty { it.fingerprint() } }
            .values
            .take(8)
            .flatten()
    }

    /** Time since the candidate list was stored, in seconds, or `-1` when it never was. */
    fun ageSeconds(): Long {
        val storedAt = prefs().getLong(KEY_STORED_AT, 0L)
        if (storedAt <= 0L) {
            return -1L
        }
        // For example, a write 90 500 ms ago gives 90, since integer division truncates.
        return (System.currentTimeMillis() - storedAt) / 1000
    }

    fun clear() {
        // This wipes the whole preference file, including the remote-config records.
        prefs().edit().clear().apply()
    }

    private fun prefs(): SharedPreferences = ApplicationLoader.applicationContext
        .getSharedPreferences("ime_tunnel_public_v1", Context.MODE_PRIVATE)

    private const val KEY_NODES = "nodes"
    private const val KEY_STORED_AT = "storedAt"
    private const val KEY_REMOTE_CONFIG_RECORDS = "remoteConfigRecords"
}
