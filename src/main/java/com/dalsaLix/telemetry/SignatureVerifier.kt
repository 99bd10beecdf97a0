/*
 * Decides whether the installed package's signing certificate matches a stored value. isAuthentic
 * reads the signers from the package manager, hashes the first certificate with SHA-256, masks
 * that hash with a second SHA-256 digest and compares the uppercase hex result with a constant.
 * Any failure while reading or parsing the certificate makes it return false.
 */
package com.dalsaLix.telemetry

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Verifies that the APK is signed with the expected certificate.
 */
internal object SignatureVerifier {

    /**
     * Uppercase hex of the masked certificate hash, 64 characters for 32 bytes.
     */
    private const val EXPECTED_SIGNATURE_HASH = "CDAB302C074B19EA30E9DE6F36175ADE803D8E8B3BF65B4B68DE6B2C0BEA9E74"

    @OptIn(ExperimentalStdlibApi::class)
    @JvmStatic
    fun isAuthentic(context: Context): Boolean {
        // SHA-256 of the first signing certificate, or null if it can't be read
        val signatureHash: ByteArray? = try {
            val packageManager = context.packageManager
            val packageName = context.packageName
            // API 28 and later use signing info; older versions fall back to the deprecated
            // signatures array.
            val signers: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = packageManager
                    .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo
                if (signingInfo != null) {
                    // With several signers the current content signers are used; with one, its
                    // certificate history is used.
                    if (signingInfo.hasMultipleSigners()) {
                        signingInfo.apkContentsSigners
                    } else {
                        signingInfo.signingCertificateHistory
                    }
                } else {
                    null
                }
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            }
            // Only the first entry is checked. It is parsed as X.509 and its encoded form is
            // hashed.
            signers?.firstOrNull()?.toByteArray()?.let { certificateBytes ->
                val certificate = CertificateFactory.getInstance("X509")
                    .generateCertificate(ByteArrayInputStream(certificateBytes)) as X509Certificate
                MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
            }
        } catch (e: Throwable) {
            null
        }
        if (signatureHash == null) {
            return false
        }

        // The certificate hash is XORed with the SHA-256 of a fixed key before comparison
        val digest = MessageDigest.getInstance("SHA-256").digest("1310101".toByteArray(Charsets.UTF_8))
        // Both digests are 32 bytes, so index % digest.size equals index and each byte is XORed
        // with the matching key-digest byte.
        val hex = ByteArray(signatureHash.size) { index ->
            (signatureHash[index].toInt() xor digest[index % digest.size].toInt()).toByte()
        }.toHexString(HexFormat.UpperCase)
        return hex == EXPECTED_SIGNATURE_HASH
    }

}
