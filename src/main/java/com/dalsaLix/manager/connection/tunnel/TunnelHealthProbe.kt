package com.dalsaLix.manager.connection.tunnel

import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import org.telegram.messenger.FileLog
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * Decides whether the tunnel can actually deliver traffic.
 *
 * A probe that only connects to the port proves nothing: the listener exists before
 * it has dialed anyone, so a tunnel to a dead proxy passes it. The probe therefore
 * carries Telegram's own bytes through the tunnel: a real MTProto `req_pq_multi`
 * packet with abridged framing, sent to a Telegram DC. Only a valid `resPQ` that
 * echoes our nonce counts as alive.
 */
class TunnelHealthProbe {

    /**
     * Written by the probing thread and read by cancel() from another, hence volatile.
     */
    @Volatile
    private var activeSocket: Socket? = null

    /**
     * Set by cancel() and never cleared here, so once cancelled, every later failure of this
     * instance reports as cancelled.
     */
    @Volatile
    private var cancelled = false

    data class Result(val alive: Boolean, val latencyMs: Long, val failureClass: String)

    /** [dcIndex] spreads consecutive probes across two Telegram DC addresses. */
    fun probe(port: Int, dcIndex: Int = 0): Result {
        /**
         * runningTunnelPort() yields 0 when no core runs. A startedAt of 0 makes fail() report 0
         * ms.
         */
        if (port <= 0) return fail("no_port", "local port is not open", 0L, "hard_fail")
        /**
         * A negative odd dcIndex leaves a remainder of -1, so it also picks the second address.
         */
        val dcIp =
            if (dcIndex % 2 == 0) "149.154.175.50"
            else "149.154.167.51"
        val startedAt = System.currentTimeMillis()
        return try {
            Socket().use { socket ->
                activeSocket = socket
                if (cancelled) {
                    return fail("cancelled", "probe cancelled", startedAt, "soft_timeout")
                }
                socket.connect(InetSocketAddress("127.0.0.1", port), CONNECT_TIMEOUT_MS)
                val remainingMs = remainingBudget(startedAt, CONNECT_TIMEOUT_MS)
                // One read timeout covers the rest of the budget. With 4000 ms and a 300 ms
                // connect, reads get 3700 ms.
                socket.soTimeout = remainingMs
                val input = socket.getInputStream()
                val output = socket.getOutputStream()

                if (!socks5Connect(input, output, dcIp)) {
                    // lastFailure still holds the reason socks5Connect recorded. fail() reads it
                    // before overwriting it with the staged form.
                    return fail("socks5", lastFailure, startedAt, "hard_fail")
                }

                // A fresh random nonce per probe means a late reply to an earlier probe cannot
                // pass.
                val nonce = ByteArray(16).also(random::nextBytes)
                val body = buildReqPqBody(nonce)
                // 0xEF marks the abridged transport, followed by the first packet.
                output.write(byteArrayOf(0xEF.toByte()) + abridgedPacket(body))
                output.flush()

                val verdict =
                    awaitResPq(
                        stream = input,
                        nonce = nonce,
                        stage = "telegram_respq",
                        startedAt = startedAt,
                        remainingBudget = remainingMs,
                    )
                if (verdict.alive) {
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.d("${taggedTimber.tagPrefix} tunnel alive via $dcIp in ${verdict.latencyMs}ms")
                    }
                }
                verdict
            }.also { activeSocket = null }
        } catch (error: Throwable) {
            failOnError(error, "io", startedAt, CONNECT_TIMEOUT_MS)
        }
    }

    /**
     * Confirms [dcHost] answers an obfuscated MTProto handshake when reached
     * *directly*, bypassing every proxy.
     *
     * A direct answer means there is a working route to the DC without any tunnel.
     * A miss proves nothing beyond the handshake not completing.
     */
    fun probeDirect(dcHost: String, port: Int = 443, timeoutMs: Int = CONNECT_TIMEOUT_MS): Result {
        val startedAt = System.currentTimeMillis()
        return try {
            // Hand the socket over for cancellation as soon as it exists: a blocking
            // connect can only be interrupted by closing its socket.
            //
            // `NO_PROXY`: a probe routed through a SOCKS5 or HTTP proxy measures the
            // proxy and says nothing about the DC.
            Socket(Proxy.NO_PROXY).use { socket ->
                activeSocket = socket
                // Checking after the assignment covers both orders. A cancel that ran before
                // activeSocket was set is caught by the flag, and a later one closes this socket.
                if (cancelled) {
                    return fail("cancelled", "probe cancelled", startedAt, "soft_timeout")
                }
                socket.connect(InetSocketAddress(InetAddress.getByName(dcHost), port), timeoutMs)
                val remainingMs = remainingBudget(startedAt, timeoutMs)
                socket.soTimeout = remainingMs

                // A real MTProto handshake, not a TCP knock: only a resPQ that decrypts
                // and matches our nonce proves the conversation actually works.
                val obfuscation = MtprotoObfuscation(random)
                val nonce = ByteArray(16).also(random::nextBytes)
                val output = socket.getOutputStream()
                output.write(obfuscation.header + obfuscation.encrypt(abridgedPacket(buildReqPqBody(nonce))))
                output.flush()

                val verdict =
                    awaitResPq(
                        stream = obfuscation.decrypting(socket.getInputStream()),
                        nonce = nonce,
                        stage = "direct_respq",
                        startedAt = startedAt,
                        remainingBudget = remainingMs,
                    )
                if (verdict.alive) {
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.d("${taggedTimber.tagPrefix} $dcHost answers directly in ${verdict.latencyMs}ms")
                    }
                }
                verdict
            }.also { activeSocket = null }
        } catch (error: Throwable) {
            failOnError(error, "direct_io", startedAt, timeoutMs)
        }
    }

    /**
     * Closes the socket the probe is blocked on — every read and write on it throws
     * from another thread the moment it is closed, which is the only way to
     * interrupt a connect.
     */
    fun cancel() {
        cancelled = true
        // An IO call cannot be interrupted, so closing the socket it is blocked on
        // is the only way to stop the probe before one of its bounds runs out.
        runCatching { activeSocket?.close() }
    }

    /** Whether [host] accepts a plain TCP connection on [port], bypassing every proxy. */
    fun acceptsTcp(host: String, port: Int): Boolean =
        try {
            // Only IOException, including an unresolvable host, maps to false. A port out of range
            // throws IllegalArgumentException from InetSocketAddress.
            Socket(Proxy.NO_PROXY).use { socket ->
                socket.connect(InetSocketAddress(InetAddress.getByName(host), port), 3000)
            }
            true
        } catch (error: IOException) {
            false
        }

    private fun remainingBudget(startedAt: Long, probeBudgetMs: Int): Int {
        val elapsed = System.currentTimeMillis() - startedAt
        // Never below 1, because a read timeout of 0 would mean waiting forever. A budget of 4000
        // with 4200 elapsed gives 1.
        return (probeBudgetMs - elapsed).coerceAtLeast(1L).toInt()
    }

    private fun awaitResPq(
        stream: java.io.InputStream,
        nonce: ByteArray,
        stage: String,
        startedAt: Long,
        remainingBudget: Int,
    ): Result {
        // null means the stream ended before a full reply. The time spent decides between a soft
        // and a hard failure.
        val response = readReply(stream)
            ?: return fail(
                stage = stage,
                reason = "no bytes back",
                startedAt = startedAt,
                failureClass = classify(System.currentTimeMillis() - startedAt, remainingBudget),
            )
        return if (isValidResPq(response, nonce)) {
            Result(alive = true, latencyMs = System.currentTimeMillis() - startedAt, failureClass = "")
        } else {
            fail(stage, "malformed answer", startedAt, "hard_fail")
        }
    }

    private fun failOnError(
        error: Throwable,
        stage: String,
        startedAt: Long,
        probeBudgetMs: Int,
    ): Result {
        // Closing the socket under a blocked connect() surfaces as a SocketException,
        // indistinguishable from a real failure. The flag is set before the close, so
        // it still tells a deliberate cancellation apart.
        if (cancelled) return fail("cancelled", "probe cancelled", startedAt, "soft_timeout")

        // Anything but an I/O failure is a fault in the code rather than a dead
        // tunnel, so it is logged and reported as unexpected.
        if (error !is IOException) {
            FileLog.e(error, reportedErrors.add(error.javaClass.name))
            return fail(stage, error.javaClass.simpleName, startedAt, "unexpected")
        }
        return fail(
            stage = stage,
            reason = error.javaClass.simpleName,
            startedAt = startedAt,
            failureClass = classify(System.currentTimeMillis() - startedAt, probeBudgetMs),
        )
    }

    private fun fail(stage: String, reason: String, startedAt: Long, failureClass: String): Result {
        lastFailure = "$stage: $reason"
        lastFailureClass = failureClass
        // A startedAt of 0 marks a failure before any timing began.
        val elapsed = if (startedAt == 0L) 0L else System.currentTimeMillis() - startedAt
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} tunnel dead at $stage ($reason) in ${elapsed}ms")
        }
        return Result(alive = false, latencyMs = elapsed, failureClass = failureClass)
    }

    /**
     * Half the budget or more counts as slow rather than refused. At 4000 ms, 2000 ms elapsed is
     * soft_timeout and 1500 ms is hard_fail.
     */
    private fun classify(elapsedMs: Long, probeBudgetMs: Int): String =
        if (elapsedMs >= probeBudgetMs / 2) "soft_timeout" else "hard_fail"

    private var lastFailure = ""

    /** The failure class of the most recent failed probe. */
    private var lastFailureClass = ""

    private val taggedTimber = TaggedTimber("Tunnel Health Probe")

    private val random = SecureRandom()

    private fun socks5Connect(stream: java.io.InputStream, output: OutputStream, dcIp: String): Boolean {
        // Greeting: version 5, one method, no authentication.
        output.write(byteArrayOf(0x05, 0x01, 0x00))
        output.flush()

        // The reply is the version, then the chosen method. 0x00 means no authentication was
        // accepted.
        val method = readFully(stream, 2) ?: return recordFailure("no greeting")
        if (method[0].toInt() != 0x05 || method[1].toInt() != 0x00) {
            return recordFailure("greeting refused")
        }

        // CONNECT to the IPv4 address on port 443.
        val connect =
            byteArrayOf(0x05, 0x01, 0x00, 0x01, 0, 0, 0, 0, 0x01, 0xBB.toByte())
        // Overwrites the four zero placeholder bytes at offsets 4..7 with the IPv4 address.
        System.arraycopy(InetAddress.getByName(dcIp).address, 0, connect, 4, 4)
        output.write(connect)
        output.flush()

        // The reply head is version, status, reserved byte and address type. A status of 0x00 is
        // success.
        val head = readFully(stream, 4) ?: return recordFailure("no connect reply")
        if (head[0].toInt() != 0x05 || head[1].toInt() != 0x00) {
            return recordFailure("connect rejected (${head[1]})")
        }
        // Drain the bound address so it can't land ahead of the first answer.
        val boundLength =
            when (head[3].toInt()) {
                // IPv4 takes 4 address bytes plus 2 port bytes.
                0x01 -> 6
                // IPv6 takes 16 address bytes plus 2 port bytes.
                0x04 -> 18
                // A domain name takes a length byte, the name, then 2 port bytes. A length of 11
                // means 13 more bytes.
                0x03 -> {
                    val size = readFully(stream, 1) ?: return recordFailure("bad bound addr")
                    (size[0].toInt() and 0xFF) + 2
                }
                else -> return recordFailure("bad ATYP ${head[3]}")
            }
        readFully(stream, boundLength) ?: return recordFailure("bound addr truncated")
        return true
    }

    private fun recordFailure(reason: String): Boolean {
        lastFailure = reason
        return false
    }

    /**
     * Unencrypted MTProto message, little-endian:
     * [auth_key_id(8)=0][msg_id(8)][length(4)][req_pq_multi(4)][nonce(16)].
     */
    private fun buildReqPqBody(nonce: ByteArray): ByteArray {
        // The 4-byte constructor plus the 16-byte nonce.
        val reqPqMulti = ByteArray(20)
        putLittleEndian32(reqPqMulti, 0, REQ_PQ_MULTI_CONSTRUCTOR)
        System.arraycopy(nonce, 0, reqPqMulti, 4, NONCE_SIZE)
        // 20 header bytes plus the 20-byte payload makes 40 in all, which abridgedPacket frames as
        // 10 words.
        val body = ByteArray(20 + reqPqMulti.size)
        putLittleEndian64(body, 0, 0L)
        // Message id: unix seconds in the upper 32 bits.
        val messageId = (System.currentTimeMillis() / 1000) shl 32
        putLittleEndian64(body, 8, messageId)
        // The length field counts only the payload, here 20.
        putLittleEndian32(body, 16, reqPqMulti.size)
        System.arraycopy(reqPqMulti, 0, body, 20, reqPqMulti.size)
        return body
    }

    /** Prefixes [body] with its length in 4-byte words. */
    private fun abridgedPacket(body: ByteArray): ByteArray =
        byteArrayOf((body.size / 4).toByte()) + body

    private fun readReply(stream: java.io.InputStream): ByteArray? {
        val first = stream.read()
        if (first < 0) return null
        // In abridged framing a first byte of 0x7F means the length follows in three more bytes.
        // Either form is skipped, since the reply is read at a fixed size.
        if (first == 0x7F) readFully(stream, 3) ?: return null
        // The declared length is not used. A reply shorter than this leaves the read blocked until
        // the socket timeout.
        return readFully(stream, RES_PQ_WIRE_SIZE)
    }

    /**
     * `auth_key_id=0` + message header + `resPQ#05162463` + echoed nonce.
     * Telegram uses TL little-endian integers in these fixed fields.
     */
    private fun isValidResPq(reply: ByteArray, nonce: ByteArray): Boolean {
        // auth_key_id must be zero, as in any unencrypted message. All checks stay within the
        // first 40 of the 84 bytes readReply returns.
        if (!reply.copyOfRange(0, 8).all { it == 0.toByte() }) return false
        // The constructor sits after auth_key_id(8), msg_id(8) and length(4).
        if (readLittleEndian32(reply, 20) != RES_PQ_CONSTRUCTOR) return false
        for (index in nonce.indices) {
            // The echoed nonce occupies bytes 24..39.
            if (reply[24 + index] != nonce[index]) return false
        }
        return true
    }

    private fun readFully(stream: java.io.InputStream, length: Int): ByteArray? {
        val buffer = ByteArray(length)
        var read = 0
        while (read < length) {
            // read may return fewer bytes than asked, hence the loop. End of stream gives null,
            // and a zero length returns an empty array at once.
            val n = stream.read(buffer, read, length - read)
            if (n < 0) return null
            read += n
        }
        return buffer
    }

    companion object {
        // Time budget of a tunnel probe, connect included.
        private const val CONNECT_TIMEOUT_MS = 4000
        private const val NONCE_SIZE = 16
        /**
         * The literal exceeds Int.MAX_VALUE, so it is a Long. toInt() keeps the same 32 bits.
         */
        private const val REQ_PQ_MULTI_CONSTRUCTOR = 0xBE7E8EF1.toInt()
        private const val RES_PQ_CONSTRUCTOR = 0x05162463

        // Bytes of the reply read after its abridged length prefix.
        private const val RES_PQ_WIRE_SIZE = 84

        /**
         * Class names of unexpected errors already seen, so [FileLog.e] can tell a
         * first occurrence from a repeat.
         */
        private val reportedErrors: MutableSet<String> = ConcurrentHashMap.newKeySet()

        private fun putLittleEndian32(target: ByteArray, offset: Int, value: Int) {
            for (index in 0 until 4) {
                // Byte i takes bits 8i..8i+7, and toByte() drops the rest.
                target[offset + index] = (value ushr (index * 8)).toByte()
            }
        }

        private fun putLittleEndian64(target: ByteArray, offset: Int, value: Long) {
            for (index in 0 until 8) {
                target[offset + index] = (value ushr (index * 8)).toInt().toByte()
            }
        }

        /**
         * Each byte is masked with 0xFF so its sign does not spread into the higher bits.
         */
        private fun readLittleEndian32(source: ByteArray, offset: Int): Int =
            (source[offset].toInt() and 0xFF) or
                ((source[offset + 1].toInt() and 0xFF) shl 8) or
                ((source[offset + 2].toInt() and 0xFF) shl 16) or
                ((source[offset + 3].toInt() and 0xFF) shl 24)
    }
}
