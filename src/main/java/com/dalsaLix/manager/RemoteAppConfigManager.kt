/*
 * Loads the app's remote config, resolves the bot usernames it names into Telegram user ids, and
 * writes every recognised key into the preference helpers. onCreate fetches the bulk config with
 * up to three delayed retries. The config is emitted on its own first, then again together with
 * the six bot ids once every lookup answers. Each emission is applied on the UI thread, key by
 * key, and a key whose getter returns null leaves its stored value untouched. After the first
 * application, isConfigValuesApplied turns true and callbacks queued by awaitConfig are released.
 * forceFetchConfig and refreshIfNotLoaded restart the same load under different conditions.
 */
package com.dalsaLix.manager

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.gateway.TelegramControllersGateway
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.manager.connection.PublicNodeSources
import com.dalsaLix.manager.connection.StableConnectionManager
import com.dalsaLix.storage.data.network.node.NodeRecordParser
import com.dalsaLix.storage.data.utils.extentions.isHoursAgo
import com.dalsaLix.storage.data.utils.extentions.isMinutesAgo
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.interactor.firebase.RemoteConfigInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.banner.PromoBannerSchedule
import com.dalsaLix.storage.domain.model.config.RemoteConfigData
import com.dalsaLix.storage.domain.model.rating.AppRatingConfig
import com.dalsaLix.storage.domain.storage.AdsPlatformPreferenceHelper
import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.storage.ForkPremiumPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.helper.LanguageIsoHelper
import com.dalsaLix.utils.helper.ShopOffersHelper
import com.dalsaLix.utils.helper.rating.AppRatingHelper
import com.dalsaLix.utils.helper.referral.TelegramLinkHelper
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.sentry.SentryLevel
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.NotificationCenter
import timber.log.Timber

/**
 * A process-wide singleton, so the disposables, flags, waiter list and parse cache below are
 * shared by every caller; the JvmStatic methods are the entry points used from Java.
 */
object RemoteAppConfigManager : KoinComponent {
    /**
     * Dependencies are resolved lazily through Koin on first access, so nothing is looked up until
     * a method touches them.
     */
    private val appConfigPreferenceHelper by inject<AppConfigPreferenceHelper>()
    private val forkPremiumPreferenceHelper by inject<ForkPremiumPreferenceHelper>()
    private val adsPreferenceHelper by inject<AdsPreferenceHelper>()
    private val adsPlatformPreferenceHelper by inject<AdsPlatformPreferenceHelper>()
    private val remoteConfigInteractor by inject<RemoteConfigInteractor>()
    private val schedulersProvider by inject<SchedulersProvider>()
    private val telegramApi by inject<TelegramApi>()
    private val telegramControllersGateway by inject<TelegramControllersGateway>()
    /**
     * Both subscriptions start out already disposed, so the first isDisposed check in
     * refreshIfNotLoaded passes and the first dispose call is a no-op.
     */
    private var fetchConfigDisposable: Disposable = Disposables.disposed()
    private var forceFetchDisposable: Disposable = Disposables.disposed()

    /** Ожидающие применения конфига; освобождаются после применения или по таймауту */
    private val configWaiters = CopyOnWriteArrayList<Callbacks.Callback1<Boolean>>()

    // значения конфига применены хотя бы раз
    @Volatile internal var isConfigValuesApplied = false
        private set
    // применён конфиг не старше 12 часов
    @Volatile internal var isFreshConfigApplied = false
        private set

    // время последней попытки fetch конфига для рефреша из foreground
    @Volatile private var lastFetchAttemptTime = 0L
    /**
     * Waits between attempts in fetchBulkConfigWithRetry; three delays allow four requests in
     * total.
     */
    private val RETRY_DELAYS_SECONDS = listOf(5L, 20L, 60L)

    /**
     * One emission of the load pipeline: the config alone for the early startWith value, or the
     * config plus resolved bot ids once all lookups finish.
     */
    private data class RemoteConfigFulfilledData(
        val config: RemoteConfigData? = null,
        val idsData: TelegramRetrievedIdsData? = null
    ) {
        // Ids resolved from the six bot usernames; each may be null and is then not written, so a
        // previously stored id survives.
        class TelegramRetrievedIdsData(
            val aiChatBotId: Long?,
            val authBotId: Long?,
            val newsBotId: Long?,
            val premiumBotId: Long?,
            val walletBotId: Long?,
            val adsPlatformBotId: Long?
        )
    }

