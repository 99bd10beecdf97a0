/*
 * Public entry object for the SDK, exposing static calls for Java and suspend calls for Kotlin.
 * The first initialize builds the Android services, the script modules and one script engine. It
 * wraps them in a single SolriviaMobileInternal, which every later call reuses until onDestroy
 * clears it. Every other call delegates to that instance through a safe call, so before initialize
 * they do nothing or yield null or an empty string. Callback variants launch on a lazily created
 * coroutine scope, which onDestroy cancels; the next call then makes a fresh one.
 */
package com.solrivia.mobile

import android.app.Application
import android.content.Context
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.FetchLogTransport
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.js.AdSessionRegistry
import com.solrivia.mobile.js.AndroidAppDataService
import com.solrivia.mobile.js.AndroidApplication
import com.solrivia.mobile.js.AndroidDeviceContextService
import com.solrivia.mobile.js.AndroidLocalStorage
import com.solrivia.mobile.js.JSBundleSource
import com.solrivia.mobile.js.JavaScriptModules
import com.solrivia.mobile.js.createJavaScriptEngine
import com.solrivia.mobile.js.logContextFromAppData
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.logger.FetchLogService
import com.solrivia.mobile.logger.LogSource
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Callback shapes for the non-suspending calls; the init result and the flag value may be null.
 */
typealias bidTokenCallback = (String) -> Unit
typealias flagCallback = (InitResult?) -> Unit
typealias flagValueCallback = (String?) -> Unit

object SolriviaMobile {

    @JvmStatic
    val VERSION: String
        get() = SolriviaMobileInternal.VERSION
    /**
     * Null until the first initialize and again after onDestroy, which is why each public call
     * guards it.
     */
    private var solriviaMobileInternal: SolriviaMobileInternal? = null
    /**
     * False both when no instance exists and when the instance reports it has not finished
     * initializing.
     */
    @JvmStatic
    val isInitialized: Boolean
        get() = solriviaMobileInternal?.isInitialized() == true

    @JvmStatic
    fun setSdkPlugin(sdkPlugin: SdkPlugin) {
        // The plugin is read only while the object graph is first built, so setting it after the
        // first initialize has no effect until onDestroy.
        InitParamsHolder.setSdkPlugin(sdkPlugin)
    }

    @JvmStatic
    fun initialize(context: Context, initParams: InitParams, callback: flagCallback) {
        // The callback runs inside the launched coroutine; if initialize throws, crashHandler
        // handles the exception and the callback is never called.
        ensureScope().launch { callback(initialize(context, initParams)) }
    }

    @JvmStatic
    suspend fun initialize(context: Context, initParams: InitParams): InitResult? {
        (context.applicationContext as? Application)
            ?.registerActivityLifecycleCallbacks(ForegroundActivityTracker)
        // The graph is built once; a repeat call keeps the first call's context, plugin and
        // services and only re-runs init with the new params.
        if (solriviaMobileInternal == null) {
            val resolvedSdkPlugin = InitParamsHolder.getSdkPlugin()
            val appDataService = AndroidAppDataService(context.applicationContext, InitParamsHolder)
            val webViewChannel = DefaultWebViewChannel()
            val network = Fetch()
            val fetchLogTransport = FetchLogTransport(network)
            val logService = FetchLogService(fetchLogTransport)
            val logContext = logContextFromAppData(appDataService)
            val deviceDataService = AndroidDeviceDataService(
                context = context.applicationContext,
                sdkPlugin = resolvedSdkPlugin
            )
            // The same registry instance is shared by the JS modules and SolriviaMobileInternal.
            val adSessionRegistry = AdSessionRegistry()
            val deviceModule = DeviceDataServiceModule(deviceDataService)
            val adDialogImpl = DefaultAdDialog(
                AndroidAdDialog(context.applicationContext, webViewChannel)
            )
            val localStorage = AndroidLocalStorage(context.applicationContext)
            val deviceContextService =
                AndroidDeviceContextService(context.applicationContext)
            val androidApplication =
                AndroidApplication(context.applicationContext)
            val javaScriptModules = JavaScriptModules(
                appData = appDataService,
                network = network,
                deviceData = deviceModule,
                adDialog = adDialogImpl,
                storage = localStorage,
                context = deviceContextService,
                application = androidApplication,
                webViewChannel = webViewChannel,
                installReferrer = NoOpStoreKit(),
                appAttribution = NoOpAdAttributionKit(),
                adSessionRegistry = adSessionRegistry,
                logger = logService,
                logContext = logContext
            )
            // The provider lambda returns the logContext computed once above, so later app data
            // changes are not reflected in it.
            val javaScriptEngine = createJavaScriptEngine(
                context = context.applicationContext,
                javaScriptModules = javaScriptModules,
                bundleSource = JSBundleSource(
                    context.applicationContext.cacheDir.absolutePath,
                    appDataService,
                    logService
                ),
                logService = logService,
                logContextProvider = { logContext }
            )
            val initialization = Initialization(javaScriptEngine)

            // appDataService here is InitParamsHolder itself, not the AndroidAppDataService given
            // to the script modules.
            solriviaMobileInternal = SolriviaMobileInternal(
                initialization = initialization,
                appDataService = InitParamsHolder,
                javaScriptEngine = javaScriptEngine,
                adSessionRegistry = adSessionRegistry,
                logService = logService,
                logContext = logContext
            )
        }
        // The non-null assertion holds because the branch above assigns the field whenever it was
        // null.
        return solriviaMobileInternal!!.init(initParams)
    }

