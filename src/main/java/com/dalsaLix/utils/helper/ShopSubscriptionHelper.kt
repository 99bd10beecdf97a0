/*
 * Fetches the shop subscriptions and, on the UI scheduler, gives the caller a status sentence for
 * the first subscription. It gives null instead when shop offers are inactive or the list is
 * empty. The bot mention inside the sentence becomes a bold link to the manage URL, and the text
 * around it opens the same URL without link styling. Errors from the result or from the stream
 * itself are logged, and the callback is not invoked for them. Unless the redirect helper treats
 * an error as expected, it is also sent to Sentry as a warning.
 */
package com.dalsaLix.utils.helper

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.domain.interactor.safestars.SafeStarsInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.safestars.ShopSubscription
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.formatter.DateFormatter
import io.reactivex.disposables.Disposable
import io.sentry.SentryLevel
import java.util.Date
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.messenger.browser.Browser
import org.telegram.ui.Components.TypefaceSpan
import org.telegram.ui.Components.URLSpanNoUnderline
import timber.log.Timber

object ShopSubscriptionHelper : KoinComponent {

    /**
     * Both dependencies are resolved lazily from Koin on first use, so Koin must already be
     * started when loadStatusText first gets past the offers check.
     */
    private val safeStarsInteractor by inject<SafeStarsInteractor>()
    private val schedulersProvider by inject<SchedulersProvider>()

    /**
     * Loads the shop subscriptions and passes the status text of the first one to [callback],
     * or null if there is none or the shop offers are inactive.
     */
    @JvmStatic
    fun loadStatusText(callback: Callback1<CharSequence?>): Disposable? {
        // This path calls back synchronously and returns no Disposable, so callers must handle a
        // null return.
        if (!ShopOffersHelper.isActive) {
            callback.invoke(null)
            return null
        }
        // The caller can dispose the returned subscription to cancel; results are delivered on the
        // UI thread.
        return safeStarsInteractor.getSubscriptions()
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { result ->
                    when (result) {
                        is Result.Success -> {
                            val subscription = result.data.firstOrNull()
                            callback.invoke(subscription?.let { buildStatusText(it) })
                        }

                        is Result.Error -> reportFailure(result.error)
                        Result.Loading -> Unit
                    }
                },
                { throwable -> timberErr(throwable).also { reportFailure(ErrorModel(throwable)) } }
            )
    }

    /**
     * Builds the status sentence and turns the `@bot` inside it into a link to manage the
     * subscription. If `@bot` is not found in the sentence, the whole sentence becomes a single link.
     */
    private fun buildStatusText(subscription: ShopSubscription): CharSequence {
        val date = DateFormatter.format(
            type = DateFormatter.DateType.ONLY_DATE,
            date = Date(TimeUnit.SECONDS.toMillis(subscription.untilSeconds)),
        )
        val botUsername = "@${subscription.botUsername}"
        val fullStatus = if (subscription.recurring) {
            LocaleController.formatStringInternal(R.string.shop_subscription_status_recurring, date, botUsername)
        } else {
            LocaleController.formatStringInternal(R.string.shop_subscription_status_one_time, date, botUsername)
        }

        // lastIndexOf picks the final occurrence. For "Manage via @shop." the start is 11 and the
        // end is 16. That gives a plain click span over 0–11, a link and bold span over 11–16, and
        // a plain click span over 16–17.
        val startPosition = fullStatus.lastIndexOf(botUsername)
        val endPosition = startPosition + botUsername.length
        val span = SpannableStringBuilder(fullStatus)

        // A missing mention yields -1, so the whole sentence gets one unstyled click span instead.
        if (startPosition < 0) {
            span.setSpanIfNotEmpty(PlainClickSpan(subscription.manageUrl), 0, span.length)
            return span
        }

        span.setSpanIfNotEmpty(PlainClickSpan(subscription.manageUrl), 0, startPosition)
        span.setSpanIfNotEmpty(URLSpanNoUnderline(subscription.manageUrl), startPosition, endPosition)
        span.setSpanIfNotEmpty(TypefaceSpan(AndroidUtilities.bold()), startPosition, endPosition)
        span.setSpanIfNotEmpty(PlainClickSpan(subscription.manageUrl), endPosition, span.length)
        return span
    }

    /**
     * Zero-length ranges are skipped, which happens when the mention sits at the very start or end
     * of the sentence.
     */
    private fun SpannableStringBuilder.setSpanIfNotEmpty(span: Any, start: Int, end: Int) {
        // EXCLUSIVE_EXCLUSIVE keeps each span from growing when text is inserted at its edges.
        if (start < end) setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Clickable span that opens the link but keeps the text's own look. */
    private class PlainClickSpan(private val url: String) : ClickableSpan() {
        override fun onClick(view: View) = Browser.openUrl(view.context, url)
        /**
         * Leaving the paint untouched drops the colour and underline ClickableSpan would otherwise
         * apply.
         */
        override fun updateDrawState(paint: TextPaint) = Unit
    }

    /**
     * Every failure is logged; only those the redirect helper does not classify as expected reach
     * Sentry, tagged with the error status.
     */
    private fun reportFailure(error: ErrorModel) {
        Timber.w("getSubscriptions failed | status=${error.status}")
        if (SafeStarsRedirectHelper.isExpectedFailure(error)) return

        SentryHelper.captureIssue(
            type = "shop_subscriptions_failed",
            message = "getSubscriptions failed",
            tags = mapOf("error_status" to error.status.toString()),
            throwable = error.originThrowable,
            level = SentryLevel.WARNING,
        )
    }
}