    /**
     * Runs on the UI thread after each applied emission. The list is snapshotted and cleared
     * before any callback runs, so a pending timeout in awaitConfig finds its waiter gone and does
     * not invoke it a second time with false.
     */
    private fun notifyConfigWaiters() {
        if (configWaiters.isNotEmpty()) {
            val waiters = configWaiters.toList()
            configWaiters.clear()
            if (StorageGateway.isLogsEnabled()) {
                Timber.d("RemoteConfig awaitConfig | released:${waiters.size}")
            }
            waiters.forEach { waiter ->
                waiter.invoke(true)
            }
        }
    }

    /** Перезапрашивает конфиг, если свежий не применён, запрос не идёт и прошлая попытка была не менее 5 минут назад */
    @JvmStatic
    fun refreshIfNotLoaded() {
        // Gates in order: a fresh config is already applied; a load is still in flight (a finished
        // or failed RxJava subscription reports itself disposed, so only a running one blocks); or
        // the last attempt started less than five minutes ago.
        if (isFreshConfigApplied) return
        if (!fetchConfigDisposable.isDisposed) return
        if (!isMinutesAgo(5, lastFetchAttemptTime)) return
        if (StorageGateway.isLogsEnabled()) {
            Timber.d("RemoteConfig refresh from foreground")
        }
        // Reuses the full load, which also resets lastFetchAttemptTime.
        onCreate()
    }

