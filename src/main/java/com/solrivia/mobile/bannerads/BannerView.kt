/*
 * Fetches a banner ad through AdService, renders its WebView scenes into child AdViews, and
 * reports the ad's lifecycle both to the publisher callbacks and back to the service. There are
 * two ways in: the one-step load, which bids and then renders in the background, and the split
 * flow, where bid and load(BidResult.Success) go through BannerSplitBidController, which calls
 * startSplitRender. Both paths end in show, which renders, attaches scene 0, fires onLoaded and
 * starts a viewability watch that fires the display event. renderJob, sceneResults and
 * displayDeadlineMs are shared between these paths. destroy cancels them and hands the final
 * teardown to a companion scope that outlives the instance.
 */
package com.solrivia.mobile.bannerads

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.solrivia.mobile.AndroidClickManager
import com.solrivia.mobile.AndroidTestModeHelper
import com.solrivia.mobile.BidResult
import com.solrivia.mobile.BidTtl
import com.solrivia.mobile.solriviaMain
import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.solriviaNowMs
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.OneShotAnswer
import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.TestModeHelper
import com.solrivia.mobile.ads.AdChoicesPlacement
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.ads.AdView
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.CreativeLog
import com.solrivia.mobile.ads.renderWithFallback
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.ads.ViewabilityTracker
import com.solrivia.mobile.ads.scene.Scene
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.interstitialads.rethrowToHost
import com.solrivia.mobile.js.AdModuleSet
import com.solrivia.mobile.js.AdSessionHandle
import com.solrivia.mobile.js.PerAdEngineFactory
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.ktx.dpToPx
import com.solrivia.mobile.ktx.openExternalLink

import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement

/**
 * A FrameLayout that holds at most one attached scene view at a time; switchScene swaps which one
 * it is.
 */
class BannerView : FrameLayout {
  /**
   * Set only after a createInstance call that did not throw, so a failed attempt is retried by the
   * next bid or load.
   */
  @Volatile
  private var instanceCreated = false

  /**
   * onLoaded, onDisplayed and onClosed are called inside try blocks that log a throw and pass it
   * to rethrowToHost; onFailed is reached through the split-bid controller or through
   * load(bidResult) after destroy.
   */
  var onLoaded: (() -> Unit)? = null
  var onFailed: ((String) -> Unit)? = null
  var onDisplayed: (() -> Unit)? = null
  var onClicked: (() -> Unit)? = null
  var onClosed: (() -> Unit)? = null

  /**
   * Set once by destroy and never cleared; ensureInstance and fireDisplay check it.
   */
  @Volatile
  private var isDestroyed = false

  /**
   * The render in flight. A new load, each startSplitRender and destroy all cancel it, so a stale
   * render cannot replace the views of a newer ad.
   */
  @Volatile
  private var renderJob: Deferred<*>? = null

  /**
   * Runs loads and renders; destroy cancels it through a snapshot taken before the fields are
   * cleared.
   */
  private val coroutineScope = CoroutineScope(
    solriviaMain + CoroutineName("SolriviaBannerView") + SupervisorJob() + crashHandler
  )
  /**
   * Kept apart from coroutineScope so click, display and close reports still finish after loads
   * are cancelled; destroy cancels it only after REPORT_DRAIN_MS.
   */
  private val reportScope = CoroutineScope(
    solriviaMain + CoroutineName("SolriviaBannerReport") + SupervisorJob() + crashHandler
  )

  /**
   * destroy nulls these three fields; methods copy them into locals or return DESTROYED when they
   * are null.
   */
  private var session: AdSessionHandle? = null
  private var adService: AdService? = null
  private var splitBid: BannerSplitBidController? = null
  private val adViewController = AdViewController()
  private val webViewChannel = DefaultWebViewChannel()
  private val adDialog = AndroidAdDialog(
    context.applicationContext, webViewChannel,
  )

  internal val clickManager = AndroidClickManager(context)
  private val testModeHelper: TestModeHelper = AndroidTestModeHelper()
  /**
   * One result per WebViewScene of the last render, in scene order, so switchScene and click
   * reports can use the same index.
   */
  private var sceneResults: List<AdView.LoadResult> = emptyList()

