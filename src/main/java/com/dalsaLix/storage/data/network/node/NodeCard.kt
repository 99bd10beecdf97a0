package com.dalsaLix.storage.data.network.node

/** One VLESS node as a signed node record describes it, with the transports it offers. */
data class NodeCard(
    val nodeId: Long,
    val address: String,
    val port: Int,
    val uuid: String,
    val reality: Boolean,
    val serverName: String,
    val spkiPin: String,
    val publicKey: String,
    val shortId: String,
    val transports: List<Transport>,
) {
    data class Transport(
        val kind: String,
        val flow: String = "",
        val path: String = "",
        val host: String = "",
        val mode: String = "",
        val service: String = "",
    )

    companion object {
        /** Transport kinds in the order candidates are tried. */
        val TRANSPORT_PRIORITY = listOf("tcp", "xhttp", "ws", "grpc")
    }
}
