/*
 * Runs one ad load cycle for a content request. loadAd checks the retry delay and posts
 * performLoad to a background handler. performLoad validates and registers the request, sends a
 * start event, and starts the request with this loader as its callback. Success and failure arrive
 * through the MediationAdLoadCallback methods. A bid triggers a second content load, a final ad is
 * applied on the main thread after a delay, and a failure records an event, may schedule a reload
 * and notifies the subclass. The loading and loaded flags, loadMode and the single loadJob are
 * shared by all of these steps.
 */
package com.velvovik.internal.content

import android.content.Context
import android.util.Log
import com.velvovik.internal.content.nativead.ContentRequest
import com.velvovik.internal.content.screen.RewardedAdUnit
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.AdRegistry
import com.velvovik.internal.services.Services
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

/**
 * Base class for format-specific loaders, which implement onAdLoaded and onAdFailed and may
 * override the hooks and retry delay.
 */
internal abstract class ContentAdLoader(
    context: Context?,
    @JvmField val request: ContentRequest
) : MediationAdLoadCallback {

    /**
     * Held only until performLoad, which passes it to Services.initContext on a first load and
     * then sets it to null.
     */
    @JvmField
    var context: Context? = context

    // Mode 5 marks that the failure callback is in progress
    @JvmField
    var loadMode: Int = 0

    /**
     * True only for ad view formats and when the global loading mode is not 5.
     */
    @JvmField
    var autoReload = request.format.isAdView && CAS.settings.loadingMode != 5

    /**
     * Incremented by each scheduleAutoReload and reset to 0 when an ad with a non-negative
     * costPerMille is applied.
     */
    @JvmField
    var retryCount = 0

    /**
     * True from the start of performLoad until a final success or a failure; performLoad ignores
     * calls while this or loaded is set.
     */
    @JvmField
    var loading = false

    /**
     * Set by a final onAdLoadSuccess and cleared in applyAd.
     */
    @JvmField
    var loaded = false

    @JvmField
    var loader: MediationAdLoader? = null

    /**
     * The single pending handler job; code that schedules a new job cancels the old one first.
     */
    @JvmField
    var loadJob: CASJob? = null

    override val logTag: String get() {
        return request.format.label
    }

    open fun onAdapterInitialized(mainAdapter: MainAdAdapter) {
    }

    open fun onAdLoadError(error: AdError?) {
    }

    open fun getRetryDelay(): Int {
        return Services.getRetryDelay()
    }

    abstract fun onAdLoaded(ad: MediationAd)

    abstract fun onAdFailed(error: AdError)

    /**
     * Keeps the loader so onAdLoadFailure can destroy it, and calls onAdapterInitialized only for
     * a MainAdAdapter that is already initialized.
     */
    final override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader) {
        this.loader = loader
        val adapter = this.request.adapterBase
        if (adapter is MainAdAdapter && adapter.isInitialized) {
            onAdapterInitialized(adapter)
        }
    }

    final override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        debug(this, "Failed: $error", Log.WARN)
        loading = false

        // On TIMEOUT the loader is neither destroyed nor cleared.
        if (error != AdError.TIMEOUT) {
            try {
                (loader as? MediationAd)?.destroy()
            } catch (e: AssertionError) {
                // AssertionError propagates, while any other throwable from destroy is only
                // logged.
                throw e
            } catch (e: Throwable) {
                debug(this, "On Destroy ad " + Log.getStackTraceString(e), Log.ERROR)
            }
            loader = null
        }

        loadJob?.cancelJob()
        loadJob = null

        val contentRequest = this.request
        // Here request is the parameter, so the adapter is looked up by its casId, while format
        // and latency come from this.request.
        AdapterRegistry.findAdapter(request.casId)?.let { adapter ->
            val job = adapter.config.events.getJob(1)
            if (job != null) {
                job.format = contentRequest.format
                val params = job.params
                params.key("error_code")
                params.value(error.code)
                params.key("latency")
                params.value(contentRequest.latency())

                // Modes 0 to 3 map to one letter; any other mode, including 5, leaves out the
                // load_mode key.
                when (loadMode) {
                    0 -> "M"
                    1 -> "A"
                    2 -> "R"
                    3 -> "I"
                    else -> null
                }?.let {
                    params.key("load_mode")
                    params.valueString(it)
                }
                CASHandler.work(job)
            }
        }

        // A reload is scheduled before the subclass hook and the failure notification run.
        if (autoReload) scheduleAutoReload()
        onAdLoadError(error)
        notifyFailure(error)
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        loadJob?.cancelJob()
        loadJob = null

        // A bid is not a final ad: its content is loaded with this loader as the callback, so
        // loading stays true and these callbacks fire again. An exception from loadAdContent is
        // routed into onAdLoadFailure.
        if (ad is MediationAdBid) {
            if (isDebugLogEnabled(this, Log.VERBOSE)) debug(
                this,
                "${ad.sourceName}: Loaded bid, init load ad content",
                Log.VERBOSE
            )
            val contentRequest = MediationAdFactory.buildRequest(ad, this, request)
            try {
                ad.loadAdContent(contentRequest, 0.0, 0)
            } catch (e: Throwable) {
                onAdLoadFailure(contentRequest, ThrowableAdError("Load ad content", e))
            }
            return
        }

        loader = null
        loaded = true
        loading = false
        // Passing null to onAdLoadError tells the subclass that the previous error no longer
        // applies.
        onAdLoadError(null)

        val delay = getRetryDelay()
        if (delay > 0) debug(this, "Wait of loaded callback after $delay ms", Log.DEBUG)

        val weakRef = WeakReference(this)
        loadJob?.cancelJob()
        // Delivers the ad on the main thread after getRetryDelay ms; the job holds only a weak
        // reference to this loader.
        loadJob = CASHandler.main(delay, AdApplyJob(weakRef, ad))
    }

    fun loadAsync() {
        CASHandler.post { startLoad(this) }
    }

    open fun loadAd(context: Context?, mode: Int) {
        // notifyLoadFailed sets mode 5 while onAdFailed runs, so a loadAd call made from inside
        // that callback is rejected here.
        if (loadMode == 5) {
            debug(
                this,
                "Loading a new ad directly from the onAdFailedToLoad() callback is not " +
                        "supported. Please implement controlled retry logic to prevent continuous " +
                        "failed ad requests, especially in cases of poor or limited network connectivity.",
                Log.ERROR
            )
            return
        }
        loadMode = mode
        val delay = getRetryDelay()
        // A delay above 60000 ms defers loading by the excess. For example, 180000 ms gives an
        // automatic reload after 120000 ms when autoReload is set and no ad is loaded. Otherwise
        // the log reports 2 minutes and the load fails with AdError(11).
        if (delay > 60000) {
            if (autoReload) {
                val getDelay = delay - 60000
                if (!loaded) {
                    debug(this, "Wait of automatic load ad after $getDelay ms", Log.DEBUG)
                    loadJob?.cancelJob()

                    val weakRef = WeakReference(this)
                    loadJob = CASHandler.post(getDelay, AutoReloadJob(weakRef))
                }
            } else {
                debug(
                    this,
                    "Load ad will be available in ${(delay - 60000) / 60000} minutes",
                    Log.DEBUG
                )
                notifyFailure(AdError(11))
            }
            return
        }
        // A null context keeps the one already stored.
        if (context != null) this.context = context
        debug(this, "Load ad instance [Mode $mode]", Log.DEBUG)
        loadAsync()
    }

    open fun performLoad(format: AdFormat) {
        if (loading || loaded) {
            debug(
                this,
                "Loading Ad in progress, please wait for the load response",
                Log.DEBUG
            )
            return
        }

        // An empty CAS ID fails through onAdLoadFailure, so the failure event, auto reload and
        // notification still run.
        if (request.casId.isEmpty()) {
            onAdLoadFailure(
                request,
                AdError(
                    10,
                    "The CAS ID cannot be empty. You can use `BuildConfig.APPLICATION_ID` " +
                            "to set CAS ID for your application or `demo` to test integration."
                )
            )
            return
        }

        loadJob?.cancelJob()
        loadJob = null
        loading = true

        request.format = format
        // A null registry marks the first load of this request; context setup and AdRegistry
        // registration happen only then.
        val needInit = request.registry == null
        if (needInit) {
            context?.let { Services.initContext(it) }
        }
        // The stored context is cleared on every pass, whether or not it was used.
        context = null
        if (Services.contextService.context == null) {
            onAdLoadFailure(request, AdError("Application context not found"))
            return
        }

        val adapter = AdapterRegistry.getAdapterOrCreate(request.casId)
        if (needInit) {
            if (format.isAdView && request is MediationBannerAdRequest) {
                AdRegistry.register(Services.context, request)
            } else {
                AdRegistry.register(Services.context, format.bit, request.casId)
            }
        }
        request.adapterBase = adapter
        request.registry = AdapterRegistry.registry
        request.sourceName = "Core"
        request.result = null

        if (adapter.initStarted == null) debug(
            Services,
            "Ad load was called before CAS SDK initialization started",
            Log.WARN
        )

        // Rewarded units report the REWARDED format in the start event, whatever request.format
        // holds.
        val currentFormat = if (this is RewardedAdUnit) {
            AdFormat.REWARDED
        } else {
            request.format
        }

        adapter.config.events.getJob(0)?.let {
            it.format = currentFormat
            val params = it.params
            when (loadMode) {
                0 -> "M"
                1 -> "A"
                2 -> "R"
                3 -> "I"
                else -> null
            }?.let { mode ->
                params.key("load_mode")
                params.valueString(mode)
            }
            it.run()
        }
        // The callback is set before start so that every result reaches this loader.
        request.setCallback(this)
        request.start()
    }

    open fun applyAd(ad: MediationAd, applyJob: AdApplyJob) {
        loaded = false
        // A negative costPerMille is treated as back fill: retryCount is kept and, with
        // autoReload, another load is scheduled.
        if (ad.costPerMille < 0.0) {
            if (isDebugLogEnabled(this, Log.DEBUG)) {
                debug(this, ad.sourceName + ": Apply back fill ad", Log.DEBUG)
            }
            if (autoReload) {
                scheduleAutoReload()
            }
        } else {
            retryCount = 0
        }
        try {
            onAdLoaded(ad)
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug(this, "On Ad Loaded " + Log.getStackTraceString(e), Log.ERROR)
        }
    }

    fun notifyFailure(error: AdError) {
        CASHandler.main {
            notifyLoadFailed(this, error)
        }
    }

    fun scheduleAutoReload() {
        // Stops once retryCount exceeds 50 or an ad is loaded.
        if (retryCount > 50 || loaded) return
        retryCount++
        val collector = AdapterRegistry.findAdapter(request.casId)
        val retryDelay = collector?.config?.params?.getIntParameter(
            "reload_delay_sec",
            6
        ) ?: 6
        // The delay grows linearly; with reload_delay_sec 6, the third retry waits 6 * 1000 * 3 =
        // 18000 ms.
        val delay = retryDelay * 1000 * retryCount
        if (!loaded) {
            debug(
                this,
                "Wait of automatic load ad after $delay ms",
                Log.DEBUG
            )
            loadJob?.cancelJob()
            val weakRef = WeakReference(this)
            loadJob = CASHandler.post(delay, AutoReloadJob(weakRef))
        }
    }

    companion object {
        @JvmStatic
        fun startLoad(loader: ContentAdLoader) {
            loader.performLoad(loader.request.format)
        }

        @JvmStatic
        fun notifyLoadFailed(loader: ContentAdLoader, error: AdError) {
            // Mode 5 marks the callback in progress and is reset to 0 afterwards, unless the
            // callback changed loadMode.
            loader.loadMode = 5
            try {
                loader.onAdFailed(error)
            } catch (e: AssertionError) {
                throw e
            } catch (e: Throwable) {
                debug(
                    loader,
                    "On Ad Failed " + Log.getStackTraceString(e),
                    Log.ERROR
                )
            }
            if (loader.loadMode == 5) {
                loader.loadMode = 0
            }
        }
    }
}
