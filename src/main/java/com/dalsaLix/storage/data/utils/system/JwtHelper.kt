/*
 * Splits a JWT into its three dot-separated segments and Base64URL-decodes the header and payload
 * into JSON objects; the signature segment is only counted, never decoded or checked.
 */
package com.dalsaLix.storage.data.utils.system

import android.util.Base64
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.common.JwtData
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

object JwtHelper {

    fun parse(token: String): JwtData {
        val parts = token.split(".")
        // A token such as "a.b", or one with more segments, fails here with
        // IllegalArgumentException.
        require(parts.size == 3) { "Invalid JWT format" }

        val header = decodeBase64UrlToJson(parts[0])
        val payload = decodeBase64UrlToJson(parts[1])

        return JwtData(header, payload)
    }

    /**
     * A claim stored as 1700 or as "1700" both give 1700L; non-numeric or absent claims give null.
     */
    fun JsonObject.longClaim(name: String): Long? = this[name]?.let { el ->
        when (el) {
            is JsonPrimitive -> el.longOrNull ?: el.content.toLongOrNull()
            else -> el.toString().toLongOrNull()
        }
    }

    private fun decodeBase64UrlToJson(encoded: String): JsonObject {
        val decodedBytes = Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_WRAP)
        val jsonString = decodedBytes.toString(Charsets.UTF_8)
        return JsonHelper.globalJson.decodeFromString<JsonObject>(jsonString)
    }
}