    @JvmStatic
    fun onCreate() {
        // Cancels any running load so two pipelines never write preferences at once; the attempt
        // time is stamped before fetching, so failed loads also count for the five-minute gate.
        fetchConfigDisposable.dispose()
        lastFetchAttemptTime = now()
        // The Single yields one config, and flatMapObservable turns it into up to two emissions:
        // the config first, then config plus ids.
        fetchConfigDisposable = fetchBulkConfigWithRetry()
            .flatMapObservable { config ->
                val aiChatBotObservable = telegramApi.getUserInfoByUsername(
                    config.getString("ai_chat_bot_username").orEmpty()
                )

                // Each lookup uses the username straight from the fetched config, substituting an
                // empty string when the key is absent.
                val authBotObservable = telegramApi.getUserInfoByUsername(
                    config.getString("auth_bot_username").orEmpty()
                )

                val newsBotObservable = telegramApi.getUserInfoByUsername(
                    config.getString("news_bot_username").orEmpty()
                )

                val premiumBotObservable = telegramApi.getUserInfoByUsername(
                    config.getString("premium_bot_username").orEmpty()
                )

                val walletBotObservable = telegramApi.getUserInfoByUsername(
                    config.getString("wallet_bot_username").orEmpty()
                )

                val adsPlatformBotObservable = telegramApi.getUserInfoByUsername(
                    config.getString("ads_bot_username").orEmpty()
                )

                // zip emits only when all six lookups have produced a value; if any one of them
                // fails, the whole stream errors and the error handler only logs it, so no ids are
                // stored from that load.
                Observable.zip(
                    aiChatBotObservable,
                    authBotObservable,
                    newsBotObservable,
                    premiumBotObservable,
                    walletBotObservable,
                    adsPlatformBotObservable
                ) { aiChatBotObservable, authBotObservable, newsBotObservable, premiumBotObservable, walletBotObservable, adsPlatformBotObservable ->
                    RemoteConfigFulfilledData(
                        config,
                        RemoteConfigFulfilledData.TelegramRetrievedIdsData(
                            aiChatBotObservable.id,
                            authBotObservable.id,
                            newsBotObservable.id,
                            premiumBotObservable.id,
                            walletBotObservable.id,
                            adsPlatformBotObservable.id
                        )
                    )
                }.startWith(
                    // сначала применяем сам конфиг, не дожидаясь id ботов
                    RemoteConfigFulfilledData(
                        config
                    )
                )
            }
            .observeOn(schedulersProvider.ui())
            .subscribe({ configData ->
                val config = configData.config ?: return@subscribe
                // Both emissions carry the config, and only the zipped one carries idsData, so the
                // first pass stores config values only and the second pass stores them again
                // together with the ids.
                configData.idsData?.apply {
                    aiChatBotId?.let { appConfigPreferenceHelper.aiChatBotId = it }
                    authBotId?.apply(appConfigPreferenceHelper::setAuthBotId)
                    newsBotId?.let { appConfigPreferenceHelper.newsBotId = it }
                    premiumBotId?.apply(appConfigPreferenceHelper::setPremiumBotId)
                    walletBotId?.apply(appConfigPreferenceHelper::setWalletBotId)
                    adsPlatformBotId?.let { adsPlatformPreferenceHelper.botId = it }
                }
                // Usernames are stored from the config itself, independently of whether their ids
                // resolved.
                config.getString("ai_chat_bot_username")?.let { appConfigPreferenceHelper.aiChatBotUsername = it }
                config.getString("auth_bot_username")?.let { appConfigPreferenceHelper.authBotUsername = it }
                config.getString("news_bot_username")?.let { appConfigPreferenceHelper.newsBotUsername = it }
                config.getString("premium_bot_username")?.let { appConfigPreferenceHelper.premiumBotUsername = it }
                config.getString("wallet_bot_username")?.let { appConfigPreferenceHelper.walletBotUsername = it }
                config.getString("ads_bot_username")?.let { adsPlatformPreferenceHelper.botUsername = it }
                config.getString("android_wallet_app_link")?.let { appConfigPreferenceHelper.walletAppLink = it }
                config.getString("android_video_previews_channel_username")?.let { appConfigPreferenceHelper.videoPreviewsChannelUsername = it }
                // Stored as the raw string; parsing happens wherever the list is read.
                config.getString("android_autosubscribe_list")?.apply {
                    if (StorageGateway.isLogsEnabled()) {
                        Timber.d("AUTOSUBSCRIBE config received | rawConfig=${this}")
                    }
                    appConfigPreferenceHelper.autoSubscribeList = this
                }
                config.getString("game_bot_username")?.apply {
                    // Written only on change, so the second emission of a load leaves it alone.
                    if (appConfigPreferenceHelper.limeGameBotUsername != this) {
                        appConfigPreferenceHelper.limeGameBotUsername = this
                    }
                }
                // Summary bounds per chat type (channel, private, group), each stored only when
                // the key parses as an integer.
                config.getInteger("ai_summarize_messages_max_count_channel")?.let { appConfigPreferenceHelper.aiSummaryMessagesMaxCountChannel = it }
                config.getInteger("ai_summarize_messages_min_count_channel")?.let { appConfigPreferenceHelper.aiSummaryMessagesMinCountChannel = it }
                config.getInteger("ai_summarize_messages_max_count_private")?.let { appConfigPreferenceHelper.aiSummaryMessagesMaxCountUserDialog = it }
                config.getInteger("ai_summarize_messages_min_count_private")?.let { appConfigPreferenceHelper.aiSummaryMessagesMinCountUserDialog = it }
                config.getInteger("ai_summarize_messages_max_count_group")?.let { appConfigPreferenceHelper.aiSummaryMessagesMaxCountChat = it }
                config.getInteger("ai_summarize_messages_min_count_group")?.let { appConfigPreferenceHelper.aiSummaryMessagesMinCountChat = it }
                config.getString("api_base_domain")?.let { appConfigPreferenceHelper.apiBaseDomain = it }
                config.getString("game_bot_link")?.apply {
                    // On change only, listeners for attachMenuBotsDidLoad are told to reload, so
                    // an unchanged link posts nothing.
                    if (appConfigPreferenceHelper.limeGameBotDrawerUrl != this) {
                        appConfigPreferenceHelper.limeGameBotDrawerUrl = this
                        telegramControllersGateway.getNotificationCenter().postNotificationName(
                            NotificationCenter.attachMenuBotsDidLoad
                        )
                    }
                }

                config.getString("privacy_policy_url")?.let { appConfigPreferenceHelper.privacyPolicyUrl = it }
                config.getString("tos_url")?.let { appConfigPreferenceHelper.tosUrl = it }
                config.getString("direct_app_update_url")?.let { appConfigPreferenceHelper.directAppUpdateUrl = it }
                config.getString("android_ads_app_link")?.let { adsPlatformPreferenceHelper.appLink = it }
                config.getBoolean("android_intro_ad_enabled")?.let { appConfigPreferenceHelper.isIntroAdEnabled = it }
                config.getBoolean("android_ads_platform_enabled")?.let { adsPlatformPreferenceHelper.isFeatureEnabled = it }
                config.getLong("voice_to_text_limit_mins")?.let { appConfigPreferenceHelper.voiceToTextLimitMinutes = it }
                config.getString("android_review_login_phone_number")?.let { appConfigPreferenceHelper.reviewLoginPhoneNumber = it }

                // The key named v2 is stored as googleTranslateApiKey, while
                // google_translate_api_key goes to googleTranslateHtmlApiKey.
                config.getString("google_translate_api_v2_key")?.apply {
                    appConfigPreferenceHelper.googleTranslateApiKey = this
                }

                config.getString("google_translate_api_key")?.apply {
                    appConfigPreferenceHelper.googleTranslateHtmlApiKey = this
                }
                config.getString("android_sensitive_debug_actions_user_ids")?.apply {
                    // Comma-separated ids; entries that are not numbers are skipped, see parseIds.
                    appConfigPreferenceHelper.sensitiveActionsAllowedUserIds = parseIds(this)
                }
                config.getString("telegram_ads_hidden_bot_ids")?.apply {
                    appConfigPreferenceHelper.telegramAdsHiddenBotIds = parseIds(this)
                }
                config.getString("ime_ads_hidden_bot_ids")?.apply {
                    appConfigPreferenceHelper.forkAdsHiddenBotIds = parseIds(this)
                }
                config.getBoolean("android_force_show_consent_enabled")?.apply {
                    adsPreferenceHelper.isForceShowConsentEnabled = this
                    if (StorageGateway.isLogsEnabled()) {
                        Timber.d("[Ads] isForceShowConsentEnabled:$this")
                    }
                }
                config.getString("android_force_hide_consent_by_country")?.apply {
                    // Country codes are stored lowercased and de-duplicated, see
                    // parseCountryIsoCodes.
                    adsPreferenceHelper.forceHideConsentDialogCountries = parseCountryIsoCodes(this)
                    if (StorageGateway.isLogsEnabled()) {
                        Timber.d("[Ads] forceHideConsentDialogCountries:$this")
                    }
                }
                config.getString("android_force_hide_consent_by_language")?.apply {
                    // The log line prints the raw config string, whereas the stored list is the
                    // resolved one.
                    adsPreferenceHelper.forceHideConsentDialogLanguages = parseLanguageIsoCodes(this)
                    if (StorageGateway.isLogsEnabled()) {
                        Timber.d("[Ads] forceHideConsentDialogLanguages:$this")
                    }
                }
                config.getString("whitelisted_bot_ids")?.apply {
                    appConfigPreferenceHelper.whitelistedBotIds = parseIds(this)
                    // The whitelist is stored before the messages controller is asked to fill in
                    // the whitelisted bots, so that call can read the new ids.
                    telegramControllersGateway.getMessagesController().fullfillWhitelistedBots()
                }
                config.getBoolean("android_force_fork_chat_translation_enabled")?.apply {
                    appConfigPreferenceHelper.isForceForkChatTranslationEnabled = this
                }
                // ключи с изменившимися, но нечитаемыми днями оценки
                val invalidRatingDays = mutableListOf<String>()
                config.getString("android_rating_prompt_days")?.apply {
                    // Comparing with the stored string keeps both emissions of one load, and later
                    // loads of the same value, from reporting again.
                    if (appConfigPreferenceHelper.ratingPromptDays != this) {
                        appConfigPreferenceHelper.ratingPromptDays = this
                        if (AppRatingConfig.parsePromptDays(this) == null) {
                            invalidRatingDays.add("android_rating_prompt_days")
                        }
                    }
                }
                config.getString("android_rating_followup_days")?.apply {
                    if (appConfigPreferenceHelper.ratingFollowupDays != this) {
                        appConfigPreferenceHelper.ratingFollowupDays = this
                        if (AppRatingConfig.parseFollowupDays(this) == null) {
                            invalidRatingDays.add("android_rating_followup_days")
                        }
                    }
                }
                // At most one report per pass, naming both keys joined by a comma when both are
                // bad; an empty list returns without reporting.
                reportInvalidRatingDays(invalidRatingDays)
                config.getBoolean("android_store_rating_prompt_disabled")?.apply {
                    appConfigPreferenceHelper.isStoreRatingPromptDisabled = this
                    // A true value also calls onPromptDisabled; false only stores the flag.
                    if (this) AppRatingHelper.onPromptDisabled()
                }
                config.getInteger("android_banner_delay")?.let { appConfigPreferenceHelper.bannerDelay = it }
                // The flag lives under the v2 key; the stable connection values are all stored
                // before StableConnectionManager is notified further down.
                config.getBoolean("android_stable_connection_enabled_v2")?.let { appConfigPreferenceHelper.stableConnectionEnabled = it }
                config.getString("android_stable_connection_countries")?.apply {
                    appConfigPreferenceHelper.stableConnectionCountries = parseCountryIsoCodes(this)
                }
                config.getInteger("android_stable_connection_direct_timeout_login_ms")?.let { appConfigPreferenceHelper.stableConnectionDirectTimeoutLoginMs = it }
                config.getInteger("android_stable_connection_direct_timeout_ms")?.let { appConfigPreferenceHelper.stableConnectionDirectTimeoutMs = it }
                config.getInteger("android_stable_connection_verdict_ttl_h")?.let { appConfigPreferenceHelper.stableConnectionVerdictTtlHours = it }
                config.getInteger("android_stable_connection_hint_connecting_s")?.let { appConfigPreferenceHelper.stableConnectionHintConnectingSeconds = it }
                config.getBoolean("android_stable_connection_save_traffic_default")?.let { appConfigPreferenceHelper.isStableConnectionSaveTrafficDefault = it }
                config.getString("android_stable_connection_invite_steps_days")?.apply {
                    if (appConfigPreferenceHelper.stableConnectionInviteStepsDays != this) {
                        appConfigPreferenceHelper.stableConnectionInviteStepsDays = this
                        // As with the rating days, the raw value is kept and a parse failure is
                        // only reported, and only on change.
                        if (PromoBannerSchedule.parseStableInviteStepDays(this) == null) {
                            reportInvalidInviteStepDays(this)
                        }
                    }
                }
                config.getString("android_node_signing_keys")?.apply {
                    // parseNodeSigningKeys caches by raw string, so the repeated emission of one
                    // load neither re-parses nor re-reports.
                    appConfigPreferenceHelper.nodeSigningKeys = parseNodeSigningKeys(this)
                }
                config.getString("android_node_record_dns_name")?.apply {
                    // An empty result tells readers to use the built-in name, see
                    // parseNodeRecordDnsName.
                    appConfigPreferenceHelper.nodeRecordDnsName = parseNodeRecordDnsName(this)
                }
                config.getString("android_public_nodes_v2")?.apply {
                    // Passed raw; PublicNodeSources does its own parsing.
                    PublicNodeSources.onRemoteConfigRecords(this)
                }
                config.getBoolean("android_ime_shop_enabled")?.apply {
                    // The offer cache is invalidated only when the flag flips, but prefetch runs
                    // whenever the key is present.
                    if (appConfigPreferenceHelper.isImeShopEnabled != this) {
                        appConfigPreferenceHelper.isImeShopEnabled = this
                        ShopOffersHelper.invalidate()
                        if (StorageGateway.isLogsEnabled()) {
                            Timber.d("RemoteConfig set isImeShopEnabled:$this")
                        }
                    }
                    ShopOffersHelper.prefetch()
                }
                config.getBoolean("android_tg_banner_redirect_enabled")?.apply {
                    appConfigPreferenceHelper.isTgBannerRedirectEnabled = this
                    if (StorageGateway.isLogsEnabled()) {
                        Timber.d("RemoteConfig set isTgBannerRedirectEnabled:$this")
                    }
                }
                config.getBoolean("android_ime_lite_enabled")?.apply {
                    forkPremiumPreferenceHelper.setPremiumLiteEnabled(this)
                    if (StorageGateway.isLogsEnabled()) {
                        Timber.d("RemoteConfig set isPremiumLiteEnabled:$this")
                    }
                }
                config.getBoolean("android_invite_friend_enabled")?.apply {
                    if (appConfigPreferenceHelper.isInviteFriendEnabled != this) {
                        appConfigPreferenceHelper.isInviteFriendEnabled = this
                        // Posting settingsTabItemsChanged only on change keeps the settings tab
                        // from rebuilding on every load.
                        telegramControllersGateway.getNotificationCenter().apply {
                            postNotificationName(NotificationCenter.settingsTabItemsChanged)
                        }
                        if (StorageGateway.isLogsEnabled()) {
                            Timber.d("RemoteConfig set isInviteFriendEnabled:$this")
                        }
                    }
                }
                config.getBoolean("android_telegram_links_enabled")?.apply {
                    appConfigPreferenceHelper.isTelegramLinksEnabled = this
                    // The link claim is re-synced each time the key is present, whether or not the
                    // value changed.
                    TelegramLinkHelper.syncLinkClaim()
                    if (StorageGateway.isLogsEnabled()) {
                        Timber.d("RemoteConfig set isTelegramLinksEnabled:$this")
                    }
                }
                config.getBoolean("android_sentry_enabled")?.apply {
                    appConfigPreferenceHelper.setSentryEnabled(this)
                    // false stores the flag and also turns Sentry off right away; true only stores
                    // the flag.
                    if (!this) SentryHelper.disable()
                }
                config.getDouble("android_sentry_traces_sample_rate")?.apply {
                    // Read as a Double and stored as a Float.
                    appConfigPreferenceHelper.setSentryTracesSampleRate(toFloat())
                }
                config.getBoolean("android_klipy_gifs_enabled")?.apply {
                    appConfigPreferenceHelper.isKlipyGifsEnabled = this
                    if (StorageGateway.isLogsEnabled()) {
                        Timber.d("RemoteConfig set isKlipyGifsEnabled:$this")
                    }
                }

                // Called after every stable-connection key above has been written, so the manager
                // sees the whole new set.
                StableConnectionManager.onRemoteConfigUpdated()

                // конфиг считается свежим, если получен менее 12 часов назад
                val staleTimestamp = config.timestamp
                // Recomputed on each emission, so a stale cached config can flip the flag back to
                // false and let refreshIfNotLoaded try again.
                isFreshConfigApplied = !isHoursAgo(12, staleTimestamp)
                if (StorageGateway.isLogsEnabled()) {
                    Timber.d("RemoteConfig applied | isFresh:$isFreshConfigApplied")
                }

                // The flag is set before waiters are released, so anyone calling awaitConfig from
                // here on returns at once; the shown code never resets it.
                isConfigValuesApplied = true
                notifyConfigWaiters()
            }, { error ->
                error.timberErr()
            })
    }