  /**
   * Saved by show; switchScene converts its height from dp to px for the child view.
   */
  private var adSize: AdSize? = null
  /**
   * An elapsedRealtime value in ms after which the display watch gives up; null while no watch is
   * active.
   */
  private var displayDeadlineMs: Long? = null
  /**
   * Uses containerViewable, so a container with no child view never counts as viewable.
   */
  private val displayTracker =
    ViewabilityTracker(Companion::containerViewable)

  /**
   * Wires the ad session: the engine factory lambda gets the module set and builds a per-ad engine
   * on the application context. The split-bid controller's renders go to startSplitRender, and the
   * scene switch and dismiss requests from the ad go to this view.
   */
  constructor(context: Context) : super(context) {
    val handle = AdSessionHandle(
      AdModuleSet(
        DefaultAdDialog(adDialog),
        adViewController,
        webViewChannel,
        NoOpStoreKit(),
        NoOpAdAttributionKit(),
      )
    ) { ms ->
      PerAdEngineFactory.create(
        this@BannerView.context.applicationContext,
        ms,
        AndroidDeviceDataService(this@BannerView.context.applicationContext, InitParamsHolder.sdkPlugin),
      )
    }
    session = handle
    val service = AdService(SolriviaMobileInternal.instance, handle)
    adService = service
    val controller = BannerSplitBidController(
      service, coroutineScope, reportScope,
    )
    // The lambda reads onFailed when a failure happens, so a callback the publisher assigns after
    // construction is still used.
    controller.onFailed = { onFailed?.invoke(it) }
    controller.onRender = ::startSplitRender
    splitBid = controller
    adViewController.onSwitch = ::switchScene
    adViewController.onDismiss = ::dismiss
  }

