package com.dalsaLix.storage.data.network.interceptor.integrity

import com.dalsaLix.storage.domain.gateway.PlayIntegrityGateway
import com.dalsaLix.storage.domain.model.advertisement.HardwareAttestationStatus
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Facade over Play Integrity for the request protection layer:
 *
 *  - [isReady] — whether a token may be requested;
 *  - [prepareIfNeeded] — warm-up of the provider;
 *  - [requestToken] — turns the challenge into a request hash and asks for a token;
 *  - [applyPendingWarmUp] — applies a warm-up verdict, subordinate to the kill
 *    switch;
 *  - [disable] — kill switch.
 *
 * [lock] serializes warm-ups; [stateLock] guards the readiness flag together
 * with [pendingVerdict].
 */
class PlayIntegrityManager(
	private val preferenceHelper: PreferenceHelper,
	private val gateway: PlayIntegrityGateway,
) {
	/**
	 * prepare() runs under lock only, so disable() and applyPendingWarmUp() are not blocked by a
	 * slow warm-up.
	 */
	private val lock = ReentrantLock()
	private val stateLock = Any()
	/**
	 * Makes onProcessStart() run its reset once per instance, whether from init or from a later
	 * call.
	 */
	private val isProcessStarted = AtomicBoolean(false)

	/** Warm-up already done in this process (don't repeat it). */
	private var isWarmUpDone = false

	/** Warm-up verdict waiting to be applied (see [applyPendingWarmUp]). */
	@Volatile private var pendingVerdict: Boolean? = null

	/**
	 * Small synchronous check. It does NOT talk to the network — it only
	 * reports the stored readiness flag of a supported provider.
	 */
	val isReady: Boolean
		get() = gateway.isSupported() && preferenceHelper.isPlayIntegrityReady

	/** DEBUG: warm-up and readiness flag regardless of the attestation status. */
	val isForced: Boolean
		get() = preferenceHelper.isForcePlayIntegrityDebug

	init {
		onProcessStart()
	}

	fun onProcessStart() {
		if (!isProcessStarted.compareAndSet(false, true)) return

		// New process: the stored readiness flag survives process death, so
		// reset it unless forced.
		if (!isForced) synchronized(stateLock) { preferenceHelper.isPlayIntegrityReady = false }
	}

	/**
	 * Warm-up of the provider. Skipped when already done or while Play
	 * Integrity is held, unless [force] is set. With [force] the verdict is
	 * written to the readiness flag directly; otherwise it is kept in
	 * [pendingVerdict] for [applyPendingWarmUp].
	 */
	fun prepareIfNeeded(force: Boolean = false) {
		lock.withLock {
			if (!force && (isWarmUpDone || IntegrityRuntimeStore.isPlayIntegrityHeld.get())) return
			if (!gateway.isSupported()) {
				// An unsupported provider counts as warmed up, with a negative verdict pending.
				isWarmUpDone = true
				pendingVerdict = false
				return
			}
			val status = preferenceHelper.hardwareAttestationStatus
			// Returns without marking done, so a later call retries once the status is known.
			if (!isForced && status == HardwareAttestationStatus.NOT_INITIALIZED) return
			isWarmUpDone = true
			// Marked done before this check: a status that is not webhook-only is not retried in
			// this process.
			if (!isForced && !status.isWebhookOnly) return
			val verdict = gateway.prepare()
			if (force) {
				// Clears the pending verdict under stateLock, so a later applyPendingWarmUp()
				// cannot overwrite the forced verdict.
				synchronized(stateLock) {
					pendingVerdict = null
					preferenceHelper.isPlayIntegrityReady = verdict
				}
			} else {
				pendingVerdict = verdict
			}
			if (verdict) {
				if (StorageGateway.isLogsEnabled) {
					Timber.d("[PlayIntegrity] prepareIfNeeded() | provider ready")
				}
			} else if (StorageGateway.isLogsEnabled) {
				Timber.e(t = null, message = "[PlayIntegrity] prepareIfNeeded() | provider unavailable")
			}
		}
	}

	/**
	 * Emergency off switch: holds Play Integrity, drops any pending verdict
	 * and pulls the readiness flag down.
	 */
	fun disable(reason: String) {
		val wasReady = synchronized(stateLock) {
			// Hold first, so a pending verdict can no longer bring the flag back.
			IntegrityRuntimeStore.isPlayIntegrityHeld.set(true)
			pendingVerdict = null
			// The flag is read and written under the same lock: only one caller
			// sees it going from ready to not ready.
			val ready = preferenceHelper.isPlayIntegrityReady
			preferenceHelper.isPlayIntegrityReady = false
			ready
		}
		if (wasReady) {
			if (StorageGateway.isLogsEnabled) {
				Timber.e(t = null, message = "[PlayIntegrity] disabled: $reason")
			}
			// Called outside stateLock, and only by the caller that saw ready go to not ready.
			gateway.onDisabled(reason)
		}
	}

	/**
	 * Applies the pending warm-up verdict to the readiness flag, subordinate to
	 * the kill switch.
	 */
	fun applyPendingWarmUp() {
		synchronized(stateLock) {
			val verdict = pendingVerdict ?: return
			// Only a positive verdict is dropped; a negative one still pulls the flag down.
			val stale = verdict && IntegrityRuntimeStore.isPlayIntegrityHeld.get()
			// [stale]: the kill switch came after the verdict — a positive
			// verdict must not bring the flag back.
			pendingVerdict = null
			if (!stale) preferenceHelper.isPlayIntegrityReady = verdict
		}
	}

	/**
	 * Requests a token bound to the hash of [challenge]. Returns null when not
	 * ready; a failed request leaves a negative pending verdict.
	 */
	fun requestToken(challenge: String): String? {
		if (!isReady) return null
		val hash = PlayIntegrityRequestHash.of(challenge)
		// The flag stays set until applyPendingWarmUp() applies this negative verdict.
		return gateway.requestToken(hash).also { if (it == null) pendingVerdict = false }
	}
}
