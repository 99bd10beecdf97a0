// Stand-in for the Solrivia SDK's JavaScript engines (a web view running the SDK's JS bundle, which
// asks the ad server): the per-ad engine and the SDK's shared AndroidJavaScriptEngine. The engine is
// not rebuilt and no ad server is asked: a load answers a plain placeholder creative of the
// requested size, flags and bid tokens have no value, and the other calls are acknowledged.
package com.solrivia.mobile.js

import android.content.Context
import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogService
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object PerAdEngineFactory {
    fun create(context: Context, modules: AdModuleSet, deviceDataService: DeviceDataService): JavaScriptEngine =
        PlaceholderAdEngine()
}

/** The SDK's shared engine, over the modules the bundle would call. */
class AndroidJavaScriptEngine(
    context: Context,
    javaScriptModules: JavaScriptModules,
    bundleSource: JSBundleSource,
    logService: LogService,
    logContextProvider: () -> LogContext,
) : PlaceholderAdEngine()

open class PlaceholderAdEngine : JavaScriptEngine {
    @Volatile
    private var closed = false

    override suspend fun evaluateJavaScript(script: String): JavaScriptEngine.EvaluateResult {
        if (closed) return JavaScriptEngine.EvaluateFailure("engine closed")
        val call = script.substringBefore('(')
        val method = call.substringAfterLast('.')
        when (method) {
            "getFlag" -> return JavaScriptEngine.EvaluateSuccess("null")
            "getBidToken" -> return JavaScriptEngine.EvaluateSuccess("")
            "load" -> {}
            else -> return JavaScriptEngine.EvaluateSuccess("true")
        }
        val args = script.substringAfter('(').substringBeforeLast(')')
        val size = runCatching { defaultJson.parseToJsonElement(args).jsonObject["adSize"]?.jsonObject }.getOrNull()
        val width = size?.get("width")?.jsonPrimitive?.intOrNull ?: 320
        val height = size?.get("height")?.jsonPrimitive?.intOrNull ?: 50
        val reply = buildJsonObject {
            put("loadResult", buildJsonObject {
                put("scenes", buildJsonArray {
                    add(buildJsonObject {
                        put("type", "webview")
                        put("html", placeholderHtml(width, height))
                    })
                })
                put("responseInfo", buildJsonObject {
                    put("price", 0.0)
                    put("requestId", "placeholder-${requests.incrementAndGet()}")
                    put("expSec", 3600)
                })
            })
        }
        return JavaScriptEngine.EvaluateSuccess(reply.toString())
    }

    override fun close() {
        closed = true
    }

    private fun placeholderHtml(width: Int, height: Int) =
        "<html><body style=\"margin:0\"><div style=\"width:${width}px;height:${height}px;" +
            "background:#263238;color:#fff;font:16px sans-serif;display:flex;align-items:center;" +
            "justify-content:center\">Ad</div></body></html>"

    private companion object {
        val requests = AtomicLong()
    }
}