    /**
     * Gets the flag value for given key
     *
     * @param key key to check
     * @param callback returns the value
     */
    @JvmStatic
    fun getFlag(key: String, callback: flagValueCallback) {
        // The callback receives null when the SDK is not initialized, as well as whatever null the
        // instance returns.
        ensureScope().launch { callback(solriviaMobileInternal?.getFlag(key)) }
    }

    /**
     * Request a bid token.
     *
     * @param params the params to be send for bid, must be not null
     */
    @JvmStatic
    fun getBidToken(params: BidTokenParams, callback: bidTokenCallback) {
        // Falls back to an empty string when not initialized, so the callback always gets a
        // non-null token.
        ensureScope().launch { callback(solriviaMobileInternal?.getBidToken(params) ?: "") }
    }

    @JvmStatic
    suspend fun getBidToken(params: BidTokenParams): String {
        return solriviaMobileInternal?.getBidToken(params) ?: ""
    }

    /**
     * Set privacy attributes
     *
     * @param params privacy params, may be null
     */
    @JvmStatic
    fun setPrivacyParams(params: PrivacyParams?) {
        // Ignored, not queued, when called before initialize.
        solriviaMobileInternal?.setPrivacyParams(params)
    }

    /**
     * Set custom properties
     *
     * @param props custom properties, may be null
     */
    @JvmStatic
    fun setCustomProps(props: Map<String, String>?) {
        // Ignored, not queued, when called before initialize.
        solriviaMobileInternal?.setCustomProps(props)
    }

    // params are optional; pass null to omit.
    @JvmStatic
    @JvmOverloads
    fun sendEvent(eventName: String, params: Map<String, Any>? = null, source: LogSource = LogSource.JS): Unit? =
        solriviaMobileInternal?.sendEvent(eventName, params, source)

    /**
     * Method to notify SDK that application is about to exit
     * Make sure you call this from onDestroy method
     */
    @JvmStatic
    fun onDestroy() {
        // Shut the instance down first, then drop it, so later calls see no instance. Cancelling
        // the scope next also cancels pending callback launches, whose callbacks then never run.
        solriviaMobileInternal?.onDestroy()
        solriviaMobileInternal = null

        detachScope()?.cancel()
    }

    /**
     * Exceptions from launched blocks are printed and otherwise swallowed, so one failed call does
     * not surface to the caller.
     */
    private val crashHandler = CoroutineExceptionHandler { _, exception ->
        exception.printStackTrace()
    }
    /**
     * Volatile for reads; writes go through the synchronized helpers below.
     */
    @Volatile
    private var scope: CoroutineScope? = null

    @Synchronized
    private fun ensureScope(): CoroutineScope {
        val current = scope
        // A cancelled scope reports inactive and is replaced rather than reused.
        if (current?.isActive == true) return current
        return newScope().also { scope = it }
    }

    /**
     * Returns the old scope and clears the field in one synchronized step, so ensureScope cannot
     * hand it out while it is being cancelled.
     */
    @Synchronized
    private fun detachScope(): CoroutineScope? = scope.also { scope = null }

    /**
     * Each scope gets its own SupervisorJob, so a failing child does not cancel its siblings or
     * the scope.
     */
    private fun newScope() = CoroutineScope(
        solriviaMain + CoroutineName("SolriviaMobile") + SupervisorJob() + crashHandler
    )
}