    @JvmStatic
    fun forceFetchConfig(onComplete: Callbacks.Callback1<Boolean>) {
        // Disposing a previous forced fetch means its onComplete is never invoked; only the newest
        // caller gets an answer.
        forceFetchDisposable.dispose()
        forceFetchDisposable = remoteConfigInteractor
            .forceFetchAndActivate()
            .observeOn(schedulersProvider.ui())
            .subscribe({ result ->
                val fetched = result is Result.Success
                if (StorageGateway.isLogsEnabled()) {
                    Timber.d("RemoteConfig force fetch | success:$fetched")
                }
                // After a successful forced fetch the normal load is restarted so the activated
                // values are applied, and the ads config is refreshed alongside.
                if (fetched) {
                    // перезапускаем загрузку, чтобы применить свежие значения
                    onDestroy()
                    onCreate()
                    AdsConfigManager.refreshAdsConfig()
                }
                // Each fetch that is not disposed invokes onComplete exactly once: with the
                // success flag here, or with false from the error branch.
                onComplete.invoke(fetched)
            }, { error ->
                error.timberErr()
                onComplete.invoke(false)
            })
    }

    /**
     * Only the main load is cancelled; forced fetches, queued waiters and the applied flags are
     * untouched, so pending waiters later time out with false.
     */
    fun onDestroy() {
        if (!fetchConfigDisposable.isDisposed) {
            fetchConfigDisposable.dispose()
        }
    }

