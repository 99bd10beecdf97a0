/*
 * Decides whether a Telegram Stars or Premium purchase, for the own account or as a gift, is
 * redirected to an external shop, and runs that redirect. Each public tryIntercept method checks
 * the config and the amount or months, then resolves a public username: if there is none it shows
 * an alert, otherwise it builds a ShopCheckout and hands it to openSafeStars. On success the shop
 * bot is started first, and a failure there is reported without stopping checkout; then the
 * returned URL opens in the browser. On failure the error status picks the alert and whether a
 * Sentry issue is captured. A shared deadline is set when a checkout starts, cleared on any
 * failure and read once by consumePendingRedirect, while one CompositeDisposable keeps only the
 * latest checkout alive.
 */
package com.dalsaLix.utils.helper

import android.app.Activity
import android.os.SystemClock
import com.dalsaLix.fork.extensions.accountInstance
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.messagesController
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.manager.MessagesControllerHelper
import com.dalsaLix.manager.TelegramApi
import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.network.model.error.IErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.ErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.ShopErrorStatus
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.domain.interactor.safestars.SafeStarsInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.safestars.SafeStarsBuyParams
import com.dalsaLix.storage.domain.model.safestars.SafeStarsProduct
import com.dalsaLix.storage.domain.model.safestars.ShopBot
import com.dalsaLix.storage.domain.model.safestars.ShopSource
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.isNetworkIssue
import com.dalsaLix.utils.extentions.rx.withLoadingDialog
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.sentry.SentryLevel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AccountInstance
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.messenger.UserObject
import org.telegram.messenger.browser.Browser
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ChangeUsernameActivity
import org.telegram.ui.Components.AlertsCreator
import org.telegram.ui.LaunchActivity
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Singleton with Koin dependencies; each `by inject()` field is resolved lazily on first access,
 * so nothing is looked up until an intercept method runs.
 */
object SafeStarsRedirectHelper : KoinComponent {

    private val appConfigPreference: AppConfigPreferenceHelper by inject()

    private val safeStarsInteractor: SafeStarsInteractor by inject()

    private val schedulersProvider: SchedulersProvider by inject()

    private val telegramApi: TelegramApi by inject()

    private val messagesControllerHelper: MessagesControllerHelper by inject()

    /**
     * Shared by every checkout; openSafeStars clears it before subscribing, so at most one
     * redirect request is alive at a time.
     */
    private val subscriptions = CompositeDisposable()

    /**
     * Per-request snapshot passed through the whole chain. The activity, fragment and account are
     * read by the alert and bot helpers, while the purchase fields stay private and leave only
     * through buyParams and issueTags.
     */
    private class ShopCheckout (
        val launchActivity: LaunchActivity,
        val fragment: BaseFragment?,
        val account: Int,
        private val product: SafeStarsProduct,
        private val username: String,
        private val gift: Boolean,
        private val amount: Long?,
        private val months: Int?,
        private val source: ShopSource,
    ) {

        // Maps the checkout one-to-one onto the request model sent to resolveBuyRedirect.
        fun buyParams(): SafeStarsBuyParams = SafeStarsBuyParams(
            product = product,
            username = username,
            gift = gift,
            amount = amount,
            months = months,
            source = source,
        )

        // Tags attached to every Sentry issue for this checkout; null fields become "none". For
        // example, a 100-star top-up gives gift=false, months=none and amount=100.
        fun issueTags(): Map<String, String> = mapOf(
            "product" to product.value,
            "gift" to gift.toString(),
            "months" to (months?.toString() ?: "none"),
            "amount" to (amount?.toString() ?: "none"),
            "source" to source.value,
        )
    }

    /** Статусы ожидаемых ошибок: вместе с сетевыми сбоями они пишутся в лог через [Timber.w],
     * Sentry issue для них не создаётся. */
    private val EXPECTED_ERROR_STATUSES: Set<IErrorStatus> = setOf(
        ApiErrorHandler.ErrorStatus.UNAUTHORIZED,
        ApiErrorHandler.ErrorStatus.RATE_LIMIT,
        ErrorStatus.UNAUTHORIZED,
        ErrorStatus.REFRESH_TOKEN_NOT_FOUND,
        ErrorStatus.ERR_TEMPORARY_SERVICE_FAILURE,
    )

