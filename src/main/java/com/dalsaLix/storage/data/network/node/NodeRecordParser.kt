/*
 * Decodes a base64 record into a NodeCard. It checks the envelope version, unmasks the tail with
 * an HMAC-SHA256 keystream, reassembles a 64-byte signature and tests it against each supplied
 * key, then reads the card bytes with a bounds-checked cursor. parse runs these steps in that
 * order, and each card-level reader returns its own small sealed result, which parse maps onto
 * Accepted, Ignored or Rejected. A short read throws Truncated, which readCard turns into a
 * Rejected reason. The companion holds the hex helpers and the SHA-256 digest that Accepted
 * carries.
 */
package com.dalsaLix.storage.data.network.node

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Turns a record's content into a [NodeCard], or into a reason it cannot.
 *
 * **Failures are values, never exceptions, and there are two kinds of them.**
 * [Result.Ignored] is a record this build simply cannot use — an envelope or
 * card version, a protocol or a transport it does not know. [Result.Rejected]
 * is a record that is malformed or signed by none of the known keys.
 *
 * The signature is checked **over the received bytes**: it covers the envelope
 * version byte and the card. Its first 32 bytes travel unmasked, and their
 * first 16 bytes salt the keystream that unmasks the rest.
 */
internal class NodeRecordParser(
    private val verifier: NodeSignatureVerifier,
    private val publicKeys: () -> List<String>,
    private val maskKey: String,
) {

    /**
     * Accepted keeps the caller's raw text unchanged, untrimmed, next to the digest of the decoded
     * bytes.
     */
    sealed interface Result {
        data class Accepted(val card: NodeCard, val digest: String, val raw: String) : Result
        data class Rejected(val reason: String) : Result
        data class Ignored(val reason: String) : Result
    }

    fun parse(raw: String): Result {
        // A null from the base64 decode becomes Rejected before any length check.
        val blob = raw.trim().decodeBase64() ?: return Result.Rejected("record is not base64")
        // One version byte, 32 salt bytes and 32 masked signature bytes make 65, so a card needs
        // at least one more byte; a 66-byte blob carries a one-byte card.
        if (blob.size <= 65) {
            return Result.Rejected("record holds no card")
        }

        // The mask gives an unsigned value, so a first byte of 0xFF reports version 255 rather
        // than -1.
        val version = blob[0].toInt() and 0xff
        if (version != 1) {
            return Result.Ignored("envelope version $version")
        }

        // Without a 32-byte mask key no record can be read.
        val maskKeyBytes = decodeHex(maskKey)?.takeIf { it.size == 32 }
            ?: return Result.Rejected("this build carries no usable mask key")

        // Bytes 1 to 32 are the unmasked first half of the signature; byte 33 onward is masked and
        // starts at keystream position zero.
        val maskSalt = blob.copyOfRange(1, 33)
        val maskedTail = blob.copyOfRange(33, blob.size)

        val plainTail = unmask(maskedTail, maskKeyBytes, maskSalt.copyOfRange(0, 16))
            ?: return Result.Rejected("keystream could not be derived")

        // 32 unmasked plus 32 unmasked-from-tail bytes give the 64-byte signature handed to the
        // verifier.
        val signature = maskSalt + plainTail.copyOfRange(0, 32)
        val cardBytes = plainTail.copyOfRange(32, plainTail.size)
        // The salt bytes are not part of the signed message; only the version byte and the card
        // are.
        val signed = ByteArray(1) { blob[0] } + cardBytes

        // Keys are fetched again on every parse, so a changed key list applies from the next call
        // on.
        val keys = publicKeys()
        if (!anyKeyVerifies(keys, signed, signature)) {
            return Result.Rejected("signature matches none of the ${keys.size} known keys")
        }

        // The digest covers the whole decoded blob, still masked, so surrounding whitespace in raw
        // does not change it.
        return when (val card = readCard(cardBytes)) {
            is CardResult.Ok -> Result.Accepted(card.card, digestOf(blob), raw)
            is CardResult.Ignore -> Result.Ignored(card.reason)
            is CardResult.Bad -> Result.Rejected(card.reason)
        }
    }

    /**
     * `XOR(data[j], HMAC-SHA256(maskKey, keySalt ‖ BE32(j / 32))[j mod 32])` per byte.
     *
     * Null, rather than a throw, if the keystream cannot be derived.
     */
    private fun unmask(data: ByteArray, mac: ByteArray, keySalt: ByteArray): ByteArray? {
        // Any exception from looking up or initialising the Mac becomes null, which parse reports
        // as Rejected.
        return runCatching {
            val hmac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(mac, "HmacSHA256")) }
            val out = ByteArray(data.size)
            var offset = 0
            var counter = 0
            // Each pass yields one 32-byte HMAC block; 70 bytes of data use counters 0, 1 and 2
            // and take 32, 32 and 6 bytes.
            while (offset < data.size) {
                hmac.reset()
                hmac.update(keySalt)
                // The block counter is appended as four big-endian bytes after the salt.
                hmac.update(
                    byteArrayOf(
                        (counter ushr 24).toByte(), (counter ushr 16).toByte(),
                        (counter ushr 8).toByte(), counter.toByte(),
                    )
                )
                val pad = hmac.doFinal()
                val take = minOf(pad.size, data.size - offset)
                for (i in 0 until take) {
                    out[offset + i] = (data[offset + i].toInt() xor pad[i].toInt()).toByte()
                }
                offset += take
                counter++
            }
            out
        }.getOrNull()
    }

    /**
     * Keys that do not decode to 32 bytes are skipped without calling the verifier; an empty list
     * yields false.
     */
    private fun anyKeyVerifies(keys: List<String>, signed: ByteArray, signature: ByteArray): Boolean =
        keys.any { hex -> hex.usableKey()?.let { verifier.verify(signed, signature, it) } == true }

    /** Everything [parse] needs from the card bytes, as one value. */
    private sealed interface CardResult {
        data class Ok(val card: NodeCard) : CardResult
        data class Ignore(val reason: String) : CardResult
        data class Bad(val reason: String) : CardResult
    }

    /**
     * Only Truncated is caught here; any other exception leaves parse.
     */
    private fun readCard(bytes: ByteArray): CardResult = try {
        readCardOrThrow(bytes)
    } catch (e: Truncated) {
        CardResult.Bad("card is truncated")
    }

    /**
     * Card layout is version u8, node id u32, address type u8, a 4- or 16-byte address, port u16,
     * protocol u8, then the protocol body.
     */
    private fun readCardOrThrow(bytes: ByteArray): CardResult {
        val r = Reader(bytes)

        val cardVersion = r.readUint8()
        if (cardVersion != 1) {
            return CardResult.Ignore("card version $cardVersion")
        }

        val nodeId = r.readUint32()
        // The id is read unsigned into a Long, so the accepted range is 1 to 4294967295.
        if (nodeId == 0L) return CardResult.Bad("node id is zero")

        val addressType = r.readUint8()
        val addresses = when (addressType) {
            4 -> formatIp(r.bytes(4))
            6 -> formatIp(r.bytes(16))
            else -> return CardResult.Bad("address type $addressType")
        } ?: return CardResult.Bad("address is unreadable")

        val port = r.readUint16()
        if (port == 0) return CardResult.Bad("port is zero")

        val protocol = r.readUint8()
        if (protocol != 1) {
            return CardResult.Ignore("protocol $protocol")
        }

        return readVless(r, nodeId, addresses, port)
    }

    /**
     * The body is a 16-byte uuid, security u8 (1 plain, 2 reality), a length-prefixed server name,
     * then either a reality key and short id or an optional pin, then the transport list.
     */
    private fun readVless(r: Reader, nodeId: Long, address: String, port: Int): CardResult {
        val uuid = formatUuid(r.bytes(16))

        val security = r.readUint8()
        val reality = when (security) {
            1 -> false
            2 -> true
            else -> return CardResult.Bad("security $security")
        }

        val serverName = r.ascii(r.readUint8())

        var spkiPin = ""
        var publicKey = ""
        var shortId = ""
        if (reality) {
            publicKey = r.bytes(32)
                .encodeBase64(padded = true)
            val shortIdLen = r.readUint8()
            if (shortIdLen > 8) {
                return CardResult.Bad("reality shortId is $shortIdLen bytes")
            }
            shortId = r.bytes(shortIdLen).toHex()
            // This check runs after the short id is read, so a truncated short id is reported
            // before a missing domain.
            if (serverName.isEmpty()) return CardResult.Bad("reality needs a donor domain")
        } else {
            val pinLen = r.readUint8()
            if (pinLen != 0 && pinLen != 32) {
                return CardResult.Bad("spki pin is $pinLen bytes")
            }
            // A zero length leaves the pin as an empty string.
            if (pinLen != 0) spkiPin = r.bytes(pinLen).encodeBase64(urlSafe = true)
        }

        val transportCount = r.readUint8()
        if (transportCount == 0) return CardResult.Bad("card names no transport")

        val transports = ArrayList<NodeCard.Transport>(transportCount)
        var lastSkipped = ""
        // Each entry's body is length-prefixed and read before its kind is judged, so an unknown
        // kind is consumed and the next entry still lines up; a Bad return exits readVless at
        // once.
        repeat(transportCount) {
            val kind = r.readUint8()
            val body = r.bytes(r.readUint8())
            when (val t = readTransport(kind, body, reality)) {
                is TransportResult.Ok -> transports.add(t.transport)
                is TransportResult.Skip -> lastSkipped = t.reason
                is TransportResult.Bad -> return CardResult.Bad(t.reason)
            }
        }

        // Trailing bytes reject the card even if every transport was skipped.
        if (r.remaining != 0) return CardResult.Bad("${r.remaining} trailing bytes after the card")
        // When nothing was usable, the last skip reason wins; kinds 7 then 9 give "transport kind
        // 9".
        if (transports.isEmpty()) return CardResult.Ignore(lastSkipped.ifEmpty { "no usable transport" })

        return CardResult.Ok(
            NodeCard(
                nodeId = nodeId,
                address = address,
                port = port,
                uuid = uuid,
                reality = reality,
                serverName = serverName,
                spkiPin = spkiPin,
                publicKey = publicKey,
                shortId = shortId,
                transports = transports,
            )
        )
    }

    /**
     * Each body gets its own Reader, so a short body throws Truncated, which passes through
     * readVless up to readCard.
     */
    private fun readTransport(kind: Int, body: ByteArray, reality: Boolean): TransportResult {
        val r = Reader(body)
        val transport = when (kind) {
            0 -> NodeCard.Transport(
                kind = "tcp",
                flow = when (val f = r.readUint8()) {
                    // Flow codes 0 and 1 name vision flows; 255 stands for no flow and gives an
                    // empty string.
                    0 -> "xtls-rprx-vision"
                    1 -> "xtls-rprx-vision-udp443"
                    255 -> ""
                    else -> return TransportResult.Bad("flow $f")
                },
            )
            1 -> NodeCard.Transport(
                kind = "ws",
                path = r.ascii(r.readUint8()),
                host = r.ascii(r.readUint8()),
            )
            2 -> NodeCard.Transport(
                kind = "xhttp",
                path = r.ascii(r.readUint8()),
                host = r.ascii(r.readUint8()),
                mode = when (val m = r.readUint8()) {
                    0 -> "auto"
                    1 -> "packet-up"
                    2 -> "stream-up"
                    3 -> "stream-one"
                    else -> return TransportResult.Bad("xhttp mode $m")
                },
            )
            3 -> {
                val service = r.ascii(r.readUint8())
                if (service.isEmpty()) return TransportResult.Bad("grpc names no service")
                NodeCard.Transport(kind = "grpc", service = service)
            }
            else -> return TransportResult.Skip("transport kind $kind")
        }
        // A body must be used up exactly; one extra byte after a tcp flow is Bad.
        if (r.remaining != 0) return TransportResult.Bad("${r.remaining} trailing bytes in transport $kind")
        // Reality runs only over tcp or xhttp.
        if (reality && transport.kind != "tcp" && transport.kind != "xhttp") {
            return TransportResult.Bad("reality cannot run over ${transport.kind}")
        }
        return TransportResult.Ok(transport)
    }

    private sealed interface TransportResult {
        data class Ok(val transport: NodeCard.Transport) : TransportResult
        data class Skip(val reason: String) : TransportResult
        data class Bad(val reason: String) : TransportResult
    }

    /** Cursor over the card. A short read means a malformed card, not a crash. */
    private class Reader(private val bytes: ByteArray) {
        /**
         * Only bytes moves the cursor, and it does so only after the bounds check passes.
         */
        private var position = 0

        val remaining: Int get() = bytes.size - position

        fun readUint8(): Int = bytes(1)[0].toInt() and 0xff

        /**
         * Big-endian unsigned; bytes 0x01 0xBB read as 443.
         */
        fun readUint16(): Int {
            val b = bytes(2)
            return ((b[0].toInt() and 0xff) shl 8) or (b[1].toInt() and 0xff)
        }

        fun readUint32(): Long {
            val b = bytes(4)
            var v = 0L
            // At most four bytes are shifted into a Long, so the result never turns negative.
            for (x in b) v = (v shl 8) or (x.toLong() and 0xff)
            return v
        }

        fun bytes(n: Int): ByteArray {
            // A failed check throws before position changes, and the negative-length test keeps
            // copyOfRange from its own exception.
            if (n < 0 || remaining < n) throw Truncated()
            val slice = bytes.copyOfRange(position, position + n)
            position += n
            return slice
        }

        /**
         * Under the JDK's US-ASCII decoder, bytes above 0x7F come out as replacement characters
         * rather than failing.
         */
        fun ascii(n: Int): String = String(bytes(n), Charsets.US_ASCII)
    }

    /** `8-4-4-4-12`. */
    private fun formatUuid(raw: ByteArray): String {
        // Sixteen bytes give 32 hex characters, split into groups of 8, 4, 4, 4 and 12.
        val h = raw.toHex()
        return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-${h.substring(16, 20)}-${h.substring(20)}"
    }

    private fun formatIp(raw: ByteArray): String? = when (raw.size) {
        4 -> raw.joinToString(".") { (it.toInt() and 0xff).toString() }
        // Each pair of bytes forms one group in lowercase hex without leading zeros and without ::
        // compression, so bytes 00 01 give "1" and zero groups stay "0".
        16 -> (0 until 8).joinToString(":") {
            (((raw[it * 2].toInt() and 0xff) shl 8) or (raw[it * 2 + 1].toInt() and 0xff))
                .toString(16)
        }
        else -> null
    }

    /** Thrown on a short read; carries no stack trace. */
    private class Truncated : Exception(null, null, false, false)

    companion object {

        /** Whether [hex] decodes to a 32-byte key. */
        fun isUsableKey(hex: String): Boolean = hex.usableKey() != null

        /**
         * Key strings must decode to exactly 32 bytes, the same rule parse applies to the mask
         * key.
         */
        private fun String.usableKey(): ByteArray? = decodeHex(this)?.takeIf { it.size == 32 }

        /**
         * Hex to bytes. Null for an odd length or any character that is not
         * lowercase or uppercase hex.
         */
        fun decodeHex(value: String): ByteArray? {
            // An odd length is refused at once; "abc" gives null while "0aFF" gives the bytes 0x0a
            // and 0xff.
            if (value.length % 2 != 0) return null
            val out = ByteArray(value.length / 2)
            for (i in out.indices) {
                val hi = Character.digit(value[i * 2], 16)
                val lo = Character.digit(value[i * 2 + 1], 16)
                if (hi < 0 || lo < 0) return null
                out[i] = ((hi shl 4) or lo).toByte()
            }
            return out
        }

        /**
         * Each byte becomes two lowercase hex digits; the formatter treats a negative Byte as
         * unsigned, so -1 gives "ff".
         */
        private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

        /**
         * A SHA-256 digest is 64 lowercase hex characters; if the algorithm lookup fails, an empty
         * string is returned instead of a throw.
         */
        fun digestOf(bytes: ByteArray): String = runCatching {
            MessageDigest.getInstance("SHA-256").digest(bytes).toHex()
        }.getOrDefault("")
    }
}
