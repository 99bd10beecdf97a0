/*
 * Keeps one last-known-good tunnel node per account in private shared preferences, as a JSON
 * object encrypted through TunnelSecretStorage. save writes a fresh record. quarantine rewrites
 * the existing record with the failing network attached, and clearQuarantine goes back through
 * save. load decrypts and parses the stored string, and Record.isUsableOn decides whether the
 * record applies on the current network.
 */
package com.dalsaLix.manager.connection.tunnel

import android.content.Context
import android.content.SharedPreferences
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import org.json.JSONObject
import org.telegram.messenger.ApplicationLoader

/**
 * One remembered-good server per account, encrypted at rest.
 */
object TunnelLkgStore {

    private val taggedTimber = TaggedTimber("Tunnel LKG")

    /** Remember what worked. Nothing is stored if the keystore is unavailable. */
    fun save(node: TunnelNode, networkSignature: String, accountKey: String) {
        // The record is the node's own JSON plus three extra keys, so tunnelNodeFromJson can still
        // read the node fields from it in load.
        val json = node.toJson().apply {
            put("network", networkSignature)
            put("savedAt", System.currentTimeMillis())
            put("quarantined", false)
        }

        val encrypted = encrypt(json.toString())
        // A null result from encryption returns before touching preferences, so an earlier record
        // for this account stays as it was.
        if (encrypted == null) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} keystore unavailable, nothing stored")
            }
            return
        }

        prefs().edit().putString(entryKey(accountKey), encrypted).apply()
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} remembered ${node.publicIdentity()} on $networkSignature")
        }
    }

    /**
     * Record that this node stopped working on the given network, keeping it
     * out of the fast path there while leaving the verdict reversible.
     */
    fun quarantine(accountKey: String, networkSignature: String) {
        // Without a readable record there is nothing to mark. The stored network and savedAt are
        // copied over, so quarantining does not reset the record's age.
        val record = load(accountKey) ?: return
        val json = record.node.toJson().apply {
            put("network", record.networkSignature)
            put("savedAt", record.savedAtMs)
            put("quarantined", true)
            put("quarantineNetwork", networkSignature)
        }
        encrypt(json.toString())?.let { encrypted ->
            prefs().edit().putString(entryKey(accountKey), encrypted).apply()
        }
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} record quarantined on $networkSignature")
        }
    }

    fun load(accountKey: String): Record? {
        // A missing entry, failed decryption, invalid node or parse exception each yields null, so
        // callers see unreadable data the same as no data.
        val stored = prefs().getString(entryKey(accountKey), null) ?: return null
        val plain = decrypt(stored) ?: return null
        return try {
            val json = JSONObject(plain)
            Record(
                node = tunnelNodeFromJson(json) ?: return null,
                networkSignature = json.optString("network"),
                savedAtMs = json.optLong("savedAt"),
                quarantined = json.optBoolean("quarantined"),
                quarantineNetworkSignature = json.optString("quarantineNetwork")
            )
        } catch (t: Throwable) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.e(t, "${taggedTimber.tagPrefix} stored record is unreadable")
            }
            null
        }
    }

    /**
     * Allow the record back into the fast path.
     */
    fun clearQuarantine(accountKey: String) {
        // Rewriting through save sets savedAt to the current time and drops quarantineNetwork,
        // since save writes only network, savedAt and quarantined.
        val record = load(accountKey) ?: return
        if (record.quarantined) {
            save(record.node, record.networkSignature, accountKey)
        }
    }

    private fun entryKey(accountKey: String): String =
        "lkg." + TunnelSecretStorage.digest(accountKey)

    private fun prefs(): SharedPreferences = ApplicationLoader.applicationContext
        .getSharedPreferences("ime_tunnel_lkg_v1", Context.MODE_PRIVATE)

    private fun encrypt(plain: String): String? = TunnelSecretStorage.encrypt(plain)

    private fun decrypt(stored: String): String? = TunnelSecretStorage.decrypt(stored)

    data class Record(
        val node: TunnelNode,
        val networkSignature: String,
        val savedAtMs: Long,
        val quarantined: Boolean,
        val quarantineNetworkSignature: String
    ) {
        // Integer division floors the result: saved at 2000 and asked at 5500 gives 3. A now
        // earlier than savedAtMs gives 0 rather than a negative age.
        fun ageSeconds(now: Long): Long = ((now - savedAtMs) / 1000L).coerceAtLeast(0)

        /**
         * A quarantined record is usable only away from the network that
         * failed. An unknown current network sheds the record too.
         */
        fun isUsableOn(networkSignature: String): Boolean {
            // An invalid node is never usable. For example, a record quarantined on "A" is usable
            // on "B" but not on "A" or "". An empty quarantineNetworkSignature makes a quarantined
            // record unusable on every network.
            if (!node.isValid) return false
            if (!quarantined) return true
            return quarantineNetworkSignature.isNotEmpty() &&
                networkSignature.isNotEmpty() &&
                networkSignature != quarantineNetworkSignature
        }
    }
}