  /**
   * Same wiring as the one-argument constructor; only the super call differs.
   */
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    val handle = AdSessionHandle(
      AdModuleSet(
        DefaultAdDialog(adDialog),
        adViewController,
        webViewChannel,
        NoOpStoreKit(),
        NoOpAdAttributionKit(),
      )
    ) { ms ->
      PerAdEngineFactory.create(
        this@BannerView.context.applicationContext,
        ms,
        AndroidDeviceDataService(this@BannerView.context.applicationContext, InitParamsHolder.sdkPlugin),
      )
    }
    session = handle
    val service = AdService(SolriviaMobileInternal.instance, handle)
    adService = service
    val controller = BannerSplitBidController(
      service, coroutineScope, reportScope,
    )
    controller.onFailed = { onFailed?.invoke(it) }
    controller.onRender = ::startSplitRender
    splitBid = controller
    adViewController.onSwitch = ::switchScene
    adViewController.onDismiss = ::dismiss
  }

  /**
   * Same wiring as the one-argument constructor; only the super call differs.
   */
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
    context, attrs, defStyleAttr
  ) {
    val handle = AdSessionHandle(
      AdModuleSet(
        DefaultAdDialog(adDialog),
        adViewController,
        webViewChannel,
        NoOpStoreKit(),
        NoOpAdAttributionKit(),
      )
    ) { ms ->
      PerAdEngineFactory.create(
        this@BannerView.context.applicationContext,
        ms,
        AndroidDeviceDataService(this@BannerView.context.applicationContext, InitParamsHolder.sdkPlugin),
      )
    }
    session = handle
    val service = AdService(SolriviaMobileInternal.instance, handle)
    adService = service
    val controller = BannerSplitBidController(
      service, coroutineScope, reportScope,
    )
    controller.onFailed = { onFailed?.invoke(it) }
    controller.onRender = ::startSplitRender
    splitBid = controller
    adViewController.onSwitch = ::switchScene
    adViewController.onDismiss = ::dismiss
  }

  /**
   * Same wiring as the one-argument constructor; only the super call differs.
   */
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
    context, attrs, defStyleAttr, defStyleRes
  ) {
    val handle = AdSessionHandle(
      AdModuleSet(
        DefaultAdDialog(adDialog),
        adViewController,
        webViewChannel,
        NoOpStoreKit(),
        NoOpAdAttributionKit(),
      )
    ) { ms ->
      PerAdEngineFactory.create(
        this@BannerView.context.applicationContext,
        ms,
        AndroidDeviceDataService(this@BannerView.context.applicationContext, InitParamsHolder.sdkPlugin),
      )
    }
    session = handle
    val service = AdService(SolriviaMobileInternal.instance, handle)
    adService = service
    val controller = BannerSplitBidController(
      service, coroutineScope, reportScope,
    )
    controller.onFailed = { onFailed?.invoke(it) }
    controller.onRender = ::startSplitRender
    splitBid = controller
    adViewController.onSwitch = ::switchScene
    adViewController.onDismiss = ::dismiss
  }

  // 懒创建：首次 load/bid 之前调用 createInstance。
  private suspend fun ensureInstance() {
    // Once the instance is created or the view is destroyed, later calls return at once.
    if (instanceCreated || isDestroyed) return
    try {
      // When adService is null the call is skipped and instanceCreated still becomes true.
      adService?.createInstance()
      instanceCreated = true
    } catch (e: CancellationException) {
      // Rethrows only if the calling coroutine is itself cancelled; a CancellationException raised
      // inside createInstance is dropped like other failures, leaving instanceCreated false.
      currentCoroutineContext().ensureActive()
    } catch (_: Throwable) {
    }
  }

  // 无可用 creative：记录坏素材后依次走 onLoaded/onDisplayed/onClosed 与 adLoad/adDisplay/adClose。
  private suspend fun reportBadCreative(reason: String) {
    // Returns silently after destroy. Each publisher callback is followed by its service report,
    // which is reached only if rethrowToHost returns normally.
    val service = adService ?: return
    CreativeLog.badCreative(service, reason)
    try {
      onLoaded?.invoke()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      flowLog("publisher-callback-threw", "onLoaded: ${e.message}")
      rethrowToHost(e)
    }
    service.onAdLoad()
    try {
      onDisplayed?.invoke()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      flowLog("publisher-callback-threw", "onDisplayed: ${e.message}")
      rethrowToHost(e)
    }
    service.onAdDisplay()
    try {
      onClosed?.invoke()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      flowLog("publisher-callback-threw", "onClosed: ${e.message}")
      rethrowToHost(e)
    }
    service.onAdClose()
  }

  // 渲染场景（失败时回退到 fallbackScene），成功后发 adLoad 并启动 display watch。
  internal suspend fun show(adSize: AdSize, loadResult: AdService.LoadResult) {
    // renderScenes is passed as the renderer, and the two lambdas tell renderWithFallback which
    // AdView.LoadResult counts as success and what error a failure carries.
    this.adSize = adSize
    val service = adService ?: return
    when (val result = service.renderWithFallback(
      loadResult.scenes,
      loadResult.fallbackScene,
      { it is AdView.LoadSuccess },
      { (it as? AdView.LoadFailure)?.error },
    ) { scenes -> renderScenes(scenes) }) {
      is AdView.LoadSuccess -> {
        // Scene 0 is attached because renderScenes returns the first scene's result as the overall
        // outcome.
        switchScene(0)
        flowLog("render-success")
        // 根据 expSec 推算 display 截止时刻。
        displayDeadlineMs =
          SystemClock.elapsedRealtime() + BidTtl.resolveSec(loadResult.responseInfo?.expSec) * 1000L
        // For example, if resolveSec gives 30, the deadline is now plus 30,000 ms; the tracker
        // gets this deadline along with an expiry callback that only logs.
        try {
          onLoaded?.invoke()
        } catch (e: CancellationException) {
          throw e
        } catch (e: Throwable) {
          flowLog("publisher-callback-threw", "onLoaded: ${e.message}")
          rethrowToHost(e)
        }
        service.onAdLoad()
        // Started only after service.onAdLoad() has returned, so this path reports adLoad before
        // any adDisplay.
        trackDisplay()
      }

      is AdView.LoadFailure -> reportBadCreative(result.error)
    }
  }

  fun pause() {}

  fun resume() {}

  fun destroy() {
    // Repeat calls do nothing. The watch and the render are stopped first so that nothing attaches
    // views or fires a display during teardown.
    if (isDestroyed) return
    isDestroyed = true
    cancelDisplayWatch()
    renderJob?.cancel()
    renderJob = null
    splitBid?.destroy()

    // 清引用之前先快照异步收尾所需的依赖。
    val co = coroutineScope
    val service = adService
    // Successful views are captured before sceneResults is cleared so they can still be destroyed
    // on destroyScope.
    val held = sceneResults.filterIsInstance<AdView.LoadSuccess>().map { it.view }
    sceneResults = emptyList()

    runCatching { removeAllViews() }
    session = null
    adService = null
    splitBid = null

    // launchDestroy runs on the companion destroyScope, which is not cancelled along with this
    // instance's scopes.
    launchDestroy { held.forEach { it.destroy() } }
    launchDestroy {
      // Cancelling the load scope ends pending suspend loads with CancellationException;
      // callback-style loads then answer DESTROYED.
      co.cancel()
      service?.release()
      // 给 reportScope 中未完成的上报留出时间，再取消。
      delay(REPORT_DRAIN_MS)
      // Runs REPORT_DRAIN_MS, which is 2000 ms, after release.
      reportScope.cancel()
    }
  }

  fun load(
    adSize: AdSize = AdSize.BANNER_320x50,
    loadParams: LoadParams = LoadParams(),
    callback: (BannerLoadResult) -> Unit
  ) {
    // 结果通过同一个 OneShotAnswer 回调，只回调一次；取消折算成 DESTROYED。
    val answer = OneShotAnswer(callback)
    coroutineScope.launch {
      // The suspend overload returns failures as values, so answer is normally called here.
      answer(load(adSize, loadParams))
    }.invokeOnCompletion { cause ->
      if (cause != null) {
        if (cause is CancellationException) answer(BannerLoadFailure(DESTROYED))
        else answer(
          BannerLoadFailure(
            cause.message ?: "load failed"
          )
        )
      }
    }
  }

  fun bid(
    adSize: AdSize = AdSize.BANNER_320x50,
    loadParams: LoadParams = LoadParams(),
    callback: (BidResult) -> Unit
  ) {
    // After destroy the callback runs at once on the caller's thread with DESTROYED.
    val controller = splitBid ?: return callback(BidResult.Failure(DESTROYED))
    // The controller receives the publisher callback together with a lambda that runs the suspend
    // overload.
    controller.bid(callback) { bid(adSize, loadParams) }
  }

  suspend fun bid(
    adSize: AdSize = AdSize.BANNER_320x50,
    loadParams: LoadParams = LoadParams(),
  ): BidResult {
    val controller = splitBid ?: return BidResult.Failure(DESTROYED)
    // Makes sure createInstance has been tried before the first bid request.
    ensureInstance()
    return controller.bid(bidLoadParams(adSize, loadParams))
  }

  @Suppress("ReturnCount")
  fun load(bidResult: BidResult.Success) {
    // After destroy, onFailed gets DESTROYED; the elvis to Unit keeps the expression a Unit
    // whether or not onFailed is set.
    val controller = splitBid ?: return onFailed?.invoke(DESTROYED) ?: Unit
    controller.load(bidResult)
  }

  /**
   * Resolves test mode through testModeHelper; compared with the params in the one-step load, it
   * passes an extra trailing true to from.
   */
  private fun bidLoadParams(
    adSize: AdSize,
    loadParams: LoadParams,
  ): AdService.LoadParams = AdService.LoadParams.from(
    loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode)),
    adSize,
    false,
    true,
  )

  // bid 成功后的渲染，由 BannerSplitBidController 触发；会取消上一轮渲染。
  internal fun startSplitRender(requestId: String, descriptor: BannerSplitBidController.ShowDescriptor) {
    // Cancels the previous render and display watch so only the newest descriptor renders and gets
    // tracked.
    renderJob?.cancel()
    cancelDisplayWatch()
    renderJob = coroutineScope.async {
      // If destroy has run before this starts, splitBid is null and nothing renders.
      val controller = splitBid ?: return@async
      // show is the second block given to renderGuard; the first block is empty.
      controller.renderGuard(
        { },
        { show(descriptor.adSize, descriptor.loadResult) },
      )
    }
  }

  suspend fun load(
    adSize: AdSize = AdSize.BANNER_320x50,
    loadParams: LoadParams = LoadParams(),
  ): BannerLoadResult {
    // Runs in coroutineScope and awaits the result, so destroy cancelling that scope ends this
    // call with CancellationException.
    return coroutineScope.async<BannerLoadResult> {
      renderJob?.cancel()
      renderJob = null
      ensureInstance()
      // Clears any watch from the previous ad so its impression cannot fire while the new one
      // loads.
      cancelDisplayWatch()
      val service = adService ?: return@async BannerLoadFailure(DESTROYED)
      val params = AdService.LoadParams.from(loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode)), adSize, false)
      when (val result = service.load(params)) {
        is AdService.Result.Success -> {
          flowLog("bid-success")
          // 渲染在后台进行，保留 renderJob 供 destroy / 下一次 load 取消。
          renderJob = coroutineScope.async {
            show(adSize, result.loadResult)
          }
          // Returns success once the bid succeeds, before rendering ends; a failed render shows up
          // only through the bad-creative callbacks.
          BannerLoadSuccess(result.loadResult.responseInfo ?: ResponseData())
        }

        is AdService.Result.Failure -> {
          flowLog("bid-failure", result.error)
          // A null error is reported as "unknown error".
          BannerLoadFailure(result.error ?: "unknown error")
        }
      }
    }.await()
  }

  /**
   * sceneIndex is captured so every click report names the scene it came from.
   */
  private fun createAdView(scene: WebViewScene, sceneIndex: Int): AdView {
    return AdView(
      context,
      scene,
      webViewChannel,
      jsInterfaceFactory = { BannerMraidJsInterface(it) }).apply {
      // adService is read at click time, so clicks after destroy report nothing.
      onClick = { click ->
        val service = adService
        reportScope.launch { service?.onAdClick(sceneIndex, click) }
      }
      // The ad's close button takes the same dismiss path that the JS controller uses.
      onCloseClick = this@BannerView::dismiss
      adChoicesPlacement = AdChoicesPlacement.BANNER
      onAdChoicesClick = { url ->
        context.openExternalLink(url)
      }
      onWebViewNavigationBlocked = { detail ->
        flowLog("ad-navigation-blocked", detail)
      }
      // The click time is taken before the launch, so the reported time is the tap, not the moment
      // the coroutine runs.
      onWebViewClick = { url ->
        val service = adService
        val clickTimeMs = solriviaNowMs()
        reportScope.launch {
          // Order: the click is handled, then reported, then the publisher is told.
          clickManager.handleClick(url, scene)
          service?.onWebViewClick(sceneIndex, clickTimeMs)
          this@BannerView.onClicked?.invoke()
        }
      }
      onSwitchScene = this@BannerView::switchScene
    }
  }

  private suspend fun renderScenes(input: List<Scene>?): AdView.LoadResult {
    // Scenes that are not WebViewScene are dropped, and null input is treated as empty.
    val htmlScenes = input?.filterIsInstance<WebViewScene>().orEmpty()
    // With nothing to render, the old views are destroyed and sceneResults is emptied, so any
    // later switchScene does nothing.
    if (htmlScenes.isEmpty()) {
      destroySceneViews(sceneResults.filterIsInstance<AdView.LoadSuccess>().map { it.view })
      sceneResults = emptyList()
      return AdView.LoadFailure("scenes is empty")
    }
    // Every scene is loaded in order, and failed ones stay in the list so indices still match
    // scene numbers.
    val results = htmlScenes.mapIndexed { index, scene ->
      val viewResult = createAdView(scene, index).load()
      if (viewResult is AdView.LoadFailure) {
        adService?.onSceneError(index, viewResult.error)
      }
      viewResult
    }
    // The previous render's views are replaced here, so they are destroyed first.
    destroySceneViews(sceneResults.filterIsInstance<AdView.LoadSuccess>().map { it.view })
    sceneResults = results
    // The first scene decides the outcome: for results [failure, success], the render counts as a
    // failure even though scene 1 loaded.
    return results.first()
  }

  // 广告已展示：onDisplayed 回调 + adDisplay 上报。
  private fun fireDisplay() {
    // Skipped after destroy; the callback and the adDisplay report run on reportScope.
    if (isDestroyed) return
    flowLog("impression")
    val service = adService
    reportScope.launch {
      try {
        onDisplayed?.invoke()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        flowLog("publisher-callback-threw", "onDisplayed: ${e.message}")
        rethrowToHost(e)
      }
      service?.onAdDisplay()
    }
  }

  private fun trackDisplay() {
    // Logs the ms left until the deadline, or null when there is none.
    flowLog("display-watch", "deadlineLeftMs=${displayDeadlineMs?.let { it - SystemClock.elapsedRealtime() }}")
    displayTracker.start(this, displayDeadlineMs, { flowLog("display-expired") }, { fireDisplay() })
  }

  private fun cancelDisplayWatch() {
    displayDeadlineMs = null
    displayTracker.cancel()
  }

  internal fun switchScene(scene: Int) {
    flowLog("scene-switch", scene.toString())
    // Out-of-range indices are ignored and the current view stays; with two results,
    // switchScene(2) returns before anything is removed.
    if (scene < 0 || scene >= sceneResults.size) return
    removeAllViews()
    // A failed scene leaves the container empty, because its views were already removed.
    val loaded = sceneResults[scene] as? AdView.LoadSuccess ?: return
    // For example, a height of 50 dp becomes 50 times the screen density in px; with no adSize the
    // height is WRAP_CONTENT.
    val adHeight = adSize?.height?.let { it.dpToPx(context).toInt() }
      ?: ViewGroup.LayoutParams.WRAP_CONTENT
    addView(loaded.view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adHeight))
  }

  internal fun dismiss() {
    flowLog("close")
    // The service is snapshotted before the launch; removing the views and cancelling the watch
    // happen inside the coroutine on reportScope.
    val service = adService
    reportScope.launch {
      cancelDisplayWatch()
      removeAllViews()
      try {
        onClosed?.invoke()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        flowLog("publisher-callback-threw", "onClosed: ${e.message}")
        rethrowToHost(e)
      }
      service?.onAdClose()
    }
  }

  internal fun flowLog(event: String, detail: String? = null) {
    // The timestamp is taken at call time; after destroy adService is null, so nothing is sent.
    val now = solriviaNowMs()
    val service = adService
    reportScope.launch { service?.flowLog(event, now, detail) }
  }

  companion object {
    /**
     * Failure message returned or passed to callbacks once the view is destroyed.
     */
    private const val DESTROYED = "Instance is destroyed"
    private const val REPORT_DRAIN_MS = 2000L

    /**
     * Shared by every scope here; uncaught coroutine failures are only printed, so they do not
     * crash the host.
     */
    private val crashHandler = object : CoroutineExceptionHandler,
      AbstractCoroutineContextElement(CoroutineExceptionHandler.Key) {
      override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
      }
    }

    // 不随单个实例取消的 scope，用于 destroy 之后的异步收尾。
    private val destroyScope = CoroutineScope(
      CoroutineName("SolriviaBannerDestroy") + SupervisorJob() + crashHandler,
    )

    /**
     * destroyScope has no dispatcher of its own, so teardown is dispatched on solriviaMain
     * explicitly.
     */
    private fun launchDestroy(block: suspend CoroutineScope.() -> Unit): Job =
      destroyScope.launch(solriviaMain, block = block)

    /**
     * Needs at least one child, so after dismiss, a failed switch or destroy the container never
     * counts as viewable.
     */
    internal fun containerViewable(view: View): Boolean {
      val root = view as? ViewGroup
      return (root?.childCount ?: 0) > 0 && ViewabilityTracker.defaultIsViewable(view)
    }
  }
}