    @JvmStatic
    fun awaitConfig(timeoutMs: Long, onReady: Callbacks.Callback1<Boolean>) {
        // Fast path on the caller's thread: once any config has been applied, the callback fires
        // at once with true.
        if (isConfigValuesApplied) {
            onReady.invoke(true)
            return
        }
        // The waiter is queued first and the timeout armed second, so a release in between still
        // leaves the timeout a no-op.
        configWaiters.add(onReady)
        // remove returns true only while the waiter is still queued, so each waiter is invoked
        // once, either with true by notifyConfigWaiters or with false here. For example, with a
        // timeout of 3000 ms and a config applied after 1 s, the waiter gets true and this
        // runnable does nothing.
        AndroidUtilities.runOnUIThread({
            // если ожидающий ещё не освобождён применением конфига, отпускаем его по таймауту
            if (configWaiters.remove(onReady)) {
                if (StorageGateway.isLogsEnabled()) {
                    Timber.d("RemoteConfig awaitConfig | timeout ${timeoutMs}ms")
                }
                onReady.invoke(false)
            }
        }, timeoutMs)
    }

    /**
     * A non-Success result becomes an error, so retries cover both thrown errors and unavailable
     * results. Trace: the first call fails, then 5 s pass; the second fails, then 20 s; the third
     * fails, then 60 s; the fourth fails with attempt 4, which exceeds the three delays, so
     * Flowable.error ends the stream and onCreate's error handler logs it.
     */
    private fun fetchBulkConfigWithRetry(): Single<RemoteConfigData> =
        remoteConfigInteractor.getBulkConfig()
            .flatMap { result ->
                when (result) {
                    is Result.Success -> Single.just(result.data)
                    else -> Single.error(IllegalStateException("Remote config is unavailable"))
                }
            }
            .retryWhen { errors ->
                // одна попытка сверх числа задержек пропускает последнюю ошибку дальше
                errors
                    .zipWith(Flowable.range(1, RETRY_DELAYS_SECONDS.size + 1)) { error, attempt ->
                        error to attempt
                    }
                    .flatMap { (error, attempt) ->
                        if (attempt > RETRY_DELAYS_SECONDS.size) {
                            // Rethrowing the original error keeps its type and message for the
                            // log.
                            Flowable.error(error)
                        } else {
                            // attempt starts at 1, hence the minus one: attempt 2 waits
                            // RETRY_DELAYS_SECONDS[1], which is 20 seconds.
                            val delaySeconds = RETRY_DELAYS_SECONDS[attempt - 1]
                            if (StorageGateway.isLogsEnabled()) {
                                Timber.d("RemoteConfig retry #$attempt in $delaySeconds seconds")
                            }
                            Flowable.timer(delaySeconds, TimeUnit.SECONDS)
                        }
                    }
            }

