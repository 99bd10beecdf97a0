/*
 * Opens ad links by asking AdRedirectApi for the redirect target, read from the response's
 * Location header, and showing that target in the in-app browser; any error or a five-second
 * timeout falls back to the original url. trackClick sends the same request only to log the
 * result, and reports error statuses to Sentry. Each public Rx method returns a Disposable that
 * the caller must keep and dispose. The String extension adds a timing query parameter to a url.
 */
package com.dalsaLix.manager.ads.redirect

import android.content.Context
import android.net.Uri
import com.dalsaLix.storage.data.network.api.own.AdRedirectApi
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.utils.debug.SentryHelper
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.sentry.SentryLevel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.FileLog
import org.telegram.messenger.browser.Browser
import retrofit2.Response
import timber.log.Timber
import java.util.concurrent.TimeUnit

class AdRedirectManager : KoinComponent {

  private val adRedirectApi: AdRedirectApi by inject()
  private val schedulersProvider: SchedulersProvider by inject()

  fun openAdUrl(
    context: Context,
    url: String,
    onStartLoading: () -> Unit,
    onStopLoading: () -> Unit,
  ): Disposable {
    // The request runs on the io scheduler and results arrive on the ui scheduler, so Browser
    // calls happen there. doFinally runs onStopLoading after success, error or disposal, so the
    // loading state always ends.
    return resolveRedirect(url)
      .timeout(5, TimeUnit.SECONDS)
      .subscribeOn(schedulersProvider.io())
      .observeOn(schedulersProvider.ui())
      .doOnSubscribe { onStartLoading() }
      .doFinally { onStopLoading() }
      .subscribe(
        { redirectedUrl ->
          if (StorageGateway.isLogsEnabled) Timber.d("Ads openAdUrl $url redirectedUrl:$redirectedUrl")
          openResolvedUrl(context, redirectedUrl)
        },
        { throwable ->
          if (StorageGateway.isLogsEnabled) Timber.e(throwable, "Ads openAdUrl $url error")
          // Any failure, including the timeout, opens the unresolved url. The user still reaches
          // the ad target, just without the redirect resolved in advance.
          openOriginalUrl(context, url)
        },
      )
  }

  fun trackClick(url: String): Disposable {
    return adRedirectApi.resolveRedirect(url)
      .firstOrError()
      .timeout(5, TimeUnit.SECONDS)
      .subscribeOn(schedulersProvider.io())
      .subscribe(
        { response: Response<*> ->
          val redirectedUrl = response.headers()["Location"] ?: url
          if (StorageGateway.isLogsEnabled) Timber.d("Ads trackClick $url redirectedUrl:$redirectedUrl code:${response.code()}")
          reportRejectedClick(response.code())
        },
        { throwable ->
          if (StorageGateway.isLogsEnabled) Timber.e(throwable, "Ads trackClick $url error")
          FileLog.e(throwable)
        },
      )
  }

  private fun reportRejectedClick(code: Int) {
    // Only 4xx and 5xx statuses are reported. For example, a 302 redirect returns here, while a
    // 404 produces a WARNING-level issue tagged "404".
    if (code < 400) return

    SentryHelper.captureIssue(
      type = "own_ad_click_tracker_rejected",
      message = "Own ad click tracker answered with an error status",
      tags = mapOf("http_code" to code.toString()),
      level = SentryLevel.WARNING,
    )
  }

  fun openTargetUrl(context: Context, url: String) {
    openResolvedUrl(context, url)
  }

  /**
   * Takes only the first response. If the API emits none, firstOrError fails, and openAdUrl
   * handles that as an error.
   */
  private fun resolveRedirect(url: String): Single<String> {
    return adRedirectApi.resolveRedirect(url)
      .firstOrError()
      .map { response ->
        response.headers()["Location"] ?: url
      }
  }

  private fun openResolvedUrl(context: Context, url: String) {
    // Urls that Browser classifies as internal are opened inside the app. All others go through
    // openUrl.
    if (Browser.isInternalUri(Uri.parse(url), null)) {
      Browser.openAsInternalIntent(context, url)
      return
    }

    Browser.openUrl(context, url)
  }

  private fun openOriginalUrl(context: Context, url: String) {
    // This flag is static state on Browser. It is set before every fallback open and stays set
    // afterwards.
    Browser.closeOnInternalRedirect = true
    Browser.openUrl(context, url)
  }
}

/** The url with the milliseconds since the ad was received as its ms_elapsed parameter; unchanged when unknown. */
fun String.withMsElapsed(msElapsed: Long?): String {
    if (msElapsed == null) return this
    return android.net.Uri.parse(this).buildUpon()
        .appendQueryParameter("ms_elapsed", msElapsed.toString())
        .build()
        .toString()
}
