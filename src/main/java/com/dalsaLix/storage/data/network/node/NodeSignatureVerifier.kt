package com.dalsaLix.storage.data.network.node

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** Checks a node record's Ed25519 signature against one raw 32-byte public key. */
class NodeSignatureVerifier {
    fun verify(signed: ByteArray, signature: ByteArray, publicKey: ByteArray): Boolean = runCatching {
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(ED25519_PREFIX + publicKey))
        Signature.getInstance("Ed25519").run {
            initVerify(key)
            update(signed)
            verify(signature)
        }
    }.getOrDefault(false)

    private companion object {
        // The DER header of an Ed25519 SubjectPublicKeyInfo; the raw key follows it.
        val ED25519_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
    }
}
