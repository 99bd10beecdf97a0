/*
 * Encrypts and decrypts strings with an AES-GCM key held in the Android keystore under one fixed
 * alias, and hashes strings with SHA-256. Both encrypt and decrypt get the key through secretKey,
 * which creates it on first use, so no setup call has to come first. An encrypted value is the
 * Base64 IV and the Base64 ciphertext joined by a colon. Failures are logged when logging is on
 * and returned as null.
 */
package com.dalsaLix.manager.connection.tunnel

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber

import java.security.KeyStore
import java.security.MessageDigest

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Keeps values encrypted at rest with AES-GCM, under a key generated inside the Android keystore.
 * Records that cannot be decrypted are discarded.
 */
object TunnelSecretStorage {

    private val taggedTimber = TaggedTimber("Tunnel Secrets")

    /**
     * Splits at the first colon: the text before it is the IV and the text after it is the
     * ciphertext. A separator of -1 (no colon) or 0 (an empty IV, as in ":abc") returns null
     * before any cipher work.
     */
    fun decrypt(value: String): String? {
        return try {
            val separator = value.indexOf(':')
            val key = secretKey()
            if (separator <= 0 || key == null) {
                return null
            }
            val iv = Base64.decode(value.substring(0, separator), Base64.NO_WRAP)
            val cipherText = Base64.decode(value.substring(separator + 1), Base64.NO_WRAP)
            val plain = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length matches the one encrypt produces by default; a wrong key, IV
            // or altered ciphertext makes doFinal throw, which ends in the catch and yields null.
            plain.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            String(plain.doFinal(cipherText), Charsets.UTF_8)
        } catch (t: Throwable) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.e(t, "${taggedTimber.tagPrefix} decryption failed, dropping the record")
            }
            null
        }
    }

    fun encrypt(value: String): String? {
        return try {
            val key = secretKey() ?: return null
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the cipher generates one; it is read back from cipher.iv and
            // stored in front of the ciphertext, because decrypt cannot work without it.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val cipherText = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
            val cipherBase64 = Base64.encodeToString(cipherText, Base64.NO_WRAP)
            "$iv:$cipherBase64"
        } catch (t: Throwable) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.e(t, "${taggedTimber.tagPrefix} encryption failed")
            }
            null
        }
    }

    /** Base64 SHA-256 of the value, or its hash code when the digest is unavailable. */
    fun digest(value: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val bytes = digest.digest(value.toByteArray(Charsets.UTF_8))
            // SHA-256 gives 32 bytes, which Base64 writes as 44 characters ending in one '=';
            // NO_PADDING trims that to 43.
            Base64.encodeToString(bytes, Base64.NO_WRAP or Base64.NO_PADDING)
        } catch (t: Throwable) {
            value.hashCode().toString()
        }
    }

    private fun secretKey(): SecretKey? {
        return try {
            // The AndroidKeyStore instance must be loaded, with null parameters, before a key
            // lookup; a missing alias or a non-secret entry falls through to generating a new key
            // under the same alias.
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (keyStore.getKey(KEY_ALIAS, null) as? SecretKey) ?: generateKey()
        } catch (t: Throwable) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.e(t, "${taggedTimber.tagPrefix} keystore is not usable")
            }
            null
        }
    }

    private fun generateKey(): SecretKey? {
        return try {
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build(),
            )
            generator.generateKey()
        } catch (t: Throwable) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.e(t, "${taggedTimber.tagPrefix} cannot create a keystore key")
            }
            null
        }
    }

    private const val KEY_ALIAS = "ime_tunnel_lkg"
}
