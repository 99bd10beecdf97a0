package com.dalsaLix.utils.helper.referral

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.manager.common.EnvironmentManager
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.domain.interactor.links.LinksInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.common.Environment
import com.dalsaLix.storage.domain.model.links.FirstLaunchAttribution
import com.dalsaLix.storage.domain.model.links.InstallFingerprint
import com.dalsaLix.storage.domain.model.links.LinkLookup
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.helper.AppVersionHelper
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.FileLog
import org.telegram.messenger.UserConfig
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Attributes installs and link openings to referral links.
 *
 * On the first launch it reads the install referrer; a code found there is resolved, otherwise
 * the install is matched by its fingerprint through `findLink`. A code from an opened link is
 * resolved through `resolveLink` and kept as pending until the answer is final.
 */
object LinkAttributionHelper : KoinComponent {

  private val linksInteractor: LinksInteractor by inject()
  private val preferenceHelper: PreferenceHelper by inject()
  private val schedulersProvider: SchedulersProvider by inject()
  private val taggedTimber = TaggedTimber("LinkAttribution")

  /** Alive only while the one-shot install-referrer + probe read for this install is in flight. */
  private var firstLaunchDisposable: Disposable = Disposables.disposed()

  /** In-flight resolve calls by code, so a link delivered twice is not resolved twice. */
  private val resolving = mutableMapOf<String, Disposable>()

