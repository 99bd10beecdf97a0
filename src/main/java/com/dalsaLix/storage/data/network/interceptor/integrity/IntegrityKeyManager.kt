/*
 * Creates and manages an EC P-256 signing key in the Android Keystore, records how strongly that
 * key is attested, and signs request challenges with it. checkHardwareAttestationIfNeeded,
 * createKeyIfNeeded and deleteAndRecreateIfNeeded all run generateKey under one shared lock.
 * generateKey tries the steps from AttestationCascade in order until one produces a key, caches
 * that key's certificate chain in IntegrityRuntimeStore.certChain, and stores the resulting status
 * and retry backoff in PreferenceHelper. The key lives under one of two aliases. Once a key
 * exists, later runs try to build an attested key under the spare alias and only switch to it if
 * that succeeds. signAndGetCertChain signs with the active alias and recreates the key once if
 * signing hits a key error.
 */
package com.dalsaLix.storage.data.network.interceptor.integrity

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.joinByComma
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.extentions.randomByteArray
import com.dalsaLix.storage.domain.model.advertisement.HardwareAttestationStatus
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.PrivateKey
import java.security.ProviderException
import java.security.Signature
import java.security.UnrecoverableKeyException
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import timber.log.Timber

class IntegrityKeyManager(
    private val preferenceHelper: PreferenceHelper,
) {

    /**
     * This must be reentrant: signAndGetCertChain holds the lock when recreateKeyAndRetrySign
     * calls deleteAndRecreateIfNeeded, which takes the same lock again.
     */
    private val lock = ReentrantLock()

    /**
     * The AndroidKeyStore has to be loaded before it can be queried, and it is only loaded on
     * first use.
     */
    private val keystore: KeyStore by lazy {
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    }

    val canProveAttestation: Boolean
        get() = preferenceHelper.hardwareAttestationStatus.canProveAttestation

    /**
     * Pairs a cascade step with the exception it threw, so the last failure can still be reported
     * after the loop ends.
     */
    private class StepFailure(private val step: AttestationCascade.Step, val error: Exception)

    /**
     * Sets the in-memory Play Integrity flag and marks attestation UNSUPPORTED. A next-check time
     * of 0 makes isAttestationCheckDue return true for any status that cannot prove attestation.
     * The cached chain is cleared so the next read rebuilds it from the keystore.
     */
    fun degradeUntilNextAppStart() {
        IntegrityRuntimeStore.isPlayIntegrityHeld.set(true)
        preferenceHelper.hardwareAttestationStatus = HardwareAttestationStatus.UNSUPPORTED
        preferenceHelper.setHardwareAttestationCheckTime(now())
        preferenceHelper.hardwareAttestationNextCheckTime = 0L
        preferenceHelper.isPlayIntegrityReady = false
        IntegrityRuntimeStore.certChain.set(null)
    }

    fun checkHardwareAttestationIfNeeded() {
        lock.withLock {
            if (!isAttestationCheckDue()) return
            // The cache is cleared first so a chain from the key being replaced is not served
            // alongside a new key.
            IntegrityRuntimeStore.certChain.set(null)
            try {
                generateKey(randomChallenge())
            } catch (e: Exception) {
                // Cascade errors are only logged here, so a background check cannot fail its
                // caller.
                if (StorageGateway.isLogsEnabled()) Timber.e(e, "[Integrity] checkHardwareAttestationIfNeeded() | cascade failed")
            }
        }
    }

    /**
     * The key is kept if the active alias has a certificate and a status has been recorded.
     * Otherwise a new key is generated, and unlike the background check, failures reach the
     * caller.
     */
    fun createKeyIfNeeded() {
        lock.withLock {
            val signingKeyAssumedValid = keystore.getCertificate(getActiveAlias()) != null &&
                preferenceHelper.hardwareAttestationStatus != HardwareAttestationStatus.NOT_INITIALIZED
            if (signingKeyAssumedValid) return

            IntegrityRuntimeStore.certChain.set(null)
            generateKey(randomChallenge())
        }
    }

    fun deleteAndRecreateIfNeeded() {
        lock.withLock {
            IntegrityRuntimeStore.certChain.set(null)
            // With both aliases deleted, isUpgradeProbe finds no certificate, so the full cascade
            // runs on the active alias.
            KEY_ALIASES.forEach(::deleteKeyEntry)
            generateKey(randomChallenge())
        }
    }

    /**
     * NO_WRAP keeps the Base64 signature on one line so it fits in a header. A recoverable key
     * error causes one recreate-and-retry. Any other error propagates.
     */
    fun signAndGetCertChain(data: String): Pair<String, String> = lock.withLock {
        val signature = try {
            signData(data)
        } catch (e: Exception) {
            if (!isRecoverableSigningKeyError(e)) throw e
            recreateKeyAndRetrySign(data, e)
        }

        Base64.encodeToString(signature, Base64.NO_WRAP) to currentCertChain()
    }

    private fun recreateKeyAndRetrySign(data: String, error: Exception): ByteArray {
        if (StorageGateway.isLogsEnabled()) Timber.e(error, "[Integrity] signAndGetCertChain() | signing key unusable, recreating key and retrying once")
        return try {
            deleteAndRecreateIfNeeded()
            // createKey has already stored the new key's chain, so currentCertChain returns the
            // chain that matches this signature.
            signData(data)
        } catch (retryError: Exception) {
            if (StorageGateway.isLogsEnabled()) Timber.e(retryError, "[Integrity] signAndGetCertChain() | retry after recreate failed")
            throw retryError
        }
    }

    /**
     * A NOT_INITIALIZED status is checked at once, and a status that can prove attestation is not
     * rechecked. Any other status waits for the backoff time; for example, a stored time of 0
     * means the check is due now.
     */
    private fun isAttestationCheckDue(): Boolean {
        val attestationStatus = preferenceHelper.hardwareAttestationStatus
        return when {
            attestationStatus == HardwareAttestationStatus.NOT_INITIALIZED -> true
            attestationStatus.canProveAttestation -> false
            else -> now() >= preferenceHelper.hardwareAttestationNextCheckTime
        }
    }

    private fun generateKey(challenge: ByteArray) {
        // This is an upgrade probe when a status is recorded and the active alias already holds a
        // key, so the working key is left alone while the spare alias is tried.
        val isUpgradeProbe = isUpgradeProbe()
        // An upgrade probe works on the spare alias and only tries attested steps
        val alias = if (isUpgradeProbe) getSpareAlias() else getActiveAlias()

        val steps = AttestationCascade.steps(Build.VERSION.SDK_INT)
            .filter { !isUpgradeProbe || it.hasAttestationChallenge }
        var lastFailure: StepFailure? = null
        for (step in steps) {
            try {
                // Clears anything a previous failed step left under this alias before it is
                // reused.
                deleteKeyEntry(alias)
                createKey(alias, step, challenge)
                // The alias is promoted before the bookkeeping, so later signing uses the new key.
                if (isUpgradeProbe) promote(alias)
                onCascadeSucceeded(step, lastFailure)
                return
            } catch (e: Exception) {
                // Only the exception types in isRecoverableCascadeError move on to the next step.
                // Anything else aborts the cascade and propagates.
                if (!isRecoverableCascadeError(e)) throw e
                if (StorageGateway.isLogsEnabled()) Timber.e(e, "[Integrity] generateKey() | step failed: ${step.analyticsName}")
                lastFailure = StepFailure(step, e)
            }
        }
        // When every step fails, a failed probe keeps the old active key and throws nothing. The
        // regular path records UNSUPPORTED and throws the last error, or a ProviderException if
        // there were no steps.
        deleteKeyEntry(alias)
        if (isUpgradeProbe) {
            onUpgradeFailed(lastFailure)
        } else {
            onCascadeFailed(lastFailure)
            throw lastFailure?.error ?: ProviderException("Attestation cascade produced no key")
        }
    }

    private fun onCascadeSucceeded(step: AttestationCascade.Step, failure: StepFailure?) {
        // A step that produced a key but cannot prove attestation is treated as degraded, so it
        // still counts toward the failure backoff.
        if (!step.status.canProveAttestation) return onCascadeDegraded(step.status, step.analyticsName, failure)

        preferenceHelper.hardwareAttestationStatus = step.status
        preferenceHelper.setHardwareAttestationCheckTime(now())
        preferenceHelper.hardwareAttestationFailureCount = 0
        preferenceHelper.hardwareAttestationNextCheckTime = 0L
        if (StorageGateway.isLogsEnabled()) Timber.d("[Integrity] generateKey() | attested via ${step.analyticsName}")
    }

    private fun onCascadeFailed(failure: StepFailure?) {
        onCascadeDegraded(HardwareAttestationStatus.UNSUPPORTED, "none", failure)
    }

    /**
     * A failed upgrade keeps the current status. Its analytics name comes from the first step that
     * yields that status.
     */
    private fun onUpgradeFailed(failure: StepFailure?) {
        val currentStatus = preferenceHelper.hardwareAttestationStatus
        onCascadeDegraded(currentStatus, outcomeNameFor(currentStatus), failure)
    }

    private fun onCascadeDegraded(status: HardwareAttestationStatus, outcomeName: String, failure: StepFailure?) {
        preferenceHelper.hardwareAttestationStatus = status
        preferenceHelper.setHardwareAttestationCheckTime(now())
        // The check time is always updated. The counter, the backoff and the event only advance
        // once the previous backoff window has passed, so repeat failures inside the window are
        // not counted twice. For example, a count of 2 becomes 3 and the next check becomes now
        // plus backoffMillis(3).
        if (now() < preferenceHelper.hardwareAttestationNextCheckTime) return

        val failureCount = preferenceHelper.hardwareAttestationFailureCount + 1
        preferenceHelper.hardwareAttestationFailureCount = failureCount
        preferenceHelper.hardwareAttestationNextCheckTime = now() + AttestationCascade.backoffMillis(failureCount)
        trackDegradation(outcomeName, failure, failureCount)
    }

    private fun outcomeNameFor(status: HardwareAttestationStatus): String = AttestationCascade.steps(Build.VERSION.SDK_INT)
        .firstOrNull { it.status == status }
        ?.analyticsName
        ?: "none"

    private fun trackDegradation(outcomeName: String, failure: StepFailure?, failureCount: Int) {
        val run = failure?.error
        // The wrapped cause is reported when present, otherwise the exception itself.
        val cause = run?.cause ?: run

        AnalyticsManager.trackEvent(
            if (isSettled(cause, failureCount)) {
                AnalyticsEvent.IntegrityHardwareAttestationInvalid(
                    AttestationErrorCode.normalize(run?.message),
                    AttestationErrorCode.normalize(cause?.message),
                    run?.javaClass?.simpleName.orEmpty(),
                    AttestationErrorCode.parseKeymasterCode(cause?.message),
                    "$outcomeName#$failureCount",
                )
            } else {
                AnalyticsEvent.IntegrityHardwareAttestationTempInvalid(
                    AttestationErrorCode.normalize(run?.message),
                    AttestationErrorCode.normalize(cause?.message),
                    run?.javaClass?.simpleName.orEmpty(),
                    AttestationErrorCode.parseKeymasterCode(cause?.message),
                    "$outcomeName#$failureCount",
                )
            }
        )
    }

    /**
     * A failure is settled from the third counted failure on, or at once when the message marks
     * hardware attestation as unsupported. Settled failures send the Invalid event and earlier
     * ones send TempInvalid.
     */
    private fun isSettled(cause: Throwable?, failureCount: Int): Boolean {
        return failureCount >= 3 || isHardwareAttestationNotSupported(cause)
    }

    /**
     * These exception types let the cascade continue with its next step.
     */
    private fun isRecoverableCascadeError(e: Exception): Boolean = when (e) {
        is ProviderException -> true
        is KeyStoreException -> true
        is NullPointerException -> true
        is InvalidAlgorithmParameterException -> true
        else -> false
    }

    private fun createKey(alias: String, step: AttestationCascade.Step, challenge: ByteArray) {
        val parameterSpec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
            .setAlgorithmParameterSpec(ECGenParameterSpec("P-256"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .apply {
                if (step.hasAttestationChallenge) {
                    setAttestationChallenge(challenge)
                }
                // setIsStrongBoxBacked exists only from API 28 (P), so StrongBox steps on older
                // devices build without it.
                if (step.isStrongBoxBacked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setIsStrongBoxBacked(true)
                }
            }
            .build()

        if (StorageGateway.isLogsEnabled()) Timber.d("[Integrity] generateKey() | step: ${step.analyticsName}")
        getKeyPairGenerator().apply {
            initialize(parameterSpec)
            generateKeyPair()
        }

        val certChain = buildChain(alias)
        // buildChain returns "" for chains shorter than two certificates. An attested step with no
        // chain throws a ProviderException, which is recoverable, so the cascade moves to the next
        // step.
        if (step.hasAttestationChallenge && certChain.isEmpty()) {
            throw ProviderException("Attestation requested but no certificate chain was issued")
        }
        IntegrityRuntimeStore.certChain.set(certChain)
    }

    private fun getActiveAlias(): String {
        // A stored alias is used only if it is one of the two known aliases. Otherwise the default
        // alias is used.
        return preferenceHelper.hardwareAttestationKeyAlias?.takeIf { it in KEY_ALIASES } ?: KEY_ALIAS
    }

    private fun getSpareAlias(): String {
        return if (getActiveAlias() == KEY_ALIAS) KEY_ALIAS_ALT else KEY_ALIAS
    }

    private fun isUpgradeProbe(): Boolean {
        return preferenceHelper.hardwareAttestationStatus != HardwareAttestationStatus.NOT_INITIALIZED &&
            keystore.getCertificate(getActiveAlias()) != null
    }

    /**
     * The stored alias is switched before the old entry is deleted. The delete is skipped when the
     * aliases match, which keeps the new key.
     */
    private fun promote(alias: String) {
        val previousAlias = getActiveAlias()
        preferenceHelper.hardwareAttestationKeyAlias = alias
        if (previousAlias != alias) deleteKeyEntry(previousAlias)
    }

    private fun signData(data: String): ByteArray {
        val alias = getActiveAlias()
        // A missing or non-private key raises UnrecoverableKeyException, which
        // isRecoverableSigningKeyError accepts, so signing triggers a recreate.
        val key = keystore.getKey(alias, null) as? PrivateKey
            ?: throw UnrecoverableKeyException("Signing key is missing")
        return Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(data.toByteArray())
            sign()
        }
    }

    private fun isRecoverableSigningKeyError(e: Throwable): Boolean = when (e) {
        is InvalidKeyException -> true
        is KeyStoreException -> true
        is ProviderException -> true
        is UnrecoverableKeyException -> true
        else -> false
    }

    /**
     * An empty chain is cached too, so later calls return "" without asking the keystore until the
     * cache is cleared.
     */
    private fun currentCertChain(): String {
        return IntegrityRuntimeStore.certChain.get()
            ?: buildChain().also(IntegrityRuntimeStore.certChain::set)
    }

    private fun buildChain(alias: String = getActiveAlias()): String {
        val chain = keystore.getCertificateChain(alias)
        // Chains with fewer than two certificates yield "", which makes withIntegrityHeaders drop
        // the chain header.
        if (chain == null || chain.size < 2) return ""

        return joinByComma(
            chain.map { Base64.encodeToString(it.encoded, Base64.NO_WRAP) },
        )
    }

    private fun randomChallenge(): ByteArray = randomByteArray()

    private fun deleteKeyEntry(alias: String) {
        // Deletion is skipped for aliases that do not exist.
        if (keystore.containsAlias(alias)) keystore.deleteEntry(alias)
    }

    private fun getKeyPairGenerator(): KeyPairGenerator {
        return KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
    }

    /**
     * The numeric code is matched as a substring, and the text markers are matched
     * case-insensitively anywhere in the cause message.
     */
    private fun isHardwareAttestationNotSupported(cause: Throwable?): Boolean {
        val msg = cause?.message.orEmpty()
        return "-10003" in msg ||
            msg.contains("DEVICE_REQUIRES_UPGRADE", ignoreCase = true) ||
            msg.contains("UNIMPLEMENTED", ignoreCase = true) ||
            msg.contains("Not implemented", ignoreCase = true)
    }

    /**
     * These are the two aliases that swap between active and spare.
     */
    companion object {
        private const val KEY_ALIAS = "ads_key"
        private const val KEY_ALIAS_ALT = "ads_key_alt"
        private val KEY_ALIASES = listOf(KEY_ALIAS, KEY_ALIAS_ALT)
    }
}
