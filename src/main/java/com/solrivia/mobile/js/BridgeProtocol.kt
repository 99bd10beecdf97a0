/*
 * Builds the strings passed to the page's script bridge: scripts that deliver v1 call results or
 * create, look up and destroy per-ad registry entries, and JSON result frames for v2. It also
 * parses incoming call frames. Ad ids are escaped so they stay inside JS template literals.
 */
package com.solrivia.mobile.js

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal object BridgeProtocol {

  // v1: script evaluated in the page to deliver a call result.
  fun callResultScriptV1(messageId: Long, payloadJson: String): String =
    "javaScriptEngineBridge.callResult({messageId:$messageId,payload:JSON.parse(`${payloadJson.escapeForJs()}`)});"

  /**
   * payloadJson is inserted unescaped, so it must already be valid JSON.
   */
  fun resultFrameV2(messageId: Long, payloadJson: String): String =
    """{"t":"result","id":$messageId,"payload":$payloadJson}"""

  fun instanceRoot(adId: String): String =
    "adServiceRegistry.get(`${adId.escapeForJs()}`)"

  fun createInstanceScript(adId: String): String =
    "adServiceRegistry.create(`${adId.escapeForJs()}`, {});"

  fun destroyInstanceScript(adId: String): String =
    "adServiceRegistry.destroy(`${adId.escapeForJs()}`)"

  data class CallFrame(val id: Long?, val method: String?, val props: JsonElement?)

  fun parseCallFrame(frameJson: String): CallFrame? {
    /**
     * Malformed JSON or a non-object frame throws here rather than returning null.
     */
    val obj = defaultJson.parseToJsonElement(frameJson).jsonObject
    val type = obj["t"]?.jsonPrimitive?.contentOrNull
    /**
     * A frame without "t" still counts as a call.
     */
    if (type != null && type != "call") return null
    /**
     * An absent id, or one that is not a whole number, becomes null.
     */
    return CallFrame(
      id = obj["id"]?.jsonPrimitive?.longOrNull,
      method = obj["method"]?.jsonPrimitive?.contentOrNull,
      props = obj["props"],
    )
  }
}