    /** Числовой суффикс причины (`_7`) отбрасывается, чтобы каждое новое значение
     * не плодило отдельный issue. */
    private val TRAILING_NUMBER_REGEX = Regex("_\\d+$")

    /**
     * Пытается перехватить Stars-покупку [amount] на аккаунте [account]
     * и перенаправить пользователя в магазин.
     *
     * Перехват включается только если магазин включён в конфиге
     * и доступна оплата через бота (`ForkPremiumHelper.isBotPaymentAvailable()`).
     *
     * @param account номер аккаунта Telegram.
     * @param amount  количество звёзд (положительное значение обязательно).
     * @param source  источник покупки для аналитики.
     * @return `true`, если вызов был перехвачен, иначе `false`.
     */
    @JvmStatic
    fun tryInterceptStarsTopup(
        account: Int,
        amount: Long,
        source: ShopSource,
    ): Boolean {
        // The config check comes first, so a disabled shop never touches LaunchActivity or the
        // account state.
        if (!isProviderEnabled()) {
            return false
        }
        // Zero or negative amounts are left to the regular flow rather than sent to the shop.
        if (amount <= 0) {
            return false
        }

        val fragment = LaunchActivity.getSafeLastFragment()
        // Without a live LaunchActivity there is nothing to show dialogs or open the browser on,
        // so the purchase is not intercepted. The fragment may still be null, which the alert
        // helpers tolerate.
        val launchActivity = LaunchActivity.instance ?: return false

        val username = resolveSelfUsername(account)
        if (username.isNullOrEmpty()) {
            showSelfUsernameRequiredAlert(fragment)
            // Counts as intercepted even though no shop opens: the user has already been shown the
            // alert asking them to set a username.
            return true
        }

        openSafeStars(
            ShopCheckout(
                launchActivity = launchActivity,
                fragment = fragment,
                account = account,
                product = SafeStarsProduct.STARS,
                username = username,
                gift = false,
                amount = amount,
                months = null,
                source = source,
            )
        )
        return true
    }

    private fun openSafeStars(checkout: ShopCheckout) {
        // Disposes any earlier, still running redirect so that its result cannot open a second URL
        // or alert.
        subscriptions.clear()
        // The window opens before the network call, so a consumePendingRedirect call during
        // loading already returns true. onShopUrlFailed and the empty-URL path close it again.
        pendingRedirectUntilMs = SystemClock.elapsedRealtime() + PENDING_REDIRECT_WINDOW_MS

        // The bot start is chained inside flatMap, so the URL is emitted only after startShopBot
        // completes. That Completable never errors, so a bot failure does not block the redirect.
        safeStarsInteractor.resolveBuyRedirect(checkout.buyParams())
            .flatMap { result ->
                if (result is Result.Success) {
                    startShopBot(checkout, result.data.bot).andThen(Observable.just(result))
                } else {
                    // Error results skip the bot step and go straight to onShopUrlFailed on the UI
                    // scheduler.
                    Observable.just(result)
                }
            }
            .observeOn(schedulersProvider.ui())
            .withLoadingDialog(checkout.launchActivity)
            .subscribe(
                { result ->
                    if (result is Result.Success) {
                        // Any Result case other than Success or Error is ignored here.
                        openShopUrl(checkout, result.data.url)
                    } else if (result is Result.Error) {
                        onShopUrlFailed(checkout, result.error)
                    }
                },
                { throwable ->
                    throwable.timberErr()
                    // Stream errors are wrapped into an ErrorModel, so they go through the same
                    // status mapping and alerts as Result.Error.
                    onShopUrlFailed(checkout, ErrorModel(throwable))
                },
            )
            .autoDispose(subscriptions)
    }

