/*
 * Grants move through here per account key: store filters and encodes grants as a JSON array,
 * encrypts the text through TunnelSecretStorage and writes it to shared preferences, or keeps the
 * grants in processGrants when encryption yields null. load always checks processGrants before
 * reading, decrypting and parsing the stored entry. loadUsable and describe both build on load and
 * apply Grant.isUsableAt. clear drops both the in-memory and the stored copy, so the next load
 * returns an empty list.
 */
package com.dalsaLix.manager.connection.tunnel

import android.content.Context
import androidx.core.content.edit
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import org.json.JSONArray
import org.json.JSONObject
import org.telegram.messenger.ApplicationLoader

/**
 * Keeps the latest per-account private node grants on-device, encrypted, in shared preferences.
 */
object TunnelPrivateNodeStore {

    /** Grants that could not be encrypted, by account key: held for this process only. */
    private val processGrants = java.util.concurrent.ConcurrentHashMap<String, List<TunnelPrivateNodeStore.Grant>>()

    fun store(accountKey: String, grants: List<TunnelPrivateNodeStore.Grant>) {
        // Grants without nodes are dropped, then only the first 8 in input order are kept; for
        // example, 10 grants with nodes keep indices 0 to 7.
        val usable = grants
            .filter { it.nodes.isNotEmpty() }
            .take(8)
        // Storing an empty list is treated as a reset, so a stale earlier grant set cannot
        // survive.
        if (usable.isEmpty()) {
            clear(accountKey)
            return
        }
        val json = JSONArray().apply {
            usable.forEach { grant ->
                put(JSONObject().apply {
                    put("grantId", grant.grantId)
                    put("expiresAt", grant.expiresAtSeconds)
                    put("nodes", JSONArray().apply { grant.nodes.forEach { put(it.toJson()) } })
                })
            }
        }
        val encrypted = TunnelSecretStorage.encrypt(json.toString())
        if (encrypted == null) {
            // Grants are never written in plaintext when encryption is unavailable.
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} keystore unavailable, grants are kept for this process only")
            }
            processGrants[accountKey] = usable
            return
        }
        // load reads processGrants first, so an in-memory entry left here would hide the encrypted
        // grants just written.
        processGrants.remove(accountKey)
        prefs().edit { putString(entryKey(accountKey), encrypted) }
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} stored ${usable.size} grants, ${expiryOf(usable)}")
        }
    }

    fun load(accountKey: String): List<TunnelPrivateNodeStore.Grant> {
        // A process-only copy takes precedence over anything stored for the same account.
        processGrants[accountKey]?.let { return it }
        val encrypted = prefs().getString(entryKey(accountKey), null) ?: return emptyList()
        // A missing or undecryptable entry gives an empty list and leaves the stored value
        // untouched.
        val plaintext = TunnelSecretStorage.decrypt(encrypted) ?: return emptyList()
        // Array elements that are not objects, or grants that parse to no nodes, are skipped
        // instead of failing the whole load.
        return runCatching {
            val json = JSONArray(plaintext)
            (0 until json.length()).mapNotNull { index ->
                json.optJSONObject(index)?.let(::grantFromJson)
            }
        }.getOrElse {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.e(it, "${taggedTimber.tagPrefix} stored grants are unreadable, dropping them")
            }
            emptyList()
        }
    }

    /** Grants usable to probe right now, flattened to nodes, deduplicated by fingerprint. */
    fun loadUsable(accountKey: String, nowSeconds: Long): List<TunnelNode> =
        load(accountKey)
            .filter { it.isUsableAt(nowSeconds) }
            .flatMap { it.nodes }
            .distinctBy(TunnelNode::fingerprint)

    fun clear(accountKey: String) {
        processGrants.remove(accountKey)
        prefs().edit { remove(entryKey(accountKey)) }
    }

    fun describe(accountKey: String, nowSeconds: Long): String {
        val all = load(accountKey)
        if (all.isEmpty()) return "none"
        val usable = all.count { it.isUsableAt(nowSeconds) }
        return "$usable of ${all.size} usable, ${expiryOf(all)}"
    }

    /**
     * Worked example of isUsableAt: with expiresAtSeconds 1000 and nowSeconds 940, 1000 - 60 = 940
     * is not greater than 940, so the grant is unusable, while at nowSeconds 939 it is still
     * usable.
     */
    data class Grant(
        val grantId: String,
        val expiresAtSeconds: Long,
        val nodes: List<TunnelNode>,
    ) {
        /**
         * A grant with nodes is usable if it names no expiry or expires more than 60 seconds
         * after [nowSeconds].
         */
        fun isUsableAt(nowSeconds: Long): Boolean =
            nodes.isNotEmpty() && (expiresAtSeconds <= 0 || expiresAtSeconds - 60 > nowSeconds)
    }

    private fun grantFromJson(json: JSONObject): TunnelPrivateNodeStore.Grant? {
        val array = json.optJSONArray("nodes") ?: return null
        // Nodes that tunnelNodeFromJson cannot build are skipped, and a grant left with none
        // returns null.
        val nodes = (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.let(::tunnelNodeFromJson)
        }
        return Grant(
            grantId = json.optString("grantId"),
            expiresAtSeconds = json.optLong("expiresAt"),
            nodes = nodes,
        ).takeIf { it.nodes.isNotEmpty() }
    }

    /**
     * Seconds left until the soonest named expiry among [grants]; an expiry of 0 means no expiry
     * was named.
     */
    private fun expiryOf(grants: List<TunnelPrivateNodeStore.Grant>): String {
        // For expiries 0, 1200 and 900 at a current time of 800 seconds, the 0 is ignored and the
        // result is soonest expiry in 100s; an expiry already passed gives a negative count.
        val soonest = grants.map { it.expiresAtSeconds }.filter { it > 0 }.minOrNull()
            ?: return "no expiry named"
        val secondsLeft = soonest - System.currentTimeMillis() / 1000
        return "soonest expiry in ${secondsLeft}s"
    }

    /**
     * The raw account key never appears in the preference name, only its digest.
     */
    private fun entryKey(accountKey: String) =
        "grants.${TunnelSecretStorage.digest(accountKey)}"

    private fun prefs() =
        ApplicationLoader.applicationContext.getSharedPreferences("ime_tunnel_private_v1", Context.MODE_PRIVATE)

    private val taggedTimber = TaggedTimber("Tunnel Private Nodes")
}