    /**
     * Sends a single warning for all malformed rating keys of one pass, tagged with their names.
     */
    private fun reportInvalidRatingDays(days: List<String>) {
        if (days.isEmpty()) return
        SentryHelper.captureIssue(
            type = "app_rating_rc_invalid",
            message = "Remote config rating days are malformed, defaults are used",
            tags = mapOf("keys" to days.joinToString(",")),
            level = SentryLevel.WARNING
        )
    }

    /**
     * The value tag is cut to its first 32 characters so a long string does not become an
     * oversized tag.
     */
    private fun reportInvalidInviteStepDays(value: String) {
        SentryHelper.captureIssue(
            type = "stable_connection_invite_steps_rc_invalid",
            message = "Remote config invite step days are malformed, defaults are used",
            tags = mapOf("value" to value.take(32)),
            level = SentryLevel.WARNING
        )
    }

    // последняя разобранная строка ключей и результат её разбора
    @Volatile private var parsedNodeSigningKeys: Pair<String, List<String>>? = null

    /**
     * Splits on any run of commas or whitespace and drops empty pieces, such as the one a leading
     * separator produces. For "a, b b bad", if only bad fails isUsableKey, the report says valid 3
     * and invalid 1, since it counts before de-duplication, and the result is a and b. The result
     * is then cached against the raw string.
     */
    private fun parseNodeSigningKeys(keys: String): List<String> {
        val cached = parsedNodeSigningKeys
        if (cached != null && cached.first == keys) return cached.second
        val parsed = keys.split(NODE_SIGNING_KEY_SEPARATORS).filter { it.isNotEmpty() }
        val usable = parsed.filter { NodeRecordParser.isUsableKey(it) }
        if (usable.size != parsed.size) {
            SentryHelper.captureIssue(
                type = "node_signing_keys_rc_invalid",
                message = "Remote config node signing keys are malformed, unreadable ones are dropped",
                tags = mapOf("valid" to usable.size.toString(), "invalid" to (parsed.size - usable.size).toString()),
                level = SentryLevel.WARNING
            )
        }
        return usable.distinct().also { parsedNodeSigningKeys = keys to it }
    }