    /**
     * Пытается перехватить Stars-подарок [amount] звёзд на пользователя [userId].
     *
     * @param account        номер аккаунта-отправителя.
     * @param userId         идентификатор получателя.
     * @param amount         количество звёзд для подарка (положительное значение обязательно).
     * @return `true`, если вызов был перехвачен, иначе `false`.
     */
    @JvmStatic
    fun tryInterceptStarsGift(
        account: Int,
        userId: Long,
        amount: Long,
    ): Boolean {
        if (!isProviderEnabled()) {
            return false
        }
        if (amount <= 0) {
            return false
        }

        val fragment = LaunchActivity.getSafeLastFragment()
        val launchActivity = LaunchActivity.instance ?: return false
        // A recipient the messages controller does not know cannot be checked for a username, so
        // the regular flow handles it.
        val user = messagesController(account).getUser(userId) ?: return false

        val username = UserObject.getPublicUsername(user)
        if (username.isNullOrEmpty()) {
            showRecipientUsernameRequiredAlert(fragment, user)
            // As with the own-username case, showing the alert counts as an interception.
            return true
        }

        openSafeStars(
            ShopCheckout(
                launchActivity = launchActivity,
                fragment = fragment,
                account = account,
                product = SafeStarsProduct.STARS,
                username = username,
                gift = true,
                amount = amount,
                months = null,
                source = ShopSource.STARS_GIFT,
            )
        )
        return true
    }

    /**
     * Пытается перехватить покупку Premium на [months] месяцев для аккаунта [account].
     * Если у аккаунта уже есть Premium, вызов не перехватывается.
     *
     * @param fragment   фрагмент-источник триггера. Если `null`, берётся `getSafeLastFragment()`.
     * @param account    номер аккаунта Telegram.
     * @param months     срок в месяцах (положительное значение обязательно).
     * @param source     источник покупки для аналитики.
     * @return `true`, если вызов был перехвачен, иначе `false`.
     */
    @JvmStatic
    fun tryInterceptPremiumSelf(
        fragment: BaseFragment?,
        account: Int,
        months: Int,
        source: ShopSource,
    ): Boolean {
        if (!isProviderEnabled()) {
            return false
        }
        if (months <= 0) {
            return false
        }

        // The explicit fragment wins; the last fragment is only a fallback, and it is also stored
        // in the checkout for dismissing the sheet later.
        val actualFragment = fragment ?: LaunchActivity.getSafeLastFragment()
        val launchActivity = LaunchActivity.instance ?: return false

        val user = userConfig(account).currentUser
        // An account that already has Premium is not redirected, and the regular flow continues.
        if (user.premium) {
            return false
        }

        val username = resolveSelfUsername(account)
        if (username.isNullOrEmpty()) {
            showSelfUsernameRequiredAlert(actualFragment)
            return true
        }

        openSafeStars(
            ShopCheckout(
                launchActivity = launchActivity,
                fragment = actualFragment,
                account = account,
                product = SafeStarsProduct.PREMIUM,
                username = username,
                gift = false,
                amount = null,
                months = months,
                source = source,
            )
        )
        return true
    }

    /**
     * Пытается перехватить покупку Premium-подарка на [months] месяцев пользователю [userId].
     *
     * Если у получателя уже есть Premium, открывается Premium-бот Telegram с командой `/gift`.
     *
     * @param fragment   фрагмент-источник триггера. Если `null`, берётся `getSafeLastFragment()`.
     * @param account    номер аккаунта-отправителя.
     * @param userId     идентификатор получателя подарка.
     * @param months     срок в месяцах (положительное значение обязательно).
     * @return `true`, если вызов был перехвачен, иначе `false`.
     */
    @JvmStatic
    fun tryInterceptPremiumGift(
        fragment: BaseFragment?,
        account: Int,
        userId: Long,
        months: Int,
    ): Boolean {
        if (!isProviderEnabled()) {
            return false
        }
        if (months <= 0) {
            return false
        }

        val actualFragment = fragment ?: LaunchActivity.getSafeLastFragment()
        val launchActivity = LaunchActivity.instance ?: return false
        val user = messagesController(account).getUser(userId) ?: return false

        if (user.premium) {
            // For a recipient who already has Premium, the result comes from the Telegram Premium
            // bot path: false when the bot username or the fragment is missing, true when the bot
            // was opened.
            return openTelegramPremiumGiftBot(actualFragment, account)
        }

        val username = UserObject.getPublicUsername(user)
        if (username.isNullOrEmpty()) {
            showRecipientUsernameRequiredAlert(actualFragment, user)
            return true
        }

        openSafeStars(
            ShopCheckout(
                launchActivity = launchActivity,
                fragment = actualFragment,
                account = account,
                product = SafeStarsProduct.PREMIUM,
                username = username,
                gift = true,
                amount = null,
                months = months,
                source = ShopSourceResolver.premiumGift(actualFragment, userId),
            )
        )
        return true
    }