  /**
   * Attributes an intent carrying a link. Returns `true` when it carried a link of the current
   * environment that was opened by the user rather than replayed.
   */
  @JvmStatic
  fun handleIntent(intent: Intent, replayed: Boolean): Boolean {
    val rawLink = intent.dataString
    val environment = EnvironmentManager.environment
    val code = LinkCodeParser.parseLink(rawLink, environment)
    if (code == null) {
      // A link of another environment is not resolved, only logged.
      val foreignLink = Environment.entries.any { LinkCodeParser.parseLink(rawLink, it) != null }
      if (foreignLink) taggedTimber.d("link of another environment than $environment, ignored")
      return false
    }

    // A replayed intent is not a user opening a link; letting it through would track the
    // opening again and re-run resolve. Either the caller reports the replay, or the system
    // marks the intent as launched from history.
    if (replayed || (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
      taggedTimber.d("link replayed, skipped | code: ${LinkCodeParser.mask(code)}")
      return false
    }

    taggedTimber.d("link opened | code: ${LinkCodeParser.mask(code)}")
    AnalyticsManager.trackEvent(AnalyticsEvent.ReferralLinkOpened(linkOpenSource(intent)))

    // An opened link settles the first-launch attribution.
    preferenceHelper.firstLaunchAttribution = FirstLaunchAttribution.DONE
    // The intent's scheme serves as the source, or an empty string when there is none.
    resolve(code, intent.scheme.orEmpty())
    return true
  }

  private fun startFirstLaunchLookup(activity: Activity) {
    when (preferenceHelper.firstLaunchAttribution) {
      FirstLaunchAttribution.DONE -> return
      // A pending lookup is started again on every launch until it settles.
      FirstLaunchAttribution.NOT_STARTED, FirstLaunchAttribution.PENDING -> Unit
    }
    // The logged-in check runs only before the first start. A lookup that is already PENDING goes
    // on even after an account logs in.
    if (preferenceHelper.firstLaunchAttribution == FirstLaunchAttribution.NOT_STARTED) {
      if (UserConfig.getActivatedAccountsCount() > 0) {
        // An install with a logged-in account is not a first launch to attribute.
        preferenceHelper.firstLaunchAttribution = FirstLaunchAttribution.DONE
        taggedTimber.d("first launch | skipped: an account is already logged in")
        return
      }
      preferenceHelper.firstLaunchAttribution = FirstLaunchAttribution.PENDING
    }
    // A lookup still in flight, in either the referrer or the findLink phase, is not started a
    // second time.
    if (!firstLaunchDisposable.isDisposed) return

    val fingerprint = collectFingerprint(activity)

    taggedTimber.d("first launch | reading the install referrer")
    // An error here only logs, and the attribution stays PENDING until a later launch.
    firstLaunchDisposable = readInstallReferrer()
      .observeOn(schedulersProvider.ui())
      .subscribe(
        { code -> onInstallReferrer(code, fingerprint) },
        { throwable -> FileLog.e(throwable) }
      )
  }

  private fun onInstallReferrer(referrerCode: String, fingerprint: InstallFingerprint) {
    // A link may have been opened while the referrer was being read.
    if (isSettledByLink()) return

    val code = LinkCodeParser.parseReferrer(referrerCode)
    if (code != null) {
      taggedTimber.d("first launch | referrer code: ${LinkCodeParser.mask(code)}")
      AnalyticsManager.trackEvent(AnalyticsEvent.ReferralInstallChecked("referrer"))
      preferenceHelper.firstLaunchAttribution = FirstLaunchAttribution.DONE
      resolve(code, "referrer")
      return
    }

    // Without a code in the referrer the install is matched by its fingerprint.
    taggedTimber.d("first launch | no code in the referrer, matching this install")
    // This replaces the referrer subscription, which has already emitted. The in-flight check in
    // startFirstLaunchLookup therefore covers both phases.
    firstLaunchDisposable = linksInteractor.findLink(fingerprint)
      .firstElement()
      .timeout(60, TimeUnit.SECONDS, schedulersProvider.computation())
      .observeOn(schedulersProvider.ui())
      .subscribe(
        { result -> onFindLinkResult(result) },
        { throwable -> taggedTimber.w("first launch | findLink failed, retried on the next launch: $throwable") }
      )
  }

  private fun onFindLinkResult(result: Result<LinkLookup>) {
    // An opened link that settled attribution while findLink was in flight takes precedence.
    if (isSettledByLink()) return

    when (result) {
      is Result.Success -> {
        preferenceHelper.firstLaunchAttribution = FirstLaunchAttribution.DONE
        val lookup = result.data
        if (lookup is LinkLookup.Found) {
          taggedTimber.d("first launch | matched: ${LinkCodeParser.mask(lookup.code)}")
          AnalyticsManager.trackEvent(AnalyticsEvent.ReferralInstallChecked("matched"))
          dispatch(lookup)
        } else {
          taggedTimber.d("first launch | no link matched")
          AnalyticsManager.trackEvent(AnalyticsEvent.ReferralInstallChecked("not_found"))
        }
      }

      is Result.Error -> {
        // Only a final failure settles the attribution; any other is retried on the next launch.
        if (reportFailure(result.error, step = "find", source = "first_launch") == ReferralFailure.FINAL) {
          preferenceHelper.firstLaunchAttribution = FirstLaunchAttribution.DONE
          AnalyticsManager.trackEvent(AnalyticsEvent.ReferralInstallChecked("failed"))
        }
      }
        else -> {}
    }
  }

  private fun onResolveResult(code: String, source: String, result: Result<LinkLookup>) {
    when (result) {
      is Result.Success -> {
        // A successful answer settles the code whether a link was found or not.
        clearPendingLinkCode(code)
        when (val lookup = result.data) {
          is LinkLookup.Found -> dispatch(lookup)
          LinkLookup.None -> taggedTimber.d("resolve | unknown or expired code")
        }
      }

      is Result.Error -> {
        // Failures that are not FINAL keep the code pending.
        if (reportFailure(result.error, step = "resolve", source = source) == ReferralFailure.FINAL) {
          clearPendingLinkCode(code)
        }
        // Any other failure keeps the code pending for a retry.
      }
        else -> {}
    }
  }

  private fun readInstallReferrer(): Single<String> {
    return Single
      .using(
        { InstallReferrerClient.newBuilder(ApplicationLoader.applicationContext).build() },
        { client ->
          connect(client)
            .observeOn(schedulersProvider.io())
            .map { responseCode ->
              if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                // A missing referrer and every failure below all become the same empty string, so
                // the caller cannot tell them apart.
                client.installReferrer.installReferrer ?: ""
              } else {
                onReferrerUnavailable(responseCode)
                ""
              }
            }
        },
        { client -> client.endConnection() },
      )
      // A referrer that does not answer in time, or fails, is treated as absent.
      .timeout(10, TimeUnit.SECONDS, schedulersProvider.computation())
      .onErrorReturn { error ->
        taggedTimber.w("install referrer failed, matching this install instead: $error")
        ""
      }
      .subscribeOn(schedulersProvider.io())
  }

  private fun connect(client: InstallReferrerClient): Single<Int> {
    return Single.create { emitter ->
      try {
        client.startConnection(object : InstallReferrerStateListener {
          override fun onInstallReferrerSetupFinished(responseCode: Int) {
            // A Single emitter accepts only its first event, so a disconnect after setup has
            // finished is ignored.
            emitter.onSuccess(responseCode)
          }

          override fun onInstallReferrerServiceDisconnected() {
            // -1 is never OK, so a disconnect before setup is treated as an unavailable referrer
            // and only logged.
            emitter.onSuccess(-1)
          }
        })
      } catch (e: SecurityException) {
        // tryOnError keeps an error that comes after disposal away from the global error handler.
        emitter.tryOnError(e)
      }
    }
  }

  private fun onReferrerUnavailable(responseCode: Int) {
    taggedTimber.d("install referrer unavailable | response: $responseCode")
    // Only the developer error (3) and the permission error (4) are reported.
    if (responseCode != 3 && responseCode != 4) return
    SentryHelper.captureIssue(
      type = "install_referrer_failed",
      message = "Install referrer connection refused",
      tags = mapOf("response_code" to responseCode.toString()),
    )
  }

