/*
 * Holds app-wide AI bot state in one Koin-backed object. The bot's id, username and button flags
 * are read from preferences and settings on each call. Option lists, bot actions and credits are
 * pushed into BehaviorSubjects, which replay the latest value to each new subscriber. checkBotData
 * starts all the backend fetches at once and keeps their disposables in one shared container,
 * which it clears first. updateBalance adds to the same container, so a later checkBotData also
 * cancels any balance fetch still running. The balance and the alternative payment data are also
 * written to the preferences here.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.billing.domain.repository.AiCreditsRepository
import com.dalsaLix.fork.extensions.otherManager
import com.dalsaLix.fork.extensions.otherSettings
import com.dalsaLix.storage.data.mapper.ai.mapToDomain
import com.dalsaLix.storage.data.mapper.ai.mapToPrefEntity
import com.dalsaLix.storage.domain.interactor.ai.AiChatInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.AiBotChatAction
import com.dalsaLix.storage.domain.model.ai.AiCreditsAltPaymentData
import com.dalsaLix.storage.domain.model.ai.AiEconomyData
import com.dalsaLix.storage.domain.model.ai.chat.AiChatHistoryOption
import com.dalsaLix.storage.domain.model.ai.chat.AiChatSettingsGroupType
import com.dalsaLix.storage.domain.model.ai.chat.AiChatSettingsOption
import com.dalsaLix.storage.domain.repository.ai.AiBotChatRepository
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.storage.ai.AiBotChatPreferenceHelper
import com.dalsaLix.storage.domain.storage.ai.AiChatPreferenceHelper
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.ui.base.mvp.base.BaseView
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.text.DecimalFormat
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The AI chat bot: its identity, whether its buttons show, the user's credits and the option
 * lists the chat screen offers. The lists and the credits are fetched from the backend and kept in
 * the preferences, so the last values show at once.
 */
object AiChatHelper : KoinComponent {

    internal val taggedTimber = TaggedTimber("AiChat")

    /**
     * by inject() resolves each dependency from Koin lazily on first use, so Koin must be started
     * before any method here is called.
     */
    private val appConfigPreferenceHelper: AppConfigPreferenceHelper by inject()
    internal val aiBotPreferenceHelper: AiBotChatPreferenceHelper by inject()
    internal val aiChatPreferenceHelper: AiChatPreferenceHelper by inject()
    private val aiChatInteractor: AiChatInteractor by inject()
    private val aiCreditsRepository: AiCreditsRepository by inject()
    private val aiBotChatRepository: AiBotChatRepository by inject()

    private val subscriptions = CompositeDisposable()

    /**
     * These subjects start empty, so their observables emit nothing until a first value is pushed.
     * After that, each new subscriber gets the latest value at once.
     */
    internal val botActionsSubject = BehaviorSubject.create<List<AiBotChatAction>>()
    internal val chatHistoryOptionsSubject = BehaviorSubject.create<List<AiChatHistoryOption>>()
    /**
     * Keys are untyped here, and getChatSettingOptionsObservable casts them to
     * AiChatSettingsGroupType without checking.
     */
    internal val chatSettingOptionsSubject = BehaviorSubject.create<Map<*, List<AiChatSettingsOption>>>()
    private val balanceSubject = BehaviorSubject.create<Float>()

    /** The bot's actions that apply to one message, for the message menu. */
    @JvmStatic
    var messageContextActions: List<AiBotChatAction> = emptyList()
        internal set

    internal var economyData: AiEconomyData? = null

    private val creditsFormat = DecimalFormat("0.##")

    @JvmStatic
    fun getBotId(): Long = appConfigPreferenceHelper.aiChatBotId

    @JvmStatic
    fun getBotUsername(): String = appConfigPreferenceHelper.aiChatBotUsername

    @JvmStatic
    fun isFeatureEnabled(): Boolean = aiBotPreferenceHelper.isFeatureEnabled()

    @JvmStatic
    fun isAiChatButtonEnabled(): Boolean = otherSettings().isAiChatButtonEnabled

    @JvmStatic
    fun isSummarizeUnreadButtonEnabled(): Boolean = otherSettings().isSummarizeUnreadButtonEnabled

    /**
     * Reads the current flag and writes its opposite, so two toggles in a row restore the setting.
     */
    @JvmStatic
    fun toggleAiChatButtonEnabled() = updateAiChatButtonEnabled(!isAiChatButtonEnabled())

    @JvmStatic
    fun toggleSummaryButtonEnabled() = updateSummaryButtonEnabled(!isSummarizeUnreadButtonEnabled())

    @JvmStatic
    fun updateAiChatButtonEnabled(isEnabled: Boolean) {
        otherManager().editSettings { setAiChatButtonEnabled(isEnabled) }
    }

    @JvmStatic
    fun updateSummaryButtonEnabled(isEnabled: Boolean) {
        otherManager().editSettings { setSummarizeUnreadButtonEnabled(isEnabled) }
    }

    /** The credits last known, 0 before the first fetch. */
    @JvmStatic
    fun getLastBalanceValue(): Float = aiBotPreferenceHelper.getBalance()

    /** The last known credits at once, then each fetched value. A subscription fetches anew. */
    @JvmStatic
    val balanceObservable: Observable<Float>
        get() = getBalanceObservable()

