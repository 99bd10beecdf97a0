package com.dalsaLix.manager.connection.tunnel

import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

object TunnelConnectionController {
    private val taggedTimber = TaggedTimber("Tunnel Controller")

    /**
     * Guards bannedUntil and stop.
     */
    private val lock = Any()

    @Volatile
    private var activeCore: TunnelCore? = null
    @Volatile
    private var activeNode: TunnelNode? = null

    // Library versions whose calls are kept on the proxy; the others bypass it.
    private val CALL_VERSIONS_THROUGH_PROXY = setOf(
        "7.0.0",
        "8.0.0",
        "9.0.0",
        "12.0.0",
        "13.0.0",
    )

    // Ban expiry per node and network, oldest entry first.
    private val bannedUntil = LinkedHashMap<String, Long>()
    private const val BAN_DURATION = 5 * 60 * 1000L
    private const val BAN_CAP = 32

    // Finds out in the background whether an endpoint takes TCP connections at
    // all, so that the other candidates behind it can be skipped once it is dead.
    class EndpointCheck(
        private val host: String,
        private val port: Int,
    ) {
        @Volatile
        private var isCancelled = false

        // Released when the verdict is asked for or the check is cancelled; the
        // dial waits for it at most HOLD_AFTER_PROBE_MS.
        private val due = CountDownLatch(1)

        private val takesTcp = FutureTask<Boolean>(
            Callable {
                // Returns after HOLD_AFTER_PROBE_MS even when nothing released the latch, so the
                // dial is never held back longer than that.
                due.await(HOLD_AFTER_PROBE_MS, TimeUnit.MILLISECONDS)

                // A cancelled check skips the dial and reports the endpoint as alive.
                isCancelled || TunnelHealthProbe().acceptsTcp(host, port)
            },
        )

        init {
            // Daemon, so a pending check never keeps the process alive.
            thread(isDaemon = true, name = "Tunnel TCP check") { takesTcp.run() }
        }

        // Returns false also when the verdict cannot be given.
        fun isDead(): Boolean {
            // Lets the dial start right away.
            due.countDown()

            val takes = try {
                takesTcp.get()
            } catch (_: InterruptedException) {
                // Restores the interrupt flag for the caller. The endpoint counts as not dead.
                Thread.currentThread().interrupt()
                return false
            } catch (cause: ExecutionException) {
                taggedTimber.e(
                    cause.cause ?: cause,
                    "TCP check of $host:$port broke down",
                )

                // A broken check is treated as alive, so no candidate is skipped on its account.
                return false
            }

            return !takes
        }

        fun cancel() {
            isCancelled = true
            due.countDown()
        }

        private companion object {
            // Longest the dial is held back before the verdict is asked for.
            const val HOLD_AFTER_PROBE_MS = 1_000L
        }
    }

    fun endpointOf(node: TunnelNode): String = "${node.host}:${node.port}"

    private fun isIpLiteral(host: String): Boolean {
        // A colon marks an IPv6 literal.
        if (host.contains(':')) return true

        return host.all { it.isDigit() || it == '.' }
    }

    // Only for an IP literal host, and only when an untried candidate shares the
    // endpoint.
    fun watchEndpoint(
        node: TunnelNode,
        untried: List<TunnelNode>,
    ): EndpointCheck? {
        if (!isIpLiteral(node.host)) return null

        val endpoint = endpointOf(node)

        // A check only pays off when a later candidate shares this host and port. Otherwise there
        // is nothing to skip, and null leaves the caller's check?.isDead() false.
        return if (untried.any { endpointOf(it) == endpoint }) {
            EndpointCheck(node.host, node.port)
        } else {
            null
        }
    }

    // Records the failure and bans the node on this network.
    fun failNode(
        node: TunnelNode,
        networkSignature: String,
        timedOut: Boolean,
    ) {
        TunnelNodeScores.recordFailure(node)
        banNode(node, networkSignature, banDuration(node, networkSignature, timedOut))
    }

    // A private node that timed out on a known network is banned for a shorter time.
    internal fun banDuration(
        node: TunnelNode,
        networkSignature: String,
        timedOut: Boolean,
    ): Long =
        if (timedOut && node.isPrivate && networkSignature != "none") {
            // One minute instead of BAN_DURATION's 300_000 ms (5 × 60 × 1000).
            60 * 1000L
        } else {
            BAN_DURATION
        }

