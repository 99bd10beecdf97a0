package com.dalsaLix.storage.data.network.interceptor.integrity

import com.dalsaLix.storage.domain.model.advertisement.HardwareAttestationStatus

import java.util.concurrent.TimeUnit

/**
 * The attestation cascade: the client's attempt order and retry backoff. Pure data + pure
 * functions, so the schedule can be reviewed and unit-tested without touching the Keystore.
 *
 * - On API 28+ devices, the first step is a StrongBox-backed key with attestation.
 * - Next comes a TEE-backed key with attestation.
 * - Last comes a hardware key without an attestation challenge.
 */
object AttestationCascade {

    /**
     * One step in the cascade. [analyticsName] is the client-side label of the tier
     * attempted.
     */
    data class Step(
        val analyticsName: String,
        val status: HardwareAttestationStatus,
        val isStrongBoxBacked: Boolean,
        val hasAttestationChallenge: Boolean,
    )

    /**
     * Ordered strongest first. Below API 28 the list has two steps, from 28 up it has three. The
     * final step is the only one without an attestation challenge.
     */
    fun steps(sdkInt: Int): List<Step> = buildList {
        /**
         * StrongBox-backed keys can only be requested from API 28 on, so older devices start at
         * the TEE step.
         */
        if (sdkInt >= 28) {
            add(
                Step(
                    analyticsName = "strongbox_ec",
                    status = HardwareAttestationStatus.ATTESTED_STRONGBOX,
                    isStrongBoxBacked = true,
                    hasAttestationChallenge = true,
                ),
            )
        }
        add(
            Step(
                analyticsName = "tee_ec",
                status = HardwareAttestationStatus.ATTESTED_TEE,
                isStrongBoxBacked = false,
                hasAttestationChallenge = true,
            ),
        )
        add(
            Step(
                analyticsName = "tee_no_attest",
                status = HardwareAttestationStatus.HARDWARE_KEY_ONLY,
                isStrongBoxBacked = false,
                hasAttestationChallenge = false,
            ),
        )
    }

    /**
     * Index 0 serves the first failure. backoffMillis clamps the index, so a count of 0 or below
     * also gives 6h and 4 or more gives 30d. For example, 2 failures map to index 1, which is
     * 86_400_000 ms.
     */
    private val BACKOFF_MILLIS = longArrayOf(
        TimeUnit.HOURS.toMillis(6), // 1st retry: 6h
        TimeUnit.DAYS.toMillis(1), // 2nd retry: 24h
        TimeUnit.DAYS.toMillis(7), // 3rd retry: 7d
        TimeUnit.DAYS.toMillis(30), // every retry after: 30d
    ).toList()

    /**
     * Retry delay for given consecutive-failure count (1 = first failure). Past the end of
     * the schedule it stays at the last step. Never shorter than 6h.
     */
    fun backoffMillis(consecutiveFailures: Int): Long =
        BACKOFF_MILLIS[(consecutiveFailures - 1).coerceIn(0, BACKOFF_MILLIS.lastIndex)]
}
