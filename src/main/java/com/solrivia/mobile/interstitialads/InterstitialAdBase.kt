package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.BidResult
import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.ClickManager
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.OneShotAnswer
import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.SplitBidFlow
import com.solrivia.mobile.TestModeHelper
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.ads.CreativeLog
import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.ads.renderWithFallback
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.js.AdSessionHandle
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.solriviaMain
import com.solrivia.mobile.solriviaNowMs
import com.solrivia.mobile.blockedClickDetail
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

open class InterstitialAdBase(
  internal val adDialog: AdDialog,
  private val adViewController: AdViewController,
  private val deviceDataService: DeviceDataService,
  private val session: AdSessionHandle,
  private val testModeHelper: TestModeHelper,
  private val clickManager: ClickManager
) {
  /** Set while an ad is being shown; a split load is rejected meanwhile. */
  @Volatile
  internal var adShowing = false

  private val coroutineScope =
    CoroutineScope(
      solriviaMain + CoroutineName("SolriviaInterstitialAdBase") + SupervisorJob() + crashHandler
    )

  /** Scope for log and report calls, kept apart from [coroutineScope]. */
  internal val reportScope =
    CoroutineScope(solriviaMain + CoroutineName("SolriviaInterstitialReport") + SupervisorJob() + crashHandler)

  /** Set once by [destroy]. */
  @Volatile
  private var isDestroyed = false

  /** Tracked creative render, so a re-load cancels the prior one. */
  @Volatile
  private var creativeJob: Deferred<*>? = null

  /** Set once the server-side instance has been created. */
  @Volatile
  private var instanceCreated = false

  /** Orchestrates split bids and their loads. */
  private val splitBidFlow: SplitBidFlow<ShowDescriptor> by lazy {
    // The last argument yields an error only while an ad is showing. That is how split loads are
    // rejected during a show.
    SplitBidFlow(
      coroutineScope,
      adService,
      ::flowLogNow,
      reportScope,
      { isDestroyed },
      { error -> onFailed?.invoke(error) },
      ::startSplitRender,
      { AD_SHOWING_ERROR.takeIf { adShowing } }
    )
  }

  init {
    // The controller's scene-switch and dismiss requests are routed through this instance, so
    // switches are logged.
    adViewController.onSwitch = ::switchScene
    adViewController.onDismiss = ::dismiss
  }

  internal fun flowLog(event: String, detail: String? = null) {
    // The timestamp is taken before launching, so each log keeps the time of its event rather than
    // the time the report coroutine runs.
    val ts = solriviaNowMs()
    reportScope.launch { adService.sendLog(event, null, null, ts, detail) }
  }

  /** Like [flowLog], but flushes the log queue right after. */
  private fun flowLogNow(event: String, detail: String? = null) {
    val ts = solriviaNowMs()
    reportScope.launch {
      adService.sendLog(event, null, null, ts, detail)
      adService.flushLogs()
    }
  }

  /** Loads the creative scenes into the dialog, logging the render outcome. */
  internal suspend fun loadDialog(loadResult: AdService.LoadResult): AdDialog.LoadResult {
    flowLog("render-start")

    val events = buildDialogEvents(loadResult)

    // renders the scenes, falling back to the fallback scene on failure
    val result =
      renderWithFallback(
        adService,
        loadResult.scenes,
        loadResult.fallbackScene,
        { it is AdDialog.LoadSuccess },
        { (it as? AdDialog.LoadFailure)?.error }
      ) { scenes -> adDialog.load(AdDialog.LoadProps(scenes), events) }

    when (result) {
      is AdDialog.LoadSuccess -> flowLog("render-success")
      is AdDialog.LoadFailure -> flowLog("render-failure", result.error)
    }

    // onLoaded runs whether the render succeeded or failed.
    try {
      onLoaded?.invoke()
    } catch (e: CancellationException) {
      // Cancellation is rethrown so it is not logged as a publisher callback error.
      throw e
    } catch (throwable: Throwable) {
      flowLog("publisher-callback-threw", "onLoaded: ${throwable.message}")
      rethrowToHost(throwable)
    }

    adService.onAdLoad()
    return result
  }

  /** Logs a bad creative, then reports impression and close so the ad still finalizes. */
  internal suspend fun reportBadCreative(reason: String) {
    CreativeLog.badCreative(adService, reason)
    reportDisplayed()
    reportClosed()
  }

  internal fun reportDisplayed() {
    // The guard makes repeated calls a no-op until load or startSplitRender resets it for a new
    // creative.
    if (!displayReported) {
      displayReported = true
      flowLog("impression")
      reportScope.launch { adService.onAdDisplay() }
      try {
        onDisplayed?.invoke()
      } catch (e: CancellationException) {
        throw e
      } catch (throwable: Throwable) {
        flowLog("publisher-callback-threw", "onDisplayed: ${throwable.message}")
        rethrowToHost(throwable)
      }
    }
  }

  /** Report-once guard for the impression. */
  @Volatile
  private var displayReported = false

  internal fun reportClosed() {
    // This is cleared on every call, even when the close was already reported, so split loads are
    // accepted again.
    adShowing = false
    if (!closeReported) {
      closeReported = true
      flowLog("close")
      reportScope.launch { adService.onAdClose() }
      try {
        onClosed?.invoke()
      } catch (e: CancellationException) {
        throw e
      } catch (throwable: Throwable) {
        flowLog("publisher-callback-threw", "onClosed: ${throwable.message}")
        rethrowToHost(throwable)
      }
    }
  }

  /** Report-once guard for the close. */
  @Volatile
  private var closeReported = false

  /** show() was called without a loaded creative: report the failure. */
  private suspend fun reportShowWithoutLoad() {
    try {
      ensureInstance()
    } catch (e: CancellationException) {
      // A cancellation ends this report only if this coroutine itself was cancelled. Otherwise the
      // not-loaded failure is still reported.
      coroutineContext.ensureActive()
    }
    flowLog("show-request")
    flowLog("render-failure", "not loaded")
    try {
      onFailed?.invoke("not loaded")
    } catch (e: CancellationException) {
      throw e
    } catch (throwable: Throwable) {
      flowLog("publisher-callback-threw", "onFailed: ${throwable.message}")
      rethrowToHost(throwable)
    }
    adService.onAdError("not loaded")
  }

  internal fun switchScene(sceneIndex: Int) {
    flowLog("scene-switch", sceneIndex.toString())
    adDialog.switchScene(sceneIndex)
  }

  internal fun dismiss() {
    adDialog.dismiss()
  }

  var onClicked: (() -> Unit)? = null
  open var onClosed: (() -> Unit)? = null
  var onDisplayed: (() -> Unit)? = null
  var onFailed: ((error: String) -> Unit)? = null
  var onLoaded: (() -> Unit)? = null

  private var rewarded = false

  open fun isRewarded(): Boolean = rewarded

  /** Lazily built [AdService] for this ad. */
  internal val adService: AdService by lazy {
    AdService(SolriviaMobileInternal.getInstance(), session)
  }

  /**
   * Creates the server-side instance once; skipped after [destroy]. A cancellation rethrows only
   * if the calling coroutine itself is no longer active; other failures are ignored.
   */
  private suspend fun ensureInstance() {
    if (instanceCreated || isDestroyed) return
    try {
      adService.createInstance()
      instanceCreated = true
    } catch (e: CancellationException) {
      coroutineContext.ensureActive()
    } catch (_: Throwable) {
      // creation failure is ignored here
    }
  }

  /**
   * Marks the ad destroyed, cancels the creative render and the split flow, destroys the dialog,
   * then tears down the scopes and the instance on the shared destroy scope.
   */
  open fun destroy() {
    // A second destroy returns at once, so teardown runs only once.
    if (isDestroyed) return
    isDestroyed = true

    // The render is cancelled before the dialog is destroyed, so it does not keep loading into a
    // torn-down dialog.
    creativeJob?.cancel()
    creativeJob = null
    splitBidFlow.clear()

    try {
      adDialog.destroy()
    } catch (_: Throwable) {
      // dialog may already be torn down
    }

    // The scopes and the service are captured first because teardown runs on the shared destroy
    // scope, which outlives this instance. Reading adService here builds it if nothing built it
    // yet.
    val scope = coroutineScope
    val report = reportScope
    val service = adService
    launchDestroy {
      // The main scope is cancelled first, which stops loads and renders. Pending reports then get
      // up to REPORT_DRAIN_MS (2000 ms) before their scope is cancelled and the instance is
      // destroyed.
      scope.cancel()
      // give pending reports a bounded time to finish
      withTimeoutOrNull(REPORT_DRAIN_MS) { report.coroutineContext.job.children.toList().joinAll() }
      report.cancel()
      service.destroyInstance()
    }
  }

  private data class ShowDescriptor(val result: AdService.Result.Success)

  /** Bids and loads an ad; the callback receives the result once. */
  fun load(loadParams: LoadParams = LoadParams(), callback: (result: InterstitialLoadResult) -> Unit) {
    val answer = OneShotAnswer(callback)
    coroutineScope.launch { answer(load(loadParams)) }.invokeOnCompletion { e ->
      if (e != null) {
        // A cancelled job, such as one whose scope was cancelled by destroy, is answered as
        // destroyed. OneShotAnswer keeps the callback to a single result even if the body already
        // answered.
        if (e is CancellationException) answer(InterstitialLoadFailure("Instance is destroyed"))
        else answer(InterstitialLoadFailure(e.message ?: "load failed"))
      }
    }
  }

  suspend fun load(loadParams: LoadParams = LoadParams()): InterstitialLoadResult {
    val def =
      coroutineScope.async {
        flowLog("bid-start")
        ensureInstance()

        // a re-load cancels the prior creative render
        creativeJob?.cancel()
        creativeJob = null

        // reset the one-shot report guards for the new creative
        displayReported = false
        closeReported = false

        val (width, height) = deviceDataService.screenVirtualWidthAndHeight
        val params = AdService.LoadParams.from(
          loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode)),
          AdSize(width, height), isRewarded()
        )
        when (val result = adService.load(params)) {
          is AdService.Result.Success -> {
            flowLog("bid-success")
            // The render starts in the background, and success is returned right after the bid.
            // show() waits on this job before displaying.
            creativeJob = coroutineScope.async { loadDialog(result.loadResult) }
            InterstitialLoadSuccess(result.loadResult.responseInfo ?: ResponseData())
          }
          is AdService.Result.Failure -> {
            flowLog("bid-failure", result.error)
            InterstitialLoadFailure(result.error ?: "unknown error")
          }
        }
      }

    // If the scope has been cancelled, await throws CancellationException to the caller instead of
    // returning a failure.
    return def.await()
  }

  fun bid(loadParams: LoadParams = LoadParams(), callback: (bidResult: com.solrivia.mobile.BidResult) -> Unit) {
    splitBidFlow.bid(callback) { bid(loadParams) }
  }

  suspend fun bid(loadParams: LoadParams = LoadParams()): com.solrivia.mobile.BidResult {
    ensureInstance()

    val (width, height) = deviceDataService.screenVirtualWidthAndHeight
    val params = AdService.LoadParams.from(
      loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode)),
      AdSize(width, height), isRewarded(), true
    )
    // A successful bid is kept as a ShowDescriptor so that a later load can render it.
    return splitBidFlow.bid(params) { ShowDescriptor(it) }
  }

  /** Renders a bid previously returned by [bid]. */
  fun load(bidResult: com.solrivia.mobile.BidResult.Success) {
    splitBidFlow.load(bidResult)
  }

  /** Renders the creative for one split bid, superseding any in-flight creative render. */
  private fun startSplitRender(requestId: String, descriptor: ShowDescriptor) {
    creativeJob?.cancel()
    // These guards are reset the same way load resets them, so the new creative reports its own
    // impression and close.
    displayReported = false
    closeReported = false
    creativeJob =
      coroutineScope.async {
        splitBidFlow.renderGuard({ e -> AdDialog.LoadFailure(e.message ?: e.toString()) }) {
          loadDialog(descriptor.result.loadResult)
        }
      }
  }

  /** Builds the dialog event callbacks for the given load result. */
  private fun buildDialogEvents(loadResult: AdService.LoadResult) =
    AdDialog.Events(
      { sceneIndex, value -> reportScope.launch { adService.onSceneDisplay(sceneIndex, value) } },
      { sceneIndex, data ->
        val scene = loadResult.scenes?.getOrNull(sceneIndex) as? WebViewScene
        // If processClick throws, the click is treated as allowed and is still counted.
        val proceed = try {
          clickManager.processClick(data, scene?.clickBrowser, scene?.aak, scene?.skadn)
        } catch (e: Exception) {
          flowLog("click", "processClick failed: ${e.message}")
          true
        }
        if (!proceed) {
          flowLog("ad-navigation-blocked", blockedClickDetail(data))
        } else {
          flowLog("click")
          // onClicked has no try here. An exception from it goes to crashHandler, and the
          // supervisor job keeps the scope alive.
          reportScope.launch {
            adService.onAdClick(sceneIndex, data)
            onClicked?.invoke()
          }
        }
      },
      { _, detail -> flowLog("ad-navigation-blocked", detail) },
      { sceneIndex, data -> reportScope.launch { adService.onSceneEvent(sceneIndex, data) } }
    )

  fun show() {
    val job = creativeJob
    // The job is null before any load, after destroy, and after a failed bid, because a load
    // clears it before bidding.
    if (job == null) {
      reportScope.launch { reportShowWithoutLoad() }
      return
    }

    flowLog("show-request")
    adShowing = true

    coroutineScope.launch {
      // If the render was cancelled by a re-load or by destroy, await throws, so this launch ends
      // without showing or reporting.
      try {
        job.await()
      } catch (e: Throwable) {
        adShowing = false
        throw e
      }

      // An exception from show is treated as a bad creative, so an impression and a close are
      // still reported.
      val renderError = try {
        adDialog.show()
        null
      } catch (e: CancellationException) {
        throw e
      } catch (throwable: Throwable) {
        throwable.message ?: throwable.toString()
      }

      if (renderError != null) {
        reportBadCreative(renderError)
        return@launch
      }

      reportDisplayed()
    }
  }

  companion object {
    private const val AD_SHOWING_ERROR = "Load failure: an ad is currently showing"
    private const val REPORT_DRAIN_MS = 2000L

    /**
     * This handler only prints the stack trace. Failures in launched report or render work do not
     * reach the host.
     */
    private val crashHandler = CoroutineExceptionHandler { _, exception -> exception.printStackTrace() }

    /** Outlives the instance's own scopes so teardown can finish after they are cancelled. */
    private val destroyScope =
      CoroutineScope(CoroutineName("SolriviaInterstitialDestroy") + SupervisorJob() + crashHandler)

    private fun launchDestroy(block: suspend CoroutineScope.() -> Unit): Job =
      destroyScope.launch(solriviaMain, block = block)
  }
}