    // пустое или некорректное имя означает использование встроенного
    private fun parseNodeRecordDnsName(raw: String): String {
        // The full-match pattern allows only letters, digits, dots, underscores and hyphens, 1 to
        // 253 characters after trimming, so "x y" fails because of the space.
        val value = raw.trim()
        if (value.isEmpty()) return value
        if (NODE_RECORD_DNS_NAME_PATTERN.matches(value)) return value
        SentryHelper.captureIssue(
            type = "node_record_dns_name_rc_invalid",
            message = "Remote config node record DNS name is malformed, the built-in one is used",
            tags = mapOf("length" to value.length.toString()),
            level = SentryLevel.WARNING
        )
        // The empty string doubles as the fallback marker, which is also what a blank input
        // returns, just without a report.
        return ""
    }

    /**
     * Each comma-separated piece is trimmed, and pieces that are not numbers are skipped: "1, 2,x"
     * gives 1 and 2, and a blank string gives an empty list.
     */
    private fun parseIds(raw: String): List<Long> =
        raw.split(",").mapNotNull { it.trim().toLongOrNull() }

    /**
     * Lowercases, drops blanks and de-duplicates: " RU, ru ,," gives the single code ru.
     */
    private fun parseCountryIsoCodes(raw: String): List<String> =
        raw.split(",")
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .distinct()

