// Part of the backend server replacement: the public node records that it hands out (at
// proxy/getPublicNodes and as DNS-over-HTTPS TXT answers). No VLESS node runs here, so the node it
// publishes is this server's own address, whose port takes the TCP connection that a tunnel core
// dials first (the VLESS engine stand-in speaks no VLESS). A record is a node card (the layout that
// the app's NodeRecordParser reads), signed with this server's own Ed25519 key, whose public half
// start() hands to the app as its node signing keys setting, and masked with the app's record mask
// key.
package server

import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object NodeRecords {

    /** The setting that the app reads its trusted node signing keys from (AppConfiguration.NodeRecords). */
    const val SIGNING_KEYS_PROPERTY = "app.node.signing.keys"

    /** The app's record mask key, as its network module hands it to NodeRecordParser. */
    private const val MASK_KEY = "42393c9a8c72846a7547287dcb9f7dc70a7ef62ad8aefec7c04d0c1677284035"

    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    /** The public key as 64 hex characters: the last 32 bytes of its X.509 form. */
    val publicKeyHex: String = keys.public.encoded.takeLast(32).joinToString("") { "%02x".format(it) }

    private val uuid: UUID = UUID.randomUUID()

    /** A private node grant of a day, as proxy/getPrivateNodes hands it out. */
    fun grant(): Map<String, Any> =
        mapOf("grantId" to "grant-2", "record" to record(2), "expiresAt" to System.currentTimeMillis() / 1000 + 86_400)

    /** One record for a VLESS node over plain tcp at 127.0.0.1:[port], by default this server's own. */
    fun record(nodeId: Int, port: Int = java.net.URI(BackendServer.baseUrl).port): String {
        val card = ByteBuffer.allocate(36)
            .put(1).putInt(nodeId) // card version, node id
            .put(4).put(byteArrayOf(127, 0, 0, 1)).putShort(port.toShort()) // IPv4 address, port
            .put(1).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits) // VLESS, uuid
            .put(1).put(0).put(0) // tls without reality, no server name, no pin
            .put(1).put(0).put(1).put(255.toByte()) // one transport: tcp, no flow
            .array()
        val signature = Signature.getInstance("Ed25519").run {
            initSign(keys.private)
            update(byteArrayOf(1) + card)
            sign()
        }
        val masked = mask(signature.copyOfRange(32, 64) + card, signature.copyOfRange(0, 16))
        return Base64.getEncoder().encodeToString(byteArrayOf(1) + signature.copyOfRange(0, 32) + masked)
    }

    /** XOR with HMAC-SHA256(mask key, salt ‖ block number), one 32-byte block at a time. */
    private fun mask(data: ByteArray, salt: ByteArray): ByteArray {
        val hmac = Mac.getInstance("HmacSHA256")
        hmac.init(SecretKeySpec(MASK_KEY.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), "HmacSHA256"))
        val out = data.copyOf()
        for (block in 0 until (data.size + 31) / 32) {
            hmac.update(salt)
            val pad = hmac.doFinal(ByteBuffer.allocate(4).putInt(block).array())
            for (i in block * 32 until minOf(data.size, block * 32 + 32)) {
                out[i] = (out[i].toInt() xor pad[i - block * 32].toInt()).toByte()
            }
        }
        return out
    }
}
