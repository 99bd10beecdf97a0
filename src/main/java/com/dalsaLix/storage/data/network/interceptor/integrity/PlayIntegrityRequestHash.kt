package com.dalsaLix.storage.data.network.interceptor.integrity

import java.security.MessageDigest

/**
 * The request hash bound to the integrity token: the SHA-256 digest of the
 * challenge, encoded as Base64url without padding.
 */
internal object PlayIntegrityRequestHash {
	fun of(challenge: String): String {
		val digest = MessageDigest.getInstance("SHA-256")
			.digest(challenge.toByteArray(Charsets.UTF_8))
		return digest.encodeBase64Url()
	}

	/** Base64url encoding without padding. */
	private fun ByteArray.encodeBase64Url(): String = buildString((size * 4 + 2) / 3) {
		var i = 0
		while (i < size) {
			// Masking avoids sign extension of negative bytes.
			val b0 = this@encodeBase64Url[i].toInt() and 0xFF
			val b1 = if (i + 1 < size) this@encodeBase64Url[i + 1].toInt() and 0xFF else 0
			val b2 = if (i + 2 < size) this@encodeBase64Url[i + 2].toInt() and 0xFF else 0
			val triple = (b0 shl 16) or (b1 shl 8) or b2
			append(BASE64URL_ALPHABET[(triple ushr 18) and 0x3F])
			append(BASE64URL_ALPHABET[(triple ushr 12) and 0x3F])
			// Missing bytes emit no chars and no '=': 32 bytes give 10 full groups of 4 plus 3
			// chars.
			if (i + 1 < size) append(BASE64URL_ALPHABET[(triple ushr 6) and 0x3F])
			if (i + 2 < size) append(BASE64URL_ALPHABET[triple and 0x3F])
			i += 3
		}
	}

	private const val BASE64URL_ALPHABET =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
}
