/*
 * Adapts the bridge's JSON openUrl call to the string overload subclasses implement, on the main
 * dispatcher; it replies "{}", or an error payload via bridgeGuard if decoding or the subclass
 * throws.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.solriviaMain
import com.solrivia.mobile.js.defaultJson
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

abstract class ApplicationBase : Application {
    override suspend fun openUrl(
        props: JsonElement?,
        onPayload: suspend (String) -> Unit,
    ) = withContext(solriviaMain.immediate) {
        bridgeGuard(onPayload) {
            val parsed = props?.let { defaultJson.decodeFromJsonElement<OpenUrlProps?>(it) }
            // Null props or a missing url skips the subclass call, yet the caller still gets "{}".
            parsed?.url?.let { openUrl(it) }
            onPayload("{}")
        }
    }

    abstract fun openUrl(url: String)

    @Serializable
    data class OpenUrlProps(
        val url: String? = null,
    )
}