    /**
     * Возвращает `true`, если перехваченный клик запустил переход в магазин
     * не раньше [PENDING_REDIRECT_WINDOW_MS] назад. Окно одноразовое: после вызова сбрасывается.
     */
    @JvmStatic
    fun consumePendingRedirect(): Boolean {
        // Compared on elapsedRealtime, a monotonic clock that wall-clock changes do not shift. For
        // example, with a checkout at 1000 ms the deadline is 6000 ms: a call at 3000 ms returns
        // true and a second call returns false.
        val shouldFire = SystemClock.elapsedRealtime() < pendingRedirectUntilMs
        // Reset unconditionally, so each interception fires at most once even when the window has
        // already expired.
        pendingRedirectUntilMs = 0L
        return shouldFire
    }

    private fun openTelegramPremiumGiftBot(fragment: BaseFragment?, account: Int): Boolean {
        val username = messagesController(account).premiumBotUsername
        // Both the bot username and a fragment are needed to open the chat; without either, the
        // purchase is not intercepted.
        if (username.isNullOrEmpty() || fragment == null) {
            return false
        }

        // Opens the Premium bot chat for this account and sends `/gift` as its start command.
        messagesController(account).openByUserNameWithStartCommand(
            username,
            fragment,
            null,
            "/gift",
        )
        return true
    }

    /**
     * The && short-circuits, so ForkPremiumHelper is only queried when the shop is enabled in the
     * preferences.
     */
    private fun isProviderEnabled(): Boolean =
        appConfigPreference.isImeShopEnabled && ForkPremiumHelper.isBotPaymentAvailable()

    private fun resolveSelfUsername(account: Int): String? {
        // Returns null when the account has no current user; callers treat that like a missing
        // username.
        val user = userConfig(account).currentUser ?: return null
        return UserObject.getPublicUsername(user)
    }

    private fun startShopBot(checkout: ShopCheckout, bot: ShopBot?): Completable {
        // A missing or blank bot is reported, but the Completable still completes, so the shop URL
        // is still opened.
        if (bot == null || bot.username.isBlank()) {
            reportBotStartFailure(checkout, reason = "missing_bot", error = null)
            return Completable.complete()
        }

        val accountInstance = accountInstance(checkout.account)
        // Resolves the bot user from its username and takes only the first emission; firstOrError
        // fails on an empty stream, and that failure is handled by onErrorResumeNext below.
        return telegramApi.getUserInfoByUsername(bot.username, checkout.account)
            .firstOrError()
            .flatMapCompletable { user ->
                unblockIfNeeded(accountInstance, user.id).andThen(
                    telegramApi.startBot(user, bot.startParam, checkout.account).ignoreElements()
                )
            }
            .timeout(10, TimeUnit.SECONDS)
            .onErrorResumeNext { throwable ->
                reportBotStartFailure(
                    checkout = checkout,
                    reason = throwable.message ?: throwable.javaClass.simpleName,
                    error = throwable,
                )
                // Every error, including the timeout, is reported and swallowed; this is what lets
                // the flatMap in openSafeStars always reach the URL.
                Completable.complete()
            }
    }

    private fun unblockIfNeeded(accountInstance: AccountInstance, botId: Long): Completable =
        Completable.defer {
            // Only whitelisted bot ids are ever unblocked, and isPeerBlocked is not queried for
            // any other bot.
            val shouldUnblock = botId in AppConfiguration.Bots.getWhitelistedBotIds() &&
                    messagesControllerHelper.isPeerBlocked(accountInstance, botId)
            if (shouldUnblock) {
                telegramApi.unblockPeer(botId, accountInstance.currentAccount)
                    .ignoreElements()
            } else {
                Completable.complete()
            }
        }.subscribeOn(schedulersProvider.ui())

