package com.dalsaLix.manager.connection.tunnel

import java.io.InputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * MTProto obfuscated transport: a random 64-byte init ([header]) whose bytes 8..56 key
 * AES-256-CTR for the outbound stream, and reversed, for the inbound stream. Both
 * ciphers run on across the whole connection.
 */
internal class MtprotoObfuscation(random: SecureRandom) {
    private val encryptCipher: Cipher
    internal val decryptCipher: Cipher
    val header: ByteArray

    init {
        val buffer = ByteArray(HANDSHAKE_Length)
        // Redraws the whole 64 bytes until isUsable accepts them. Each draw is independent, so the
        // loop ends almost at once.
        do {
            random.nextBytes(buffer)
        } while (!isUsable(buffer))
        // The tag is set after the check, so isUsable never sees it. It lies outside bytes 8..56,
        // so the keys and IVs are unaffected.
        for (i in 56 until 60) buffer[i] = 0xEF.toByte() // protocol tag at bytes 56..59

        encryptCipher = ctrCipher(buffer.copyOfRange(8, 40), buffer.copyOfRange(40, 56))

        // The inbound key and IV are the same 48 bytes reversed. For example, reversed[0] is byte
        // 55 and reversed[47] is byte 8.
        val reversed = buffer.copyOfRange(8, 56).reversedArray()
        decryptCipher = ctrCipher(reversed.copyOfRange(0, 32), reversed.copyOfRange(32, 48))

        // Only the last 8 bytes of the init go out encrypted.
        val encrypted = encryptCipher.update(buffer)
        header = buffer.copyOf(HANDSHAKE_Length).also {
            encrypted.copyInto(it, 56, 56, HANDSHAKE_Length)
        }
    }

    /** Encrypts [data], continuing the outbound CTR stream. */
    fun encrypt(data: ByteArray): ByteArray = encryptCipher.update(data)

    /**
     * Wraps [input] so everything read from the result is CTR-decrypted in place,
     * continuing the inbound CTR stream.
     */
    fun decrypting(input: InputStream): InputStream = object : InputStream() {
        override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xFF }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            val count = input.read(buffer, offset, length)
            // Only bytes actually read pass through the cipher. Any other amount would put the
            // inbound keystream out of step with the stream.
            if (count > 0) decryptCipher.update(buffer, offset, count, buffer, offset)
            return count
        }
    }

    companion object {
        private const val HANDSHAKE_Length = 64

        /** Little-endian first ints the random init must not start with. */
        private val FORBIDDEN_FIRST_INTS = setOf(
            1145128264,  // "HEAD"
            1414745936,  // "POST"
            542393671,   // "GET "
            1230262351,  // "OPTI"
            -286331154,  // 0xEEEEEEEE
            -572662307,  // 0xDDDDDDDD
            33620758,    // 16 03 01 02, TLS handshake record
        )

        /**
         * Only bytes 0..7 are checked. The tag at 56..59 is written later.
         */
        internal fun isUsable(bytes: ByteArray): Boolean =
            bytes[0] != 0xEF.toByte() &&
                littleEndian32(bytes, 0) !in FORBIDDEN_FIRST_INTS &&
                littleEndian32(bytes, 4) != 0  // bytes 4..7 must not be all zero

        /**
         * ENCRYPT_MODE also serves the inbound direction: CTR XORs with the keystream, so
         * encrypting and decrypting are the same operation.
         */
        internal fun ctrCipher(key: ByteArray, iv: ByteArray): Cipher = Cipher.getInstance("AES/CTR/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        }

        private fun littleEndian32(bytes: ByteArray, offset: Int): Int =
            (bytes[offset].toInt() and 0xFF) or
                ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
                ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
                ((bytes[offset + 3].toInt() and 0xFF) shl 24)
    }
}