    @JvmStatic
    @JvmName("fetchBalanceObservable") // the property's getter holds the plain JVM name
    fun getBalanceObservable(): Observable<Float> {
        // The stored balance seeds the subject only once. Later calls find a value already there
        // and keep whatever the last fetch pushed.
        if (!balanceSubject.hasValue()) balanceSubject.onNext(getLastBalanceValue())
        // Every subscription, not only the first, starts a fetch. Each subscriber receives the
        // subject's latest value and every later one.
        return balanceSubject.doOnSubscribe { updateBalance() }
    }

    private fun updateBalance() {
        aiCreditsRepository.getBalance().subscribe({ result ->
            val balance = ((result as? Result.Success<*>)?.data as? Number)?.toFloat() ?: return@subscribe
            aiBotPreferenceHelper.setBalance(balance)
            balanceSubject.onNext(balance)
        }, { it.printStackTrace() }).let(subscriptions::add)
    }

    @JvmStatic
    fun getFormattedCreditsAmountText(amount: Float): String = creditsFormat.format(amount)

    /**
     * Negative balances show as 0. "0.##" keeps at most two decimals and drops trailing zeros:
     * 12.5 gives "12.5", 7.0 gives "7" and 3.456 gives "3.46". The decimal separator follows the
     * default locale.
     */
    @JvmStatic
    fun getFormattedCreditsBalanceText(balance: Float): String = creditsFormat.format(balance.coerceAtLeast(0f))

    /** The alternative payment data last fetched, if any. */
    @JvmStatic
    fun getCreditsAltPaymentData(): AiCreditsAltPaymentData? = aiBotPreferenceHelper.getAltPaymentData()?.mapToDomain()

    /** Fetches the alternative payment data, keeping it for getCreditsAltPaymentData. */
    @JvmStatic
    fun getAltPaymentDataWithUpdateObservable(): Observable<Result<AiCreditsAltPaymentData>> =
        aiCreditsRepository.getAltPaymentData()
            .doOnNext(AiChatHelperAltPaymentUpdateHandler())
            .doOnNext { result ->
                ((result as? Result.Success<*>)?.data as? AiCreditsAltPaymentData)?.let {
                    // Only success results that carry AiCreditsAltPaymentData are stored. Failures
                    // pass through unchanged to the caller.
                    aiBotPreferenceHelper.setAltPaymentData(it.mapToPrefEntity())
                }
            }
            .map {
                // The type argument is erased at runtime, so this cast relabels each result
                // without checking the data inside.
                @Suppress("UNCHECKED_CAST")
                it as Result<AiCreditsAltPaymentData>
            }

    @JvmStatic
    fun getBotActionsObservable(): Observable<List<AiBotChatAction>> = botActionsSubject

    @JvmStatic
    fun getChatHistoryOptionsObservable(): Observable<List<AiChatHistoryOption>> = chatHistoryOptionsSubject

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun getChatSettingOptionsObservable(): Observable<Map<AiChatSettingsGroupType, List<AiChatSettingsOption>>> =
        chatSettingOptionsSubject.map { it as Map<AiChatSettingsGroupType, List<AiChatSettingsOption>> }

    /** Keeps the request limits of each AI feature for the screens that show them. */
    internal fun updateAiRequestLimits(data: AiEconomyData) {
        // Only stores the data, mapped to its preference form; nothing is pushed to the subjects.
        aiBotPreferenceHelper.setEconomyData(data.mapToPrefEntity())
    }

    /**
     * Fetches what the AI chat screen needs: the option lists, the bot's actions, the economy data and the credits.
     * Failures are shown on viewState when one is given.
     */
    @JvmStatic
    @JvmOverloads
    fun checkBotData(viewState: BaseView? = null) {
        // Without this clear, results from an earlier call could still arrive after this call's
        // results.
        subscriptions.clear()
        aiChatInteractor.getSettingsOptions()
            .flatMap(AiChatHelperChatSettingsResultMapper())
            .subscribe(AiChatHelperChatSettingsUpdateHandler(), AiChatHelperChatSettingsErrorHandler(viewState))
            .let(subscriptions::add)
        aiChatInteractor.getHistoryOptions()
            .flatMap(AiChatHelperChatAttachHistoryResultMapper())
            .subscribe(AiChatHelperChatAttachHistoryUpdateHandler(), AiChatHelperChatAttachHistoryErrorHandler(viewState))
            .let(subscriptions::add)
        // Only this request is moved to the io scheduler here; the others run on whatever
        // scheduler their sources use.
        aiBotChatRepository.getCommands()
            .subscribeOn(Schedulers.io())
            .flatMap(AiChatHelperBotActionsResultMapper())
            .subscribe(AiChatHelperBotActionsUpdateHandler(), AiChatHelperBotActionsErrorHandler(viewState))
            .let(subscriptions::add)
        aiCreditsRepository.getEconomy()
            .subscribe(AiChatHelperEconomyUpdateHandler(), AiChatHelperEconomyErrorHandler(viewState))
            .let(subscriptions::add)
        // The balance fetch starts after the clear, so it survives it. Its value reaches the
        // preferences and every balanceObservable subscriber.
        updateBalance()
    }
}