    private fun openShopUrl(checkout: ShopCheckout, url: String) {
        // A success with a blank URL is treated as a failure: it is reported, the pending window
        // is closed, and the generic failure alert is shown.
        if (url.isBlank()) {
            Timber.w("getShopUrl returned an empty url")
            SentryHelper.captureIssue(
                type = "shop_url_empty",
                message = "getShopUrl returned an empty url",
                tags = checkout.issueTags(),
            )
            pendingRedirectUntilMs = 0L
            // A null errorModel makes failureText choose the generic redirect-failed text, not the
            // no-internet text.
            showFailureAlert(checkout.launchActivity, errorModel = null)
            return
        }

        // The visible dialog is dismissed before the browser opens; the checkout's fragment is
        // used, or the last fragment when that is null.
        dismissVisibleSheet(checkout.fragment)
        Browser.openUrl(checkout.launchActivity, url)
    }

    private fun dismissVisibleSheet(fragment: BaseFragment?) {
        (fragment ?: LaunchActivity.getSafeLastFragment())?.dismissCurrentDialog()
    }

    private fun onShopUrlFailed(checkout: ShopCheckout, errorModel: ErrorModel) {
        // Closed first, so no branch below leaves consumePendingRedirect reporting a redirect that
        // did not happen.
        pendingRedirectUntilMs = 0L
        when (errorModel.status) {
            // A rejected selection is logged to Sentry as a warning, and the cached offers are
            // refreshed before the user is told.
            ShopErrorStatus.INVALID_SELECTION -> {
                reportRejectedCheckout(
                    message = "shop_selection_rejected",
                    subtitle = "getShopUrl rejected the selection",
                    checkout = checkout,
                )
                onSelectionUnavailable(checkout)
            }
            ShopErrorStatus.PAYMENT_METHOD_UNAVAILABLE -> {
                reportRejectedCheckout(
                    message = "shop_payment_unavailable",
                    subtitle = "getShopUrl: payment is unavailable",
                    checkout = checkout,
                )
                showFailureAlert(checkout.launchActivity, errorModel)
            }
            // The two recipient statuses are only logged and shown to the user, never sent to
            // Sentry.
            ShopErrorStatus.RECIPIENT_INVALID -> {
                Timber.w("getShopUrl: gift recipient rejected")
                showAlert(
                    checkout.launchActivity,
                    forkString(R.string.shop_gift_recipient_invalid),
                )
            }
            ShopErrorStatus.RECIPIENT_HAS_PREMIUM -> {
                Timber.w("getShopUrl: gift recipient already has Premium")
                showAlert(
                    checkout.launchActivity,
                    forkString(R.string.shop_gift_recipient_has_premium),
                )
            }
            else -> {
                // Every other status goes through reportApiFailure, which still drops network and
                // expected statuses before Sentry.
                reportApiFailure(
                    message = "shop_url_failed",
                    subtitle = "getShopUrl failed",
                    checkout = checkout,
                    errorModel = errorModel,
                )
                showFailureAlert(checkout.launchActivity, errorModel)
            }
        }
    }

    private fun onSelectionUnavailable(checkout: ShopCheckout) {
        // Invalidates the cached offers and then calls prefetch.
        ShopOffersHelper.invalidate()
        ShopOffersHelper.prefetch()
        showAlert(
            checkout.launchActivity,
            message = forkString(R.string.shop_product_unavailable),
        )
    }

    private fun reportApiFailure(
        message: String,
        subtitle: String,
        checkout: ShopCheckout,
        errorModel: ErrorModel,
    ) {
        // Always logged; Sentry is skipped for expected failures. For example, RATE_LIMIT is only
        // logged, while an unlisted status becomes a "shop_url_failed" issue carrying an
        // error_status tag.
        Timber.w("$subtitle | status=${errorModel.status}")
        if (isExpectedFailure(errorModel)) return
        SentryHelper.captureIssue(
            type = message,
            message = subtitle,
            tags = checkout.issueTags() + ("error_status" to errorModel.status.toString()),
            throwable = errorModel.originThrowable,
        )
    }