  /** Fingerprint of this install, matched on the server to the link that led to it. */
  private fun collectFingerprint(activity: Activity): InstallFingerprint {
    val metrics = activity.resources.displayMetrics
    val density = metrics.density
    val (widthPx, heightPx) = fullDisplaySizePx(activity)

    return InstallFingerprint(
      installedAtSeconds = TimeUnit.MILLISECONDS.toSeconds(AppVersionHelper.getFirstInstallTime()),
      // Full display size in dp, independent of the window size.
      screenWidthDp = (widthPx / density).roundToInt(),
      screenHeightDp = (heightPx / density).roundToInt(),
      pixelRatio = density,
      timezone = TimeZone.getDefault().id,
      // The model name is capped at 64 characters.
      deviceModel = Build.MODEL.orEmpty().take(64),
    )
  }

  private fun fullDisplaySizePx(activity: Activity): Pair<Int, Int> {
    // Android R and later read the maximum window bounds. Older versions read the real display
    // metrics.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val bounds = activity.windowManager.maximumWindowMetrics.bounds
      bounds.width() to bounds.height()
    } else {
      @Suppress("DEPRECATION")
      val dm = DisplayMetrics()
      @Suppress("DEPRECATION")
      activity.windowManager.defaultDisplay.getRealMetrics(dm)
      dm.widthPixels to dm.heightPixels
    }
  }

  /** True once the first-launch attribution is already done, e.g. by an opened link. */
  private fun isSettledByLink(): Boolean {
    val settled = preferenceHelper.firstLaunchAttribution == FirstLaunchAttribution.DONE
    if (settled) {
      taggedTimber.d("first launch | settled by an opened link meanwhile, result dropped")
    }
    return settled
  }

  /** Logs a failure, reports the non-transient ones to Sentry and returns its classification. */
  private fun reportFailure(error: ErrorModel, step: String, source: String): ReferralFailure {
    val failure = ReferralFailure.of(error)
    val code = error.apiCode()
    taggedTimber.w("$step failed | failure: $failure, status: ${error.status}, api code: $code, source: $source")

    // Only TRANSIENT failures are kept out of Sentry.
    if (failure != ReferralFailure.TRANSIENT) {
      SentryHelper.captureIssue(
        type = "link_attribution_failed",
        message = "Link $step failed: $failure",
        tags = mapOf("step" to step, "source" to source, "api_code" to (code ?: "none"), "error_status" to error.status.toString()),
        throwable = error.originThrowable,
      )
    }
    return failure
  }

  /** Clears only the slot this call owns; a newer link's code must survive an older resolve. */
  private fun clearPendingLinkCode(code: String) {
    // For example, code A is resolving when link B is opened and stores B. When A succeeds, B is
    // left pending.
    if (preferenceHelper.pendingLinkCode == code) {
      preferenceHelper.pendingLinkCode = ""
    }
  }

  /** True when the uri is a link of the current environment. */
  @JvmStatic
  fun isOwnLink(uri: Uri?): Boolean =
    LinkCodeParser.parseLink(uri?.toString(), EnvironmentManager.environment) != null

  /** Starts the first-launch lookup if needed and retries what is still pending. */
  @JvmStatic
  fun onCreate(activity: Activity) {
    startFirstLaunchLookup(activity)
    // The first-launch lookup starts before the retry of a pending code.
    retryPending()
  }

  /** Retries what is still pending when the app comes to the foreground. */
  @JvmStatic
  fun onAppForegrounded() {
    retryPending()
  }

  private fun retryPending() {
    // An empty string means that no code is pending.
    preferenceHelper.pendingLinkCode.takeIf { it.isNotEmpty() }?.let { resolve(it, source = "retry") }
    InvitationHelper.submitIfReady()
  }

  private fun resolve(code: String, source: String) {
    // Stored before the network call, so a process that dies during the resolve retries it later.
    preferenceHelper.pendingLinkCode = code

    // A code already being resolved is not requested again, but the pending slot above is still
    // overwritten, so the newest code is the one kept for a retry.
    if (resolving.containsKey(code)) return
    taggedTimber.d("resolve | source: $source, code: ${LinkCodeParser.mask(code)}")

    // The map entry is dropped on success, error, timeout or disposal, which lets a later retry
    // start a fresh call for the same code.
    resolving[code] = linksInteractor.resolveLink(code)
      .firstElement()
      .timeout(60, TimeUnit.SECONDS, schedulersProvider.computation())
      .observeOn(schedulersProvider.ui())
      .doFinally { resolving.remove(code) }
      .subscribe(
        { result -> onResolveResult(code, source, result) },
        { throwable -> taggedTimber.w("resolve | failed, kept for a retry: $throwable") }
      )
  }

  /** What a found link asks the app to do once it has reached the dispatcher. */
  private fun dispatch(found: LinkLookup.Found) {
    // The pending code has already been cleared, so an unknown kind is dropped rather than
    // retried.
    when (found.kind) {
      "invite" -> InvitationHelper.onInvite(found.code)
      else -> taggedTimber.d("kind '${found.kind}' is unknown to this version, ignored")
    }
  }
}
