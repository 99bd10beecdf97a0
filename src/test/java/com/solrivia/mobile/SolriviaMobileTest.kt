/*
 * Checks the SDK's lifecycle and how AdService passes strings into script. The first test
 * initializes with an app key, drains the main looper five times, and expects one success, the
 * stored key and a live internal instance, all cleared again by onDestroy. The second test builds
 * an AdService over a session whose engine records each script and answers true. It then checks
 * that an error text starting with a brace is sent quoted in backticks, while the scene event's
 * JSON is inserted as written.
 */
package com.solrivia.mobile

import android.os.Looper
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.js.AdModuleSet
import com.solrivia.mobile.js.AdSessionHandle
import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Solrivia SDK starts, becomes the instance its ads join, and stops on onDestroy. */
@RunWith(RobolectricTestRunner::class)
class SolriviaMobileTest {

    @Test
    fun sdkStartsAndStops() {
        val results = ArrayList<InitResult?>()
        SolriviaMobile.initialize(RuntimeEnvironment.getApplication(), InitParams("app-key")) { results += it }
        // Repeated drains let callbacks posted by earlier callbacks run as well.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle() }

        assertEquals(listOf<InitResult?>(InitSuccess), results)
        assertTrue(SolriviaMobile.isInitialized)
        assertEquals("app-key", InitParamsHolder.appKey)
        assertNotNull(SolriviaMobileInternal.instance)

        SolriviaMobile.onDestroy()
        assertFalse(SolriviaMobile.isInitialized)
        assertNull(SolriviaMobileInternal.instance)
    }

    @Test
    fun anAdServiceCallSendsATextStartingWithABraceAsAString() = runBlocking {
        val scripts = ArrayList<String>()
        val engine = object : JavaScriptEngine {
            override suspend fun evaluateJavaScript(script: String): JavaScriptEngine.EvaluateResult =
                JavaScriptEngine.EvaluateSuccess("true").also { scripts += script }
            override fun close() {}
        }
        val channel = DefaultWebViewChannel()
        val modules = AdModuleSet(DefaultAdDialog(AndroidAdDialog(RuntimeEnvironment.getApplication(), channel)), AdViewController(), channel, NoOpStoreKit(), NoOpAdAttributionKit())
        // The internal provider is set to give null, so no initialized SDK instance is needed for
        // these calls.
        val service = AdService(null, AdSessionHandle(modules) { engine }.apply { internalProvider = { null } })
        service.onSceneError(0, "{scene} failed to load")
        service.onSceneEvent(0, """{"type":"progress"}""")
        // The error text starts with a brace but is not JSON, and it goes out as a template string
        // rather than as an object literal.
        assertEquals(listOf("adService.onSceneError(0, `{scene} failed to load`)", """adService.onSceneEvent(0, {"type":"progress"})"""), scripts)
    }
}
