package com.solrivia.mobile.ads

import com.solrivia.mobile.LoadParams as PublisherLoadParams
import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.ads.scene.Scene
import com.solrivia.mobile.js.AdSessionHandle
import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import org.json.JSONTokener

/**
 * One ad's service on the JS side: each call runs as `<root>.<method>(args)` on the engine that
 * the ad's session resolves, and the load result comes back as JSON.
 */
class AdService(
    private val internal: SolriviaMobileInternal?,
    private val session: AdSessionHandle,
) {
    /** What a load asks for. */
    @Serializable
    data class LoadParams(
        val adSize: AdSize? = null,
        val testMode: Boolean = false,
        val placement: String? = null,
        val isInterstitial: Boolean = false,
        val isBidding: Boolean = false,
    ) {
        companion object {
            fun from(
                params: PublisherLoadParams,
                adSize: AdSize?,
                isInterstitial: Boolean,
                isBidding: Boolean = false,
            ) = LoadParams(adSize, params.testMode ?: false, params.placement, isInterstitial, isBidding)
        }
    }

    /** A loaded ad: its scenes, a scene to fall back on, and the response's bid data. */
    @Serializable
    data class LoadResult(
        val scenes: List<Scene>? = null,
        val fallbackScene: Scene? = null,
        val responseInfo: ResponseData? = null,
    )

    @Serializable
    private data class LoadReply(val loadResult: LoadResult? = null, val error: String? = null)

    sealed class Result {
        data class Success(val loadResult: LoadResult) : Result()

        data class Failure(val error: String?) : Result()
    }

    suspend fun createInstance() {
        call("createInstance") ?: throw IllegalStateException("createInstance failed")
    }

    suspend fun load(params: LoadParams): Result {
        val reply = call("load", defaultJson.encodeToString(params)) ?: return Result.Failure("evaluate failed")
        val parsed = try {
            defaultJson.decodeFromString(LoadReply.serializer(), reply)
        } catch (e: Exception) {
            return Result.Failure("invalid load result: ${e.message}")
        }
        return parsed.loadResult?.let { Result.Success(it) } ?: Result.Failure(parsed.error)
    }

    suspend fun notifyBidWin(requestId: String): Boolean = call("notifyBidWin", requestId) != null

    suspend fun notifyBidLoss(requestId: String, reason: String, winnerPrice: Double): Boolean =
        call("notifyBidLoss", requestId, reason, winnerPrice) != null

    suspend fun releaseBid(requestId: String): Boolean = call("releaseBid", requestId) != null

    suspend fun setDisplayedBid(requestId: String): Boolean = call("setDisplayedBid", requestId) != null

    suspend fun sendLog(event: String, requestId: String?, splitBidId: String?, createdAtClientTime: Long, error: String?) {
        call("sendLog", event, requestId, splitBidId, createdAtClientTime, error)
    }

    suspend fun flowLog(event: String, createdAtClientTime: Long, detail: String?) =
        sendLog(event, null, null, createdAtClientTime, detail)

    suspend fun onAdError(error: String) { call("onAdError", error) }

    suspend fun onAdLoad() { call("onAdLoad") }

    suspend fun onAdDisplay() { call("onAdDisplay") }

    suspend fun onAdClose() { call("onAdClose") }

    suspend fun onAdClick() { call("onAdClick") }

    suspend fun onAdClick(scene: Int, url: String?) { call("onAdClick", scene, url) }

    suspend fun onWebViewClick(scene: Int, clickTimeMs: Long) { call("onWebViewClick", scene, clickTimeMs) }

    suspend fun onSceneError(scene: Int, error: String) { call("onSceneError", scene, error) }

    suspend fun onSceneClick(scene: Int, url: String?) { call("onSceneClick", scene, url) }

    suspend fun onSceneElementClick(scene: Int, button: Int) { call("onSceneElementClick", scene, button) }

    suspend fun onSceneDisplay(scene: Int, value: Int) { call("onSceneDisplay", scene, value) }

    suspend fun onSceneEvent(scene: Int, data: String?) { call("onSceneEvent", scene, data) }

    /** Sends the queued log lines now. */
    suspend fun flushLogs() { call("flushLogs") }

    /** Destroys the ad's instance on the JS side, then ends its session. */
    suspend fun destroyInstance() {
        if (session.resolvedOrNull() != null) call("destroyInstance")
        destroySession()
    }

    /** Ends this ad's session on the engine. */
    suspend fun destroySession() {
        val resolved = session.releaseForTeardown() ?: return
        val adId = resolved.adId
        if (adId != null) {
            resolved.registry?.unregister(adId)
            resolved.engine.evaluateJavaScript("${resolved.root}.destroy()")
        } else {
            resolved.engine.close()
        }
    }

    suspend fun release() = destroySession()

    /** Runs `<root>.<method>(args)`; the engine's reply, or null when it failed. */
    private suspend fun call(method: String, vararg args: Any?): String? {
        return try {
            val resolved = session.resolve()
            val script = "${resolved.root}.$method(${args.joinToString(", ") { jsValue(it) }})"
            when (val result = resolved.engine.evaluateJavaScript(script)) {
                is JavaScriptEngine.EvaluateSuccess -> result.result
                is JavaScriptEngine.EvaluateFailure -> {
                    internal?.logSessionEvent("ad-service-call-failed", result.error, method)
                    null
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            internal?.logSessionEvent("ad-service-call-failed", e.message, method)
            null
        }
    }

    private fun jsValue(value: Any?): String = when (value) {
        null -> "null"
        is Number, is Boolean -> value.toString()
        // Text that holds just one JSON object goes in as that object, written out again by JSONObject
        // so nothing else in it can run; any other text goes in as a string.
        is String -> (if (value.startsWith("{")) runCatching { JSONTokener(value).run { nextValue().takeIf { nextClean() == '\u0000' } } }.getOrNull() else null)
            ?.toString() ?: "`${value.escapeForJs()}`"
        else -> "`${value.toString().escapeForJs()}`"
    }
}

/** The ad's creative log. */
object CreativeLog {
    /** Reports a creative that could not be shown. */
    suspend fun badCreative(service: AdService, reason: String) {
        service.sendLog("bad-creative", null, null, System.currentTimeMillis(), reason)
    }
}

@JvmName("renderWithFallbackOf")
suspend fun <R> renderWithFallback(
    service: AdService,
    scenes: List<Scene>?,
    fallbackScene: Scene?,
    isSuccess: (R) -> Boolean,
    errorOf: (R) -> String?,
    render: suspend (List<Scene>?) -> R,
): R = service.renderWithFallback(scenes, fallbackScene, isSuccess, errorOf, render)

/**
 * Renders [scenes]; when that fails and there is a [fallbackScene], reports the failure and
 * renders the fallback instead.
 */
suspend fun <R> AdService.renderWithFallback(
    scenes: List<Scene>?,
    fallbackScene: Scene?,
    isSuccess: (R) -> Boolean,
    errorOf: (R) -> String?,
    render: suspend (List<Scene>?) -> R,
): R {
    val first = render(scenes)
    if (isSuccess(first) || fallbackScene == null) return first
    sendLog("render-fallback", null, null, System.currentTimeMillis(), errorOf(first))
    return render(listOf(fallbackScene))
}
