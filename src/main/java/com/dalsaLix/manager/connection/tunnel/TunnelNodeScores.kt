package com.dalsaLix.manager.connection.tunnel

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import org.json.JSONObject
import org.telegram.messenger.ApplicationLoader

/**
 * Per-node fault memory kept in shared preferences, keyed by node fingerprint, so it survives
 * process death. Successes lower a node's penalty, failures raise it by a growing step, and the
 * resulting score decides the order in which nodes are tried.
 */
object TunnelNodeScores {

    /**
     * A success takes REWARD off the penalty, never below 0, and resets the step. A node at
     * penalty 50 with step 60 drops to penalty 30 with step 20.
     */
    fun recordSuccess(node: TunnelNode, effectiveLatencyMs: Long) =
        update(node) { current ->
            current.copy(
                penalty = (current.penalty - REWARD).coerceAtLeast(0),
                penaltyStep = PENALTY_STEP,
                lastLatencyMs = effectiveLatencyMs,
                lastSuccessAtMs = System.currentTimeMillis(),
                successes = current.successes + 1,
            )
        }

    /**
     * Each failure adds the current step and then widens the step by 10. A fresh node goes to
     * penalty 20 (step 30), then 50 (step 40), then 90.
     */
    fun recordFailure(node: TunnelNode) =
        update(node) { current ->
            current.copy(
                penalty = (current.penalty + current.penaltyStep).coerceAtMost(MAX_PENALTY),
                penaltyStep = (current.penaltyStep + PENALTY_STEP_INCREMENT).coerceAtMost(MAX_PENALTY_STEP),
                failures = current.failures + 1,
            )
        }

    fun scoreOf(node: TunnelNode): Int {
        val state = read(node.fingerprint()) ?: return BASE_SCORE
        // A node that never succeeded has lastSuccessAtMs 0, so its elapsed time is far outside
        // the window and it earns no bonus.
        val recency = if (System.currentTimeMillis() - state.lastSuccessAtMs < RECENCY_WINDOW_MS) {
            RECENT_SUCCESS_BONUS
        } else 0
        // Penalty 50 with a success in the last ten minutes scores 100 + 30 - 50 = 80. The floor
        // leaves every heavily penalized node tied at 0.
        return (BASE_SCORE + recency - state.penalty).coerceAtLeast(0)
    }

    /**
     * Order descends by score and, on an exact tie, by the fastest last measured effective
     * latency. An unmeasured node carries no latency and never outranks a measured one by that
     * fallback alone.
     */
    fun sorted(nodes: List<TunnelNode>): List<TunnelNode> =
        nodes.sortedWith(
            compareByDescending<TunnelNode> { scoreOf(it) }
                .thenBy { read(it.fingerprint())?.lastLatencyMs ?: Long.MAX_VALUE }
        )

    /** Node identities with their current scores, for logs. */
    fun summary(nodes: List<TunnelNode>): String =
        nodes.joinToString { "${it.publicIdentity()}=${scoreOf(it)}" }

    private data class State(
        val penalty: Int = 0,
        val penaltyStep: Int = PENALTY_STEP,
        val lastLatencyMs: Long = Long.MAX_VALUE,
        val lastSuccessAtMs: Long = 0L,
        val successes: Int = 0,
        val failures: Int = 0,
    )

    private fun update(node: TunnelNode, transform: (State) -> State) {
        val fingerprint = node.fingerprint()
        /**
         * Nodes without a fingerprint are never recorded, so they always score BASE_SCORE.
         */
        if (fingerprint.isEmpty()) return
        val next = transform(read(fingerprint) ?: State())
        write(fingerprint, next)
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} ${node.publicIdentity()} | score:${scoreOf(node)}, penalty:${next.penalty}, ok:${next.successes}, fail:${next.failures}")
        }
    }

    private fun read(fingerprint: String): State? {
        val raw = prefs().getString(fingerprint, null) ?: return null
        // Malformed JSON reads as no entry, so the node scores as new and its next update
        // overwrites the entry.
        return runCatching {
            val json = JSONObject(raw)
            State(
                penalty = json.optInt("penalty"),
                penaltyStep = json.optInt("step", PENALTY_STEP),
                lastLatencyMs = json.optLong("latency", Long.MAX_VALUE),
                lastSuccessAtMs = json.optLong("lastSuccess"),
                successes = json.optInt("ok"),
                failures = json.optInt("fail"),
            )
        }.getOrNull()
    }

    private fun write(fingerprint: String, state: State) {
        prefs().edit {
            putString(
                fingerprint,
                JSONObject().apply {
                    put("penalty", state.penalty)
                    put("step", state.penaltyStep)
                    put("latency", state.lastLatencyMs)
                    put("lastSuccess", state.lastSuccessAtMs)
                    put("ok", state.successes)
                    put("fail", state.failures)
                }.toString()
            )
        }
        trimIfNeeded()
    }

    private fun trimIfNeeded() {
        val all = prefs().all
        if (all.size <= MAX_ENTRIES) return
        // Entries that never succeeded or can't be read sort as 0 and are dropped first, possibly
        // including the one just written.
        val oldest = all.keys
            .sortedBy { read(it)?.lastSuccessAtMs ?: 0L }
            .take(all.size - MAX_ENTRIES)
        prefs().edit { oldest.forEach(::remove) }
    }

    /** Scores reference a fingerprint and hold no secrets, so plaintext storage is sufficient. */
    private fun prefs(): SharedPreferences =
        ApplicationLoader.applicationContext.getSharedPreferences("ime_tunnel_scores_v1", Context.MODE_PRIVATE)

    private const val BASE_SCORE = 100
    private const val RECENT_SUCCESS_BONUS = 30
    private const val REWARD = 20
    private const val PENALTY_STEP = 20
    private const val PENALTY_STEP_INCREMENT = 10
    /** Penalty steps grow with each failure, up to this cap. */
    private const val MAX_PENALTY_STEP = 200
    /**
     * At this cap, 50 successes are needed to bring the penalty back to 0.
     */
    private const val MAX_PENALTY = 1000
    private const val RECENCY_WINDOW_MS = 10 * 60 * 1000L
    /** Upper bound on stored entries; the ones with the oldest last success are dropped first. */
    private const val MAX_ENTRIES = 64
    private val taggedTimber = TaggedTimber("Tunnel Scores")
}
