/*
 * Adds integrity proof headers to an OkHttp request builder, either a Play Integrity token or a
 * keystore signature with its certificate chain. withIntegrityProof tries Play Integrity when
 * usesPlayIntegrity allows it and falls back to signing the challenge when no token comes back.
 * Each header helper removes the other method's headers, so a request carries only one kind of
 * proof.
 */
package com.dalsaLix.storage.data.network.interceptor.integrity

import okhttp3.Request

internal fun Request.Builder.withIntegrityHeaders(
    challenge: String,
    signature: String,
    certChain: String
): Request.Builder = header("X-Android-Integrity-Challenge", challenge)
    .header("X-Android-Integrity-Signature", signature)
    .removeHeader("X-Android-Integrity-Method")
    .removeHeader("X-Android-Integrity-Token")
    .apply {
        // An empty chain removes the header rather than sending an empty value.
        if (certChain.isEmpty()) {
            removeHeader("X-Android-Integrity-Cert-Chain")
        } else {
            header("X-Android-Integrity-Cert-Chain", certChain)
        }
    }

internal fun Request.Builder.withPlayIntegrityHeaders(
    challenge: String,
    token: String
): Request.Builder = header("X-Android-Integrity-Method", "play-integrity")
    .header("X-Android-Integrity-Challenge", challenge)
    .header("X-Android-Integrity-Token", token)
    .removeHeader("X-Android-Integrity-Signature")
    .removeHeader("X-Android-Integrity-Cert-Chain")

/**
 * Play Integrity must be ready. It is then used when forced or when the hardware key cannot prove
 * attestation.
 */
internal fun usesPlayIntegrity(
    keyManager: IntegrityKeyManager,
    playIntegrityManager: PlayIntegrityManager
): Boolean = playIntegrityManager.isReady &&
    (playIntegrityManager.isForced || !keyManager.canProveAttestation)

internal fun Request.Builder.withIntegrityProof(
    challenge: String,
    keyManager: IntegrityKeyManager,
    playIntegrityManager: PlayIntegrityManager
): Request.Builder {
    if (usesPlayIntegrity(keyManager, playIntegrityManager)) {
        // A null token falls through to the keystore path below.
        playIntegrityManager.requestToken(challenge)?.let { token ->
            return withPlayIntegrityHeaders(challenge, token)
        }
    }

    // Makes sure a key exists before signing. Errors from either call reach the caller.
    keyManager.createKeyIfNeeded()
    val (signature, certChain) = keyManager.signAndGetCertChain(challenge)
    return withIntegrityHeaders(challenge, signature, certChain)
}
