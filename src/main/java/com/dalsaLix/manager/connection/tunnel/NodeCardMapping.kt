/*
 * Turns one card into up to four TunnelNode candidates that share the card's host, identity and
 * keys and differ only in per-transport fields. Transports are ordered by their index in
 * TRANSPORT_PRIORITY; unknown kinds sort after every listed kind and, since sortedBy is stable,
 * keep their relative order.
 */
package com.dalsaLix.manager.connection.tunnel

import com.dalsaLix.storage.data.network.node.NodeCard

/** Explodes a card into candidates, one per transport in priority order, at most four. */
internal fun NodeCard.toTunnelNodes(privateMode: Boolean): List<TunnelNode> =
    transports
        .sortedBy { NodeCard.TRANSPORT_PRIORITY.indexOf(it.kind).takeIf { i -> i >= 0 } ?: NodeCard.TRANSPORT_PRIORITY.size }
        .take(4)
        .map {
            // The privateMode flag is copied onto every candidate as isPrivate.
            TunnelNode(
                id = nodeId.toString(),
                host = address,
                port = port,
                uuid = uuid,
                flow = it.flow,
                publicKey = publicKey,
                shortId = shortId,
                sni = serverName,
                transport = it.kind,
                path = it.path,
                httpHost = it.host,
                mode = it.mode,
                serviceName = it.service,
                spkiPin = spkiPin,
                isPrivate = privateMode,
            )
        }
