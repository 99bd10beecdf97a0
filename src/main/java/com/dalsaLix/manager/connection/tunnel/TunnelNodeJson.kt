/*
 * Converts a TunnelNode to and from a flat JSON object, the form that TunnelLkgStore encrypts and
 * stores.
 */
package com.dalsaLix.manager.connection.tunnel

import org.json.JSONObject

fun TunnelNode.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("host", host)
    put("port", port)
    put("uuid", uuid)
    put("flow", flow)
    put("publicKey", publicKey)
    put("shortId", shortId)
    put("sni", sni)
    // transport and path are written as given, not normalized, so a round trip keeps the exact
    // strings.
    put("transport", transport)
    put("path", path)
    put("httpHost", httpHost)
    put("mode", mode)
    put("serviceName", serviceName)
    put("spkiPin", spkiPin)
    put("isPrivate", isPrivate)
}

fun tunnelNodeFromJson(json: JSONObject): TunnelNode? {
    // Missing keys fall back to empty strings, false and port 0, while transport and path default
    // to "tcp" and "/".
    val node = TunnelNode(
        id = json.optString("id"),
        host = json.optString("host"),
        port = json.optInt("port"),
        uuid = json.optString("uuid"),
        flow = json.optString("flow"),
        publicKey = json.optString("publicKey"),
        shortId = json.optString("shortId"),
        sni = json.optString("sni"),
        transport = json.optString("transport", "tcp"),
        path = json.optString("path", "/"),
        httpHost = json.optString("httpHost"),
        mode = json.optString("mode"),
        serviceName = json.optString("serviceName"),
        spkiPin = json.optString("spkiPin"),
        isPrivate = json.optBoolean("isPrivate")
    )
    // A node failing isValid, such as one with port 0 or a grpc node without a serviceName, is
    // returned as null.
    return node.takeIf { it.isValid }
}