    internal fun isExpectedFailure(error: ErrorModel): Boolean =
        error.isNetworkIssue() || error.status in EXPECTED_ERROR_STATUSES

    private fun reportBotStartFailure(
        checkout: ShopCheckout,
        reason: String,
        error: Throwable?,
    ) {
        Timber.w("Shop bot start failed | reason=$reason")
        // A null error (the missing-bot case) gives false here, so that case always reaches
        // Sentry.
        if (error?.isNetworkIssue() == true) return
        // Any reason starting with FLOOD_WAIT is dropped before the suffix is stripped, so those
        // never reach Sentry.
        if (reason.startsWith("FLOOD_WAIT")) return
        SentryHelper.captureIssue(
            type = "shop_bot_start_failed",
            message = "Shop bot could not be started before checkout",
            tags = checkout.issueTags() + ("reason" to reason.replace(TRAILING_NUMBER_REGEX, "")),
            throwable = error,
        )
    }

    /**
     * Used for shop-side rejections, which are always captured at WARNING level, without a
     * throwable and without an error_status tag.
     */
    private fun reportRejectedCheckout(message: String, subtitle: String, checkout: ShopCheckout) {
        Timber.w(subtitle)
        SentryHelper.captureIssue(
            type = message,
            message = subtitle,
            tags = checkout.issueTags(),
            level = SentryLevel.WARNING,
        )
    }

    private fun failureText(errorModel: ErrorModel?): String =
        if (errorModel?.isNetworkIssue() == true) {
            forkString(R.string.common_error_no_internet)
        } else {
            forkString(R.string.safestars_redirect_failed_text)
        }

    private fun showSelfUsernameRequiredAlert(fragment: BaseFragment?) {
        val actualFragment = fragment ?: LaunchActivity.getSafeLastFragment()
        // Without a fragment that has a parent activity there is nothing to build the dialog on,
        // so the alert is silently skipped.
        if (actualFragment?.parentActivity == null) return

        actualFragment.showDialog(
            AlertDialog.Builder(
                actualFragment.parentActivity,
                actualFragment.resourceProvider,
            )
                .setTitle(forkString(R.string.username_required_alert_self_title))
                .setMessage(forkString(R.string.username_required_alert_self_text))
                .setPositiveButton(forkString(R.string.username_required_alert_self_button)) { _, _ ->
                    actualFragment.presentFragment(ChangeUsernameActivity())
                }
                .setNegativeButton(telegramString(R.string.Cancel), null)
                .create()
        )
    }

    private fun showRecipientUsernameRequiredAlert(fragment: BaseFragment?, user: TLRPC.User) {
        AlertsCreator.showSimpleAlert(
            fragment,
            forkString(R.string.username_required_alert_gift_title),
            LocaleController.formatStringInternal(
                R.string.username_required_alert_gift_text,
                UserObject.getFirstName(user),
            ),
        )
    }

    private fun showFailureAlert(launchActivity: Activity, errorModel: ErrorModel?) {
        showAlert(
            launchActivity,
            message = failureText(errorModel),
            title = forkString(R.string.safestars_redirect_failed_title),
        )
    }

    private fun showAlert(
        launchActivity: Activity,
        message: String,
        title: String? = null,
    ) {
        // A dialog cannot be attached to an activity that is finishing or destroyed, which can
        // happen when the request finishes after the user has left.
        if (launchActivity.isFinishing || launchActivity.isDestroyed) return

        AlertDialog.Builder(launchActivity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(telegramString(R.string.OK), null)
            .show()
    }

    /**
     * Volatile, so a deadline written on one thread is visible to consumePendingRedirect on
     * another. Zero means no redirect is pending.
     */
    @Volatile
    private var pendingRedirectUntilMs: Long = 0L

    /** Окно, в течение которого [consumePendingRedirect] вернёт `true` после перехвата. */
    private const val PENDING_REDIRECT_WINDOW_MS = 5_000L
}