    /**
     * A whole value of "all", trimmed and in any case, short-circuits to that single marker.
     * Otherwise each piece is normalised and then resolved to the code used for matching. Resolved
     * codes that are not known ISO codes are only logged, and pieces listed as ambiguous,
     * country-looking ones are logged with their suggested reading. The resolved list is returned
     * either way.
     */
    private fun parseLanguageIsoCodes(raw: String): List<String> {
        val trimmed = raw.trim().lowercase()
        if (trimmed == "all") return listOf("all")
        val given = raw.split(",").mapNotNull(LanguageIsoHelper::normalize).distinct()
        val effective = given.mapNotNull(LanguageIsoHelper::resolveConfigCode).distinct()
        val phantom = effective.filter { it != "all" && !LanguageIsoHelper.isKnownIso(it) }
        if (phantom.isNotEmpty() && StorageGateway.isLogsEnabled()) {
            Timber.d("[Ads] forceHideConsentDialogLanguages, not language codes, these will never match:$phantom")
        }
        val remapped = given.mapNotNull { iso -> LanguageIsoHelper.AMBIGUOUS_COUNTRY_LOOKING[iso]?.let { "$iso(country? use $it)" } }
        if (remapped.isNotEmpty() && StorageGateway.isLogsEnabled()) {
            Timber.d("[Ads] forceHideConsentDialogLanguages, read as languages:$remapped")
        }
        return effective
    }

    /**
     * Any run of commas or whitespace counts as one separator, so mixed or repeated separators
     * produce no extra pieces beyond a possible leading empty one.
     */
    private val NODE_SIGNING_KEY_SEPARATORS = Regex("[,\\s]+")

    private val NODE_RECORD_DNS_NAME_PATTERN = Regex("[A-Za-z0-9._-]{1,253}")
}