    fun banNode(
        node: TunnelNode,
        networkSignature: String,
        durationMs: Long,
    ) {
        synchronized(lock) {
            // Re-banning a key updates its expiry but keeps its first insertion position in the
            // LinkedHashMap, so a re-banned node can still be evicted first.
            bannedUntil[banKey(node, networkSignature)] = System.currentTimeMillis() + durationMs

            // Drops the oldest entries past the cap.
            while (bannedUntil.size > BAN_CAP) {
                val oldest = bannedUntil.keys.firstOrNull() ?: break
                bannedUntil.remove(oldest)
            }
        }

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.d(
                "${node.publicIdentity()} parked for ${durationMs / 60_000} min " +
                    "on $networkSignature",
            )
        }
    }

    fun clearBan(
        node: TunnelNode,
        networkSignature: String,
    ) {
        synchronized(lock) {
            bannedUntil.remove(banKey(node, networkSignature))
        }
    }

    // A network change lifts every ban.
    fun onNetworkChanged() = synchronized(lock) {
        bannedUntil.clear()
    }

    private fun banKey(
        node: TunnelNode,
        networkSignature: String,
    ): String = "${node.fingerprint()}|$networkSignature"

    // Servable, unbanned candidates of the best scored nodes, at most MAX_BATCH
    // nodes, each node's candidates kept together.
    fun raceableNodes(
        nodes: List<TunnelNode>,
        networkSignature: String,
    ): List<TunnelNode> {
        val now = System.currentTimeMillis()

        val eligible = nodes
            .filter { TunnelCores.canServe(it) }
            .filterNot { node ->
                synchronized(lock) {
                    // Expired entries are not removed here. They stay until evicted past BAN_CAP,
                    // cleared, or lifted by a network change.
                    bannedUntil[banKey(node, networkSignature)]?.let { now < it } == true
                }
            }

        val byNode = eligible.groupBy { nodeKey(it) }

        // Ranks node keys by score and keeps the first MAX_BATCH distinct ones. flatMap then emits
        // each node's candidates together in their input order. For example, ranked candidates A1,
        // B1, A2 give keys A, B, then A1, A2, B1.
        return TunnelNodeScores.sorted(eligible)
            .map { nodeKey(it) }
            .distinct()
            .take(MAX_BATCH)
            .flatMap { byNode[it].orEmpty() }
    }

    fun verifyActive(index: Int = 0): Boolean {
        val port = TunnelCores.runningTunnelPort()
        if (port <= 0) return false

        return TunnelHealthProbe().probe(port, index).alive
    }

    // Local port of the running tunnel core; not positive when none runs.
    fun runningPort(): Int = TunnelCores.runningTunnelPort()

    fun loopbackAddress(): String = "127.0.0.1"

    // Why calls should bypass the proxy, or null when they can go through it.
    fun callBypassReason(
        libraryVersion: String,
        reflectors: Int,
        engineId: String?,
    ): String? =
        when {
            // The order decides which reason is reported when several apply.
            reflectors <= 0 -> "no_reflector"
            // A null engineId also bypasses, as when no core is active.
            engineId != "xray" -> "engine"
            libraryVersion !in CALL_VERSIONS_THROUGH_PROXY -> "version"
            else -> null
        }

    // The same, for the active core.
    @JvmStatic
    fun callBypassReason(
        libraryVersion: String,
        reflectors: Int,
    ): String? =
        callBypassReason(libraryVersion, reflectors, activeCore?.id)

    fun activeNode(): TunnelNode? = activeNode

    // Starts the node on the given core slot; its local port, or 0.
    fun startOn(
        coreIndex: Int,
        node: TunnelNode,
    ): Int {
        val core = TunnelCores.forNode(node, coreIndex) ?: return 0

        // Does not set activeNode or activeCore.
        return if (core.start(node)) core.localPort else 0
    }

    fun stopInstance(coreIndex: Int) = TunnelCores.coreFor(coreIndex).stop()

    fun stop() = synchronized(lock) {
        // Without an active core, whatever core runs is stopped.
        activeCore?.stop() ?: TunnelCores.stopOthers(keep = null)

        activeNode = null
        activeCore = null
    }

    // Summary of a walk in which nothing answered.
    data class NothingAnswered(
        val networkSignature: String,
        val candidates: Int,
        val nodes: Int,
        val isPrivatePool: Boolean,
        val isBudgetSpent: Boolean,
    )

    data class Outcome(
        val node: TunnelNode,
        val localPort: Int,
        val latencyMs: Long,
        val engineId: String,
    )

    // Time budget of one walk.
    private const val BUDGET_MS = 35_000L

    // Held for the whole walk, so that stopUnlessWalking can't stop a core mid-walk.
    private val walkLock = ReentrantLock()

    // Stops the winner if the walk was called off meanwhile.
    private fun keepUnlessCancelled(
        outcome: Outcome,
        isCancelled: () -> Boolean,
    ): Outcome? {
        if (!isCancelled()) return outcome

        taggedTimber.d("walk called off, stopping ${outcome.node.publicIdentity()}")

        // Also clears the activeNode and activeCore that tryNode set.
        stop()

        return null
    }

    // Result of trying one candidate.
    private class NodeAttempt(
        val outcome: Outcome?,
        // False when the probe failed hard or the node never got to the probe.
        val timedOut: Boolean = false,
    )

    private fun tryNode(
        node: TunnelNode,
        index: Int,
    ): NodeAttempt {
        /**
         * Not a timeout, so the full ban applies.
         */
        val core = TunnelCores.forNode(node) ?: return NodeAttempt(null)

        // Only one core runs at a time.
        TunnelCores.stopOthers(keep = core)

        // The previous active node no longer runs; set again once a probe passes.
        activeNode = null
        activeCore = null

        if (!core.start(node)) return NodeAttempt(null)

        val port = core.localPort

        if (port <= 0) {
            taggedTimber.e("${node.publicIdentity()} started without a local port")

            return NodeAttempt(null)
        }

        val probe = TunnelHealthProbe().probe(port, index)

        if (!probe.alive) {
            taggedTimber.e(
                "${node.publicIdentity()} failed the probe " +
                    "(${probe.failureClass}), core=${core.id}",
            )

            // Stopped so the next candidate starts on a clean slot.
            core.stop()

            // Any failure class other than "hard_fail" counts as a timeout. That allows the
            // shorter ban and the dead-endpoint check.
            return NodeAttempt(null, timedOut = probe.failureClass != "hard_fail")
        }

        /**
         * Written outside lock, and only after the probe passed.
         */
        activeNode = node
        activeCore = core

        taggedTimber.d(
            "${node.publicIdentity()} is live on 127.0.0.1:$port " +
                "via ${core.id}, ${probe.latencyMs}ms",
        )

        return NodeAttempt(
            outcome = Outcome(
                node = node,
                localPort = port,
                latencyMs = probe.latencyMs,
                engineId = core.id,
            ),
        )
    }

    // The running core's port if there is one, else the winner's local port, or 0.
    fun shareOrStart(
        nodes: List<TunnelNode>,
        networkSignature: String,
        accountKey: String,
        hasNetwork: () -> Boolean,
    ): Int = walkLock.withLock {
        val existing = runningPort()

        // A running core is reused without probing, scoring or touching bans.
        if (existing > 0) {
            taggedTimber.d("main slot already up on 127.0.0.1:$existing, shared")

            return existing
        }

        // walkLock is reentrant, so selectAndStart can take it again on this thread.
        return selectAndStart(nodes, networkSignature, accountKey, hasNetwork = hasNetwork)?.localPort ?: 0
    }

    // Races the candidates, then falls back to the last known good node; null
    // when nothing won.
    fun selectAndStart(
        nodes: List<TunnelNode>,
        networkSignature: String,
        accountKey: String,
        // Only a private node may be taken as the fallback.
        privateOnly: Boolean = false,
        isCancelled: () -> Boolean = { false },
        hasNetwork: () -> Boolean = { true },
        onNothingAnswered: (NothingAnswered) -> Unit = {},
    ): Outcome? = walkLock.withLock {
        val t0 = System.currentTimeMillis()
        // For example, t0 = 1_000 gives a deadline of 36_000.
        val deadline = t0 + BUDGET_MS

        val trying = raceableNodes(nodes, networkSignature)

        if (trying.isNotEmpty()) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.d(
                    "trying ${trying.size} candidates | " +
                        TunnelNodeScores.summary(trying),
                )
            }

            // A race winner ends the walk, so the fallback is not tried.
            runThrough(trying, networkSignature, accountKey, deadline, isCancelled, hasNetwork)?.let { return keepUnlessCancelled(it, isCancelled) }
        }

        if (isCancelled()) return null

        if (!hasNetwork()) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.d("off the network the walk began on ($networkSignature), walk stopped")
            }

            return null
        }

        // Measured before the fallback, which is tried even when the budget is spent. Its time is
        // not counted here.
        val budgetSpent = System.currentTimeMillis() >= deadline

        // The last known good node of the account, if usable on this network,
        // allowed and not among the candidates already tried.
        val fallback = TunnelLkgStore.load(accountKey)?.takeIf {
            it.isUsableOn(networkSignature)
        }?.takeUnless {
            privateOnly && !it.node.isPrivate
        }?.takeUnless { saved ->
            trying.any { it.sameConfiguration(saved.node) }
        }

        if (fallback != null) {
            taggedTimber.d(
                "falling back to the last known good node ${fallback.node.publicIdentity()}, " +
                    "age ${fallback.ageSeconds(System.currentTimeMillis())}s",
            )

            // The fallback is probed with index 0, like the first candidate.
            tryNode(fallback.node, index = 0).outcome?.let {
                // Saved as the last known good node before the cancel check, so it is stored even
                // if the walk was called off and the core gets stopped.
                onNodeWorked(it, networkSignature, accountKey)

                return keepUnlessCancelled(it, isCancelled)
            }

            // No verdict on the fallback when the walk was called off or lost its
            // network.
            if (isCancelled() || !hasNetwork()) {
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.d("the last known good node is not judged, the walk lost its network or was called off")
                }

                return null
            }

            // Quarantined only after a real failure on a live, uncancelled walk.
            TunnelLkgStore.quarantine(accountKey, networkSignature)
        }

        if (isCancelled()) return null

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.e("nothing answered on $networkSignature")
        }

        // No report when no candidate was raceable, for example when every node is banned.
        if (trying.isNotEmpty()) {
            onNothingAnswered(
                NothingAnswered(
                    networkSignature = networkSignature,
                    candidates = trying.size,
                    nodes = trying.map { nodeKey(it) }.distinct().size,
                    isPrivatePool = trying.first().isPrivate,
                    isBudgetSpent = budgetSpent,
                ),
            )
        }

        null
    }

    /**
     * Counts nodes, not candidates. One node can have several.
     */
    private const val MAX_BATCH = 6

    // Node id, or the fingerprint when the id is empty.
    private fun nodeKey(node: TunnelNode): String = node.id.ifEmpty { node.fingerprint() }

    private fun runThrough(
        trying: List<TunnelNode>,
        networkSignature: String,
        accountKey: String,
        deadline: Long,
        isCancelled: () -> Boolean,
        hasNetwork: () -> Boolean,
    ): Outcome? {
        // Lives for one walk only.
        val deadEndpoints = HashSet<String>()

        trying.forEachIndexed { index, node ->
            if (isCancelled()) {
                taggedTimber.d("walk called off after $index candidates")

                return null
            }

            // Checked only between candidates. A candidate started just before the deadline can
            // run past it.
            if (System.currentTimeMillis() >= deadline) {
                taggedTimber.e("budget spent after $index candidates on $networkSignature")

                return null
            }

            // Endpoint already found dead.
            if (endpointOf(node) in deadEndpoints) {
                taggedTimber.d("${node.publicIdentity()} skipped: ${endpointOf(node)} takes no TCP connection")

                // A skipped candidate counts as a timed-out failure for scoring and ban length.
                failNode(node, networkSignature, timedOut = true)

                return@forEachIndexed
            }

            val check = watchEndpoint(node, trying.drop(index + 1))

            try {
                val attempt = tryNode(node, index)

                attempt.outcome?.let { outcome ->
                    onNodeWorked(outcome, networkSignature, accountKey)

                    return outcome
                }

                // Called off or off the network: no verdict on the node.
                if (isCancelled() || !hasNetwork()) {
                    // Leaves the node unbanned and unscored, because the failure may come from the
                    // lost network.
                    return null
                }

                failNode(node, networkSignature, timedOut = attempt.timedOut)

                // A timeout on an endpoint that takes no TCP connection: its other
                // transports are dead too.
                if (attempt.timedOut && check?.isDead() == true && hasNetwork()) {
                    taggedTimber.d(
                        "${endpointOf(node)} takes no TCP connection, its other transports are skipped",
                    )

                    // isDead is asked only after a timeout, which also releases the held dial.
                    // hasNetwork is checked again because a lost network also refuses TCP.
                    deadEndpoints += endpointOf(node)
                }
            } finally {
                // Also runs on return. A check that was never asked lets its thread skip the dial.
                check?.cancel()
            }
        }

        return null
    }

    private fun onNodeWorked(
        outcome: Outcome,
        networkSignature: String,
        accountKey: String,
    ) {
        // A success lifts this node's ban on this network at once.
        clearBan(outcome.node, networkSignature)

        TunnelNodeScores.recordSuccess(outcome.node, outcome.latencyMs)

        TunnelLkgStore.save(outcome.node, networkSignature, accountKey)
    }

    fun stopUnlessWalking(): Boolean {
        // Does not wait. Returns false while another thread walks.
        if (!walkLock.tryLock()) return false

        try {
            stop()
        } finally {
            walkLock.unlock()
        }

        return true
    }
}
