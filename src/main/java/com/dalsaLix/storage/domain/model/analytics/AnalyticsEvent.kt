/*
 * Defines each analytics event as a subclass that fixes its event name and builds its property map
 * once, at construction, through eventProperties. Each constructor argument is paired with a key.
 * eventProperties walks those pairs in order, drops nulls, expands impression counters and day
 * reports into several keys, normalizes ad sources and Long load durations, and converts
 * everything else with analyticsValue. The map is a HashMap filled in argument order, so arguments
 * that share one key overwrite each other and the last non-null one wins. Helpers at the end map
 * placements to names and bucket durations, and the nested enums supply the lowercase values some
 * events send.
 */
package com.dalsaLix.storage.domain.model.analytics

import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.tts.TextToSpeechProviderSource
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * An event for the analytics providers: its name and its properties. Parameters that are null are
 * left out; placements, providers, error classes and other enums are sent by their analytics names,
 * and flags as "true" or "false".
 */
sealed class AnalyticsEvent(
    val name: String,
    val properties: HashMap<String, Any> = HashMap(),
) {
    /**
     * Events without arguments are singletons built with the default empty map. That one map
     * instance is shared by every send of the event and stays empty unless a caller mutates it.
     */
    object AdConsentBuyPremiumClicked : AnalyticsEvent("ad_consent_buy_premium_clicked")
    object AdConsentContinueClicked : AnalyticsEvent("ad_consent_continue_clicked")
    object AdConsentShown : AnalyticsEvent("ad_consent_shown")
    /**
     * When counters is an AdImpressionCounters it is not stored under a "counters" key. It expands
     * into imp_rank, imp_rank_bucket, time_since_prev_impression_bucket, session_imp_index_bucket
     * and, when present, creative_repeat_bucket. Any other non-null counters value is stored under
     * "counters" through analyticsValue. A non-null adSource is lowercased, and blank text becomes
     * "unknown".
     */
    class AdImpression(
        placement: Any? = null,
        adPlatform: Any? = null,
        adSource: Any? = null,
        adFormat: Any? = null,
        revenue: Any? = null,
        currency: Any? = null,
        precision: Any? = null,
        counters: Any? = null,
        dialogId: Any? = null,
    ) : AnalyticsEvent("ad_impression", eventProperties("ad_placement" to placement, "ad_platform" to adPlatform, "ad_source" to adSource, "ad_format" to adFormat, "revenue" to revenue, "currency" to currency, "precision" to precision, "counters" to counters, "dialog_id" to dialogId))
    /**
     * placement and adPlacement both write "ad_placement". Pairs are applied in order, so when
     * both are non-null adPlacement overwrites placement, and when only one is set that one is
     * sent. provider is sent under "ad_platform", not "provider".
     */
    class AdOutcome(
        placement: Any? = null,
        provider: Any? = null,
        reason: Any? = null,
        durationMs: Any? = null,
        isShown: Any? = null,
        sessionId: Any? = null,
        adSource: Any? = null,
        adPlacement: Any? = null,
        source: Any? = null,
        triggeredAt: Any? = null,
        adNetwork: Any? = null,
    ) : AnalyticsEvent("ad_outcome", eventProperties("ad_placement" to placement, "ad_platform" to provider, "reason" to reason, "duration_ms" to durationMs, "is_shown" to isShown, "session_id" to sessionId, "ad_source" to adSource, "ad_placement" to adPlacement, "source" to source, "triggered_at" to triggeredAt, "ad_network" to adNetwork))
    /**
     * A Boolean isPreload becomes "true" or "false". Numeric eCPM and latency values pass through
     * analyticsValue unchanged, so they stay in the map with the type they were given.
     */
    class AdPriceCompare(
        adPlacement: Any? = null,
        provider: Any? = null,
        requestedAdType: Any? = null,
        servedAdType: Any? = null,
        isPreload: Any? = null,
        eCpmRewarded: Any? = null,
        eCpmInterstitial: Any? = null,
        latencyMs: Any? = null,
    ) : AnalyticsEvent("ad_price_compare", eventProperties("ad_placement" to adPlacement, "ad_platform" to provider, "requested_ad_type" to requestedAdType, "served_ad_type" to servedAdType, "is_preload" to isPreload, "e_cpm_rewarded" to eCpmRewarded, "e_cpm_interstitial" to eCpmInterstitial, "latency_ms" to latencyMs))
    /**
     * isBlockedByShowInterval is sent as a string flag when it is a Boolean. A reason that is a
     * plain enum is sent by its lowercase constant name.
     */
    class AdSlotMissed(
        placement: Any? = null,
        provider: Any? = null,
        reason: Any? = null,
        isBlockedByShowInterval: Any? = null,
    ) : AnalyticsEvent("ad_slot_missed", eventProperties("ad_placement" to placement, "ad_platform" to provider, "reason" to reason, "is_blocked_by_show_interval" to isBlockedByShowInterval))
    class AdSlotSkipped(
        placement: Any? = null,
        gate: Any? = null,
    ) : AnalyticsEvent("ad_slot_skipped", eventProperties("ad_placement" to placement, "gate" to gate))
    /**
     * adPlatform and provider both write "ad_platform", and provider wins when both are set.
     * visibleMs and maxVisiblePct are stored as passed, with no clamping or bucket.
     * impressionCounters expands into the imp_* keys as described for AdImpression.
     */
    class AdViewQuality(
        placement: Any? = null,
        adPlatform: Any? = null,
        adFormat: Any? = null,
        adSource: Any? = null,
        visibleMs: Any? = null,
        maxVisiblePct: Any? = null,
        isViewable: Any? = null,
        viewableMinMs: Any? = null,
        viewableMinPct: Any? = null,
        impressionCounters: Any? = null,
        provider: Any? = null,
        adUnit: Any? = null,
        network: Any? = null,
        visiblePct: Any? = null,
        viewable: Any? = null,
        minRequiredMs: Any? = null,
        minRequiredPct: Any? = null,
        viewedMs: Any? = null,
        viewedPct: Any? = null,
    ) : AnalyticsEvent("ad_view_quality", eventProperties("ad_placement" to placement, "ad_platform" to adPlatform, "ad_format" to adFormat, "ad_source" to adSource, "visible_ms" to visibleMs, "max_visible_pct" to maxVisiblePct, "is_viewable" to isViewable, "viewable_min_ms" to viewableMinMs, "viewable_min_pct" to viewableMinPct, "impression_counters" to impressionCounters, "ad_platform" to provider, "ad_unit" to adUnit, "network" to network, "visible_pct" to visiblePct, "viewable" to viewable, "min_required_ms" to minRequiredMs, "min_required_pct" to minRequiredPct, "viewed_ms" to viewedMs, "viewed_pct" to viewedPct))
    /**
     * The same key rules as AdViewQuality apply. provider overrides adPlatform under
     * "ad_platform". An AdImpressionCounters impressionCounters expands into the rank and bucket
     * keys instead of an impression_counters key.
     */
    class AdViewableImpression(
        placement: Any? = null,
        adPlatform: Any? = null,
        adFormat: Any? = null,
        adSource: Any? = null,
        viewableMinMs: Any? = null,
        viewableMinPct: Any? = null,
        impressionCounters: Any? = null,
        provider: Any? = null,
        adUnit: Any? = null,
        network: Any? = null,
        minRequiredMs: Any? = null,
        minRequiredPct: Any? = null,
    ) : AnalyticsEvent("ad_viewable_impression", eventProperties("ad_placement" to placement, "ad_platform" to adPlatform, "ad_format" to adFormat, "ad_source" to adSource, "viewable_min_ms" to viewableMinMs, "viewable_min_pct" to viewableMinPct, "impression_counters" to impressionCounters, "ad_platform" to provider, "ad_unit" to adUnit, "network" to network, "min_required_ms" to minRequiredMs, "min_required_pct" to minRequiredPct))
    /**
     * An AdsDayReport argument is merged with putAll into twelve string keys: status, reason, day,
     * key, error_class, ad_placement, ad_platform, age_bucket, load_duration_bucket,
     * imp_rank_bucket, ad_vpn_available and ad_internet_available. No "report" key is written. A
     * null report leaves the event with an empty map.
     */
    class AdsDayPartial(
        report: Any? = null,
    ) : AnalyticsEvent("ads_day_partial", eventProperties("report" to report))
    /**
     * Expands its report exactly like AdsDayPartial; the two events differ only in their name.
     */
    class AdsDaySummary(
        report: Any? = null,
    ) : AnalyticsEvent("ads_day_summary", eventProperties("report" to report))
    /**
     * An AdErrorClass errorClass is sent by its rawName rather than its enum name. ttlMinutes
     * passes through with its numeric type.
     */
    class AdsProviderPaused(
        ssp: Any? = null,
        pausedUntilKind: Any? = null,
        errorClass: Any? = null,
        ttlMinutes: Any? = null,
    ) : AnalyticsEvent("ads_provider_paused", eventProperties("ssp" to ssp, "paused_until_kind" to pausedUntilKind, "error_class" to errorClass, "ttl_minutes" to ttlMinutes))
    /**
     * networkOnline and vpn are renamed to ad_internet_available and ad_vpn_available, the same
     * keys the other ad events use for these flags. A Boolean becomes "true" or "false".
     */
    class AdsSdkInit(
        result: Any? = null,
        initSource: Any? = null,
        initAttempt: Any? = null,
        durationMs: Any? = null,
        networkOnline: Any? = null,
        vpn: Any? = null,
        error: Any? = null,
        errorClass: Any? = null,
    ) : AnalyticsEvent("ads_sdk_init", eventProperties("result" to result, "init_source" to initSource, "init_attempt" to initAttempt, "duration_ms" to durationMs, "ad_internet_available" to networkOnline, "ad_vpn_available" to vpn, "error" to error, "error_class" to errorClass))
    /**
     * msSinceUiAwaitingStart is passed through raw. Enum values for block and source become
     * lowercase names.
     */
    class AdsStartBlocked(
        block: Any? = null,
        source: Any? = null,
        msSinceUiAwaitingStart: Any? = null,
    ) : AnalyticsEvent("ads_start_blocked", eventProperties("block" to block, "source" to source, "ms_since_ui_awaiting_start" to msSinceUiAwaitingStart))
    /**
     * Uses the same ms_since_ui_awaiting_start key as AdsStartBlocked. lastBlock is sent under
     * "last_block".
     */
    class AdsStartDone(
        source: Any? = null,
        lastBlock: Any? = null,
        msSinceUiAwaitingStart: Any? = null,
    ) : AnalyticsEvent("ads_start_done", eventProperties("source" to source, "last_block" to lastBlock, "ms_since_ui_awaiting_start" to msSinceUiAwaitingStart))
    /**
     * itemId is sent as given under "item_id". The other alert selection events below use the same
     * single key.
     */
    class AiAskAiAlertActionSelected(
        itemId: Any? = null,
    ) : AnalyticsEvent("ai_ask_ai_alert_action_selected", eventProperties("item_id" to itemId))
    class AiAskAiAlertHistorySelected(
        itemId: Any? = null,
    ) : AnalyticsEvent("ai_ask_ai_alert_history_selected", eventProperties("item_id" to itemId))
    class AiAskAiAlertImproveTextSelected(
        itemId: Any? = null,
    ) : AnalyticsEvent("ai_ask_ai_alert_improve_text_selected", eventProperties("item_id" to itemId))
    class AiAskAiAlertModelSelected(
        itemId: Any? = null,
    ) : AnalyticsEvent("ai_ask_ai_alert_model_selected", eventProperties("item_id" to itemId))
    /**
     * Source.CHAT_MENU is sent as "chat_menu". A Boolean isChannelDirectMessages becomes a string
     * flag.
     */
    class AiAskAiAlertOpened(
        source: Any? = null,
        isChannelDirectMessages: Any? = null,
        dialogType: Any? = null,
    ) : AnalyticsEvent("ai_ask_ai_alert_opened", eventProperties("source" to source, "is_channel_direct_messages" to isChannelDirectMessages, "dialog_type" to dialogType)) {
        enum class Source { CHAT_MENU }
    }
    /**
     * SIDE_BUTTON and CONTEXT_MENU are sent as "side_button" and "context_menu".
     */
    class AiAskAiAlertResponsePasted(
        source: Any? = null,
    ) : AnalyticsEvent("ai_ask_ai_alert_response_pasted", eventProperties("source" to source)) {
        enum class Source { SIDE_BUTTON, CONTEXT_MENU }
    }
    class AiAskAiAlertRoleSelected(
        itemId: Any? = null,
    ) : AnalyticsEvent("ai_ask_ai_alert_role_selected", eventProperties("item_id" to itemId))
    object AiAskAiAlertSendMessage : AnalyticsEvent("ai_ask_ai_alert_send_message")
    class AiAskAiAlertToneSelected(
        itemId: Any? = null,
    ) : AnalyticsEvent("ai_ask_ai_alert_tone_selected", eventProperties("item_id" to itemId))
    /**
     * This enum is not an event itself. When passed as a property value it is lowercased, so
     * AI_BOT_CHAT is sent as "ai_bot_chat".
     */
    enum class AiBalanceOpenSource { DEEPLINK, AI_BOT_CHAT }
    class AiBotActionStarted(
        actionId: Any? = null,
    ) : AnalyticsEvent("ai_bot_action_started", eventProperties("action_id" to actionId))
    class AiBotMenuActionSelected(
        actionId: Any? = null,
    ) : AnalyticsEvent("ai_bot_menu_action_selected", eventProperties("action_id" to actionId))
    /**
     * When passed as dialogType to the summarize events below, a constant is sent lowercased, so
     * GROUP becomes "group".
     */
    enum class AiSummarizeDialogType { PERSONAL, GROUP, CHANNEL }
    class AiSummarizeSelectedMessages(
        dialogType: Any? = null,
    ) : AnalyticsEvent("ai_summarize_selected_messages", eventProperties("dialog_type" to dialogType))
    class AiSummarizeSingleMessage(
        dialogType: Any? = null,
    ) : AnalyticsEvent("ai_summarize_single_message", eventProperties("dialog_type" to dialogType))
    class AiSummarizeUnreadMessages(
        dialogType: Any? = null,
    ) : AnalyticsEvent("ai_summarize_unread_messages", eventProperties("dialog_type" to dialogType))
    class AiUndoSummarizeSingleMessage(
        dialogType: Any? = null,
    ) : AnalyticsEvent("ai_undo_summarize_single_message", eventProperties("dialog_type" to dialogType))
    /**
     * openType accepts any value. A nested OpenType constant is sent as "cold_start" or "resume".
     */
    class AppForeground(
        openType: Any? = null,
    ) : AnalyticsEvent("app_foreground", eventProperties("open_type" to openType)) {
        enum class OpenType { COLD_START, RESUME }
    }
    object AppShareBannerClicked : AnalyticsEvent("app_share_banner_clicked")
    class AppShareBannerClosed(
        style: Any? = null,
    ) : AnalyticsEvent("app_share_banner_closed", eventProperties("style" to style))
    object AppShareBannerShown : AnalyticsEvent("app_share_banner_shown")
    object AppUpdateSoftClicked : AnalyticsEvent("app_update_soft_clicked")
    class AppUpdateSoftClosed(
        step: Any? = null,
    ) : AnalyticsEvent("app_update_soft_closed", eventProperties("step" to step))
    /**
     * Bookmarks is only a namespace and not an AnalyticsEvent. The events nested in it carry full
     * names that start with "bookmarks_".
     */
    object Bookmarks {
        object Intro {
            object CreationOpened : AnalyticsEvent("bookmarks_intro_creation_opened")
            object Opened : AnalyticsEvent("bookmarks_intro_opened")
            object CreationStarted : AnalyticsEvent("bookmarks_intro_creation_started")
            /**
             * A Boolean isChecked is sent as "true" or "false".
             */
            class CreationArchiveToggled(
                isChecked: Any? = null,
            ) : AnalyticsEvent("bookmarks_intro_creation_archive_toggled", eventProperties("is_checked" to isChecked))
            object Closed : AnalyticsEvent("bookmarks_intro_closed")
        }
        class Opened(
            source: Any? = null,
        ) : AnalyticsEvent("bookmarks_opened", eventProperties("source" to source)) {
            enum class Source
        }
        /**
         * A Boolean isEnabled becomes a string flag under "is_enabled".
         */
        class MessageSaveButtonOptionModified(
            isEnabled: Any? = null,
        ) : AnalyticsEvent("bookmarks_message_save_button_option_modified", eventProperties("is_enabled" to isEnabled))
    }
    /**
     * This is another namespace object. Its Source constant CHAT is sent as "chat" by any of the
     * four export events.
     */
    object ChatHistoryExport {
        enum class Source { CHAT }
        class Opened(
            source: Any? = null,
        ) : AnalyticsEvent("chat_history_export_opened", eventProperties("source" to source))
        class Completed(
            source: Any? = null,
        ) : AnalyticsEvent("chat_history_export_completed", eventProperties("source" to source))
        /**
         * errorCode and errorMessage pass through with their own types. An enum source is
         * lowercased, as in the other export events.
         */
        class Failed(
            source: Any? = null,
            errorCode: Any? = null,
            errorMessage: Any? = null,
        ) : AnalyticsEvent("chat_history_export_failed", eventProperties("source" to source, "error_code" to errorCode, "error_message" to errorMessage))
        /**
         * format is lowercased if it is an enum and passed through otherwise.
         */
        class Started(
            source: Any? = null,
            format: Any? = null,
        ) : AnalyticsEvent("chat_history_export_started", eventProperties("source" to source, "format" to format))
    }
    /**
     * months passes through unchanged. ClickAlternativeBuyForkPremiumButton below uses the same
     * key.
     */
    class ClickAlternativeBuyForkPremiumButton(
        months: Any? = null,
    ) : AnalyticsEvent("click_alternative_buy_fork_premium_button", eventProperties("months" to months))
    class ClickBuyForkPremiumButton(
        months: Any? = null,
    ) : AnalyticsEvent("click_buy_fork_premium_button", eventProperties("months" to months))
    /**
     * Holds only an enum. Its SETTINGS constant becomes "settings" wherever it is sent.
     */
    object CloudAlbums {
        enum class SectionSource { SETTINGS }
    }
    /**
     * notNowCount passes through unchanged under the same key in all three connection hint events.
     */
    class ConnectionHintNotNow(
        notNowCount: Any? = null,
    ) : AnalyticsEvent("connection_hint_not_now", eventProperties("not_now_count" to notNowCount))
    class ConnectionHintShown(
        notNowCount: Any? = null,
    ) : AnalyticsEvent("connection_hint_shown", eventProperties("not_now_count" to notNowCount))
    class ConnectionHintTurnOn(
        notNowCount: Any? = null,
    ) : AnalyticsEvent("connection_hint_turn_on", eventProperties("not_now_count" to notNowCount))
    /**
     * durationMs is stored raw. connectionDurationBucket at the end of this file is not applied to
     * it here, and the two flags use the shared ad vpn and internet keys.
     */
    class ConnectionStuck(
        durationMs: Any? = null,
        networkOnline: Any? = null,
        vpn: Any? = null,
    ) : AnalyticsEvent("connection_stuck", eventProperties("duration_ms" to durationMs, "ad_internet_available" to networkOnline, "ad_vpn_available" to vpn))
    /**
     * option is lowercased when it is an enum, and isEnabled becomes a string flag.
     */
    class ContextMenuOptionModified(
        option: Any? = null,
        isEnabled: Any? = null,
    ) : AnalyticsEvent("context_menu_option_modified", eventProperties("option" to option, "is_enabled" to isEnabled))
    /**
     * Type constants are sent as "progress", "streak" or "start".
     */
    class DailyBannerClosed(
        type: Any? = null,
    ) : AnalyticsEvent("daily_banner_closed", eventProperties("type" to type)) {
        enum class Type { PROGRESS, STREAK, START }
    }
    class DailyBannerImpression(
        dayNumber: Any? = null,
    ) : AnalyticsEvent("daily_banner_impression", eventProperties("day_number" to dayNumber))
    /**
     * dailyCheckInOpenSource is sent as daily_check_in_open_source. A DailyLineAlertOpened.Source
     * value such as SCHEDULED is sent as "scheduled".
     */
    class DailyLineAlertClaimClicked(
        dailyCheckInOpenSource: Any? = null,
        dayNumber: Any? = null,
        adType: Any? = null,
    ) : AnalyticsEvent("daily_line_alert_claim_clicked", eventProperties("daily_check_in_open_source" to dailyCheckInOpenSource, "day_number" to dayNumber, "ad_type" to adType))
    class DailyLineAlertClosed(
        dailyCheckInOpenSource: Any? = null,
        dayNumber: Any? = null,
    ) : AnalyticsEvent("daily_line_alert_closed", eventProperties("daily_check_in_open_source" to dailyCheckInOpenSource, "day_number" to dayNumber))
    class DailyLineAlertOpened(
        dailyCheckInOpenSource: Any? = null,
        dayNumber: Any? = null,
    ) : AnalyticsEvent("daily_line_alert_opened", eventProperties("daily_check_in_open_source" to dailyCheckInOpenSource, "day_number" to dayNumber)) {
        enum class Source { SETTINGS, SCHEDULED, DEEPLINK }
    }
    /**
     * types may be a collection. analyticsValue drops null entries and joins the rest with commas,
     * so listOf(Type.TEXT, null, Type.MEDIA) is sent as "text,media".
     */
    class DeleteOwnMessages(
        types: Any? = null,
    ) : AnalyticsEvent("delete_own_messages", eventProperties("types" to types)) {
        enum class Type { TEXT, MEDIA, POLLS, REACTIONS, OTHER }
    }
    class DisableStoriesChangeVisible(
        isEnabled: Any? = null,
    ) : AnalyticsEvent("disable_stories_change_visible", eventProperties("is_enabled" to isEnabled))
    /**
     * source is lowercased when it is an enum and passed through otherwise.
     */
    class ForkPremiumPurchased(
        source: Any? = null,
    ) : AnalyticsEvent("fork_premium_purchased", eventProperties("source" to source))
    /**
     * platform is sent under "ad_platform", so an AdsProvider goes by its rawName. An AdPlacement
     * placement goes through adPlacementName.
     */
    class IntegrityCheckFailed(
        platform: Any? = null,
        placement: Any? = null,
        reason: Any? = null,
    ) : AnalyticsEvent("integrity_check_failed", eventProperties("ad_platform" to platform, "ad_placement" to placement, "reason" to reason))
    class IntegrityCheckSuccess(
        platform: Any? = null,
        placement: Any? = null,
    ) : AnalyticsEvent("integrity_check_success", eventProperties("ad_platform" to platform, "ad_placement" to placement))
    /**
     * All five values pass through analyticsValue, and a numeric keymasterCode keeps its type. The
     * temp variant below uses the same keys under another event name.
     */
    class IntegrityHardwareAttestationInvalid(
        runMessage: Any? = null,
        causeMessage: Any? = null,
        runType: Any? = null,
        keymasterCode: Any? = null,
        outcome: Any? = null,
    ) : AnalyticsEvent("integrity_hardware_attestation_invalid", eventProperties("run_message" to runMessage, "cause_message" to causeMessage, "run_type" to runType, "keymaster_code" to keymasterCode, "outcome" to outcome))
    class IntegrityHardwareAttestationTempInvalid(
        runMessage: Any? = null,
        causeMessage: Any? = null,
        runType: Any? = null,
        keymasterCode: Any? = null,
        outcome: Any? = null,
    ) : AnalyticsEvent("integrity_hardware_attestation_temp_invalid", eventProperties("run_message" to runMessage, "cause_message" to causeMessage, "run_type" to runType, "keymaster_code" to keymasterCode, "outcome" to outcome))
    object IntroOfferClosed : AnalyticsEvent("intro_offer_closed")
    /**
     * reason maps through the nested enum, so DEMO_CLAIM_PENDING becomes "demo_claim_pending".
     * message is sent as given.
     */
    class IntroOfferNotShown(
        reason: Any? = null,
        message: Any? = null,
    ) : AnalyticsEvent("intro_offer_not_shown", eventProperties("reason" to reason, "message" to message)) {
        enum class Reason { USER_PREMIUM, STORE_ERROR, LOADING_ERROR, SHOWN_TODAY, DEMO_CLAIM_PENDING, NO_ACTIVE_HOLIDAY }
    }
    object IntroOfferOpened : AnalyticsEvent("intro_offer_opened")
    object IntroOfferReset : AnalyticsEvent("intro_offer_reset")
    object IntroOfferReturned : AnalyticsEvent("intro_offer_returned")
    object IntroOfferSubscribeAlternativeClicked : AnalyticsEvent("intro_offer_subscribe_alternative_clicked")
    object IntroOfferSubscribeClicked : AnalyticsEvent("intro_offer_subscribe_clicked")
    object IntroOfferWantClose : AnalyticsEvent("intro_offer_want_close")
    object MainBannerAdClicked : AnalyticsEvent("main_banner_ad_clicked")
    object MainBannerAdClosed : AnalyticsEvent("main_banner_ad_closed")
    /**
     * status is sent with its own type, or as a lowercase name if it is an enum.
     */
    class MainBannerAdLoadError(
        status: Any? = null,
    ) : AnalyticsEvent("main_banner_ad_load_error", eventProperties("status" to status))
    object MainBannerAdLoaded : AnalyticsEvent("main_banner_ad_loaded")
    object MainBannerAdShown : AnalyticsEvent("main_banner_ad_shown")
    object MessagesFilterCustomCreated : AnalyticsEvent("messages_filter_custom_created")
    class MessagesFilterSuggestedModified(
        isEnabled: Any? = null,
    ) : AnalyticsEvent("messages_filter_suggested_modified", eventProperties("is_enabled" to isEnabled))
    object MiniAppAdRequested : AnalyticsEvent("mini_app_ad_requested")
    object MiniAppBannerImpression : AnalyticsEvent("mini_app_banner_impression")
    /**
     * user_id and user_name are sent unchanged under keys of the same spelling. The open, recent
     * open and view events below take the same pair.
     */
    class MiniAppClick(
        user_id: Any? = null,
        user_name: Any? = null,
    ) : AnalyticsEvent("mini_app_click", eventProperties("user_id" to user_id, "user_name" to user_name))
    class MiniAppOpen(
        user_id: Any? = null,
        user_name: Any? = null,
    ) : AnalyticsEvent("mini_app_open", eventProperties("user_id" to user_id, "user_name" to user_name))
    class MiniAppRecentOpen(
        user_id: Any? = null,
        user_name: Any? = null,
    ) : AnalyticsEvent("mini_app_recent_open", eventProperties("user_id" to user_id, "user_name" to user_name))
    /**
     * query is stored as the value it was given, with no trimming or length limit here.
     */
    class MiniAppSearchQuery(
        query: Any? = null,
    ) : AnalyticsEvent("mini_app_search_query", eventProperties("query" to query))
    class MiniAppView(
        user_id: Any? = null,
        user_name: Any? = null,
    ) : AnalyticsEvent("mini_app_view", eventProperties("user_id" to user_id, "user_name" to user_name))
    object MiniAppWriteSupport : AnalyticsEvent("mini_app_write_support")
    object MiniAppsOpened : AnalyticsEvent("mini_apps_opened")
    class NewsAlertClosed(
        newsId: Any? = null,
    ) : AnalyticsEvent("news_alert_closed", eventProperties("news_id" to newsId))
    /**
     * newsId and url pass through unchanged.
     */
    class NewsAlertLinkOpened(
        newsId: Any? = null,
        url: Any? = null,
    ) : AnalyticsEvent("news_alert_link_opened", eventProperties("news_id" to newsId, "url" to url))
    class NewsAlertTranslateClicked(
        newsId: Any? = null,
    ) : AnalyticsEvent("news_alert_translate_clicked", eventProperties("news_id" to newsId))
    class OpenBuyForkPremiumScreen(
        source: Any? = null,
    ) : AnalyticsEvent("open_buy_fork_premium_screen", eventProperties("source" to source))
    /**
     * Source.MENU is sent as "menu".
     */
    class OpenWalletScreen(
        source: Any? = null,
    ) : AnalyticsEvent("open_wallet_screen", eventProperties("source" to source)) {
        enum class Source { MENU }
    }
    /**
     * A non-null error that is not a Boolean, enum or collection is stored as the object itself,
     * not as its text. The same holds for RemoteConfigFailed below.
     */
    class OwnConfigFailed(
        key: Any? = null,
        error: Any? = null,
    ) : AnalyticsEvent("own_config_failed", eventProperties("key" to key, "error" to error))
    object OwnConfigLoaded : AnalyticsEvent("own_config_loaded")
    class PinnedChatUnpinned(
        chatId: Any? = null,
    ) : AnalyticsEvent("pinned_chat_unpinned", eventProperties("chat_id" to chatId))
    /**
     * provider is sent under "ad_platform". failureReason and rewardType are lowercased if they
     * are enums.
     */
    class PremiumDemoClaimResult(
        failureReason: Any? = null,
        rewardType: Any? = null,
        provider: Any? = null,
    ) : AnalyticsEvent("premium_demo_claim_result", eventProperties("failure_reason" to failureReason, "reward_type" to rewardType, "ad_platform" to provider))
    object PreviewClip : AnalyticsEvent("preview_clip")
    class ReferralInstallChecked(
        result: Any? = null,
    ) : AnalyticsEvent("referral_install_checked", eventProperties("result" to result))
    /**
     * result and apiCode pass through, and an enum result is lowercased.
     */
    class ReferralInvitationSubmitted(
        result: Any? = null,
        apiCode: Any? = null,
    ) : AnalyticsEvent("referral_invitation_submitted", eventProperties("result" to result, "api_code" to apiCode))
    class ReferralLinkOpened(
        source: Any? = null,
    ) : AnalyticsEvent("referral_link_opened", eventProperties("source" to source))
    object ReferralLinkShared : AnalyticsEvent("referral_link_shared")
    class ReminderCreated(
        source: Any? = null,
    ) : AnalyticsEvent("reminder_created", eventProperties("source" to source))
    class RemoteConfigFailed(
        key: Any? = null,
        error: Any? = null,
    ) : AnalyticsEvent("remote_config_failed", eventProperties("key" to key, "error" to error))
    object ReviewAfterRateInAppShown : AnalyticsEvent("review_after_rate_in_app_shown")
    object ReviewAfterRateStoreOpened : AnalyticsEvent("review_after_rate_store_opened")
    class ReviewBannerClosed(
        day: Any? = null,
        source: Any? = null,
    ) : AnalyticsEvent("review_banner_closed", eventProperties("day" to day, "source" to source))
    /**
     * rating and day keep their numeric types. source is lowercased if it is an enum.
     */
    class ReviewBannerRated(
        rating: Any? = null,
        day: Any? = null,
        source: Any? = null,
    ) : AnalyticsEvent("review_banner_rated", eventProperties("rating" to rating, "day" to day, "source" to source))
    class ReviewBannerShown(
        day: Any? = null,
    ) : AnalyticsEvent("review_banner_shown", eventProperties("day" to day))
    class ReviewFollowupInAppShown(
        day: Any? = null,
    ) : AnalyticsEvent("review_followup_in_app_shown", eventProperties("day" to day))
    /**
     * reason and phase are sent as given, or as lowercase names when they are enums.
     */
    class ReviewInAppNotShown(
        reason: Any? = null,
        phase: Any? = null,
    ) : AnalyticsEvent("review_in_app_not_shown", eventProperties("reason" to reason, "phase" to phase))
    /**
     * placement is sent under "ad_placement", using adPlacementName when it is an AdPlacement, so
     * STORIES becomes "story".
     */
    class RewardedOfferAccepted(
        placement: Any? = null,
    ) : AnalyticsEvent("rewarded_offer_accepted", eventProperties("ad_placement" to placement))
    /**
     * A Boolean isReady becomes "true" or "false".
     */
    class RewardedOfferShown(
        placement: Any? = null,
        isReady: Any? = null,
    ) : AnalyticsEvent("rewarded_offer_shown", eventProperties("ad_placement" to placement, "is_ready" to isReady))
    object SearchClip : AnalyticsEvent("search_clip")
    class SelectClipCategory(
        category: Any? = null,
    ) : AnalyticsEvent("select_clip_category", eventProperties("category" to category))
    /**
     * elapsedMs passes through raw. outcome, trigger and routeReason are lowercased when they are
     * enums, and probe is sent as given.
     */
    class StableConnectionDecision(
        outcome: Any? = null,
        trigger: Any? = null,
        elapsedMs: Any? = null,
        routeReason: Any? = null,
        probe: Any? = null,
    ) : AnalyticsEvent("stable_connection_decision", eventProperties("outcome" to outcome, "trigger" to trigger, "elapsed_ms" to elapsedMs, "route_reason" to routeReason, "probe" to probe))
    class StableConnectionFirstHelpClosed(
        action: Any? = null,
    ) : AnalyticsEvent("stable_connection_first_help_closed", eventProperties("action" to action))
    object StableConnectionFirstHelpShown : AnalyticsEvent("stable_connection_first_help_shown")
    class StableConnectionInviteInvite(
        step: Any? = null,
    ) : AnalyticsEvent("stable_connection_invite_invite", eventProperties("step" to step))
    /**
     * step and action both pass through. Any of these invite events without a step sends no step
     * key at all.
     */
    class StableConnectionInviteLater(
        step: Any? = null,
        action: Any? = null,
    ) : AnalyticsEvent("stable_connection_invite_later", eventProperties("step" to step, "action" to action))
    class StableConnectionInviteShared(
        step: Any? = null,
    ) : AnalyticsEvent("stable_connection_invite_shared", eventProperties("step" to step))
    class StableConnectionInviteShown(
        step: Any? = null,
    ) : AnalyticsEvent("stable_connection_invite_shown", eventProperties("step" to step))
    /**
     * A Boolean isEnabled becomes a string flag. source is lowercased when it is an enum.
     */
    class StableConnectionModeChanged(
        isEnabled: Any? = null,
        source: Any? = null,
    ) : AnalyticsEvent("stable_connection_mode_changed", eventProperties("is_enabled" to isEnabled, "source" to source))
    class StableConnectionSaveTrafficChanged(
        isEnabled: Any? = null,
    ) : AnalyticsEvent("stable_connection_save_traffic_changed", eventProperties("is_enabled" to isEnabled))
    object StableConnectionSettingsOpened : AnalyticsEvent("stable_connection_settings_opened")
    /**
     * responseCode keeps its numeric type, and debugMessage is sent as given.
     */
    class StoreBillingSetupFailed(
        responseCode: Any? = null,
        debugMessage: Any? = null,
    ) : AnalyticsEvent("store_billing_setup_failed", eventProperties("response_code" to responseCode, "debug_message" to debugMessage))
    /**
     * Each of the seven fields is written only when non-null. responseCode and subResponseCode
     * keep their numeric type.
     */
    class StorePurchaseFailed(
        flow: Any? = null,
        productId: Any? = null,
        stage: Any? = null,
        type: Any? = null,
        responseCode: Any? = null,
        subResponseCode: Any? = null,
        description: Any? = null,
    ) : AnalyticsEvent("store_purchase_failed", eventProperties("flow" to flow, "product_id" to productId, "stage" to stage, "type" to type, "response_code" to responseCode, "sub_response_code" to subResponseCode, "description" to description))
    /**
     * code and message pass through unchanged.
     */
    class TTSAudioGenerateError(
        code: Any? = null,
        message: Any? = null,
    ) : AnalyticsEvent("tts_audio_generate_error", eventProperties("code" to code, "message" to message))
    /**
     * When source comes from Source.mapToAnalytics and the provider is NONE, source is null and
     * the event carries no source key.
     */
    class TTSAudioGenerated(
        source: Any? = null,
    ) : AnalyticsEvent("tts_audio_generated", eventProperties("source" to source)) {
        enum class Source {
            BUILT_IN,
            OPEN_AI;

            companion object {
                /**
                 * The when is an expression with no else, so it must cover every
                 * TextToSpeechProviderSource case, and a new case will not compile until it gets a
                 * branch. NONE maps to null, which eventProperties leaves out.
                 */
                fun mapToAnalytics(provider: TextToSpeechProviderSource): Source? = when (provider) {
                    TextToSpeechProviderSource.BUILT_IN -> BUILT_IN
                    TextToSpeechProviderSource.OPEN_AI -> OPEN_AI
                    TextToSpeechProviderSource.NONE -> null
                }
            }
        }
    }
    object TTSMenuOptionClicked : AnalyticsEvent("tts_menu_option_clicked")
    /**
     * Source.VIBE and VOICE are sent as "vibe" and "voice". type passes through or is lowercased
     * when it is an enum.
     */
    class TTSSampleAudioPlayed(
        source: Any? = null,
        type: Any? = null,
    ) : AnalyticsEvent("tts_sample_audio_played", eventProperties("source" to source, "type" to type)) {
        enum class Source { VIBE, VOICE }
    }
    class TTSSettingsOpened(
        source: Any? = null,
    ) : AnalyticsEvent("tts_settings_opened", eventProperties("source" to source)) {
        enum class Source { SETTINGS_ITEM }
    }
    /**
     * status is lowercased when it is an enum and passed through otherwise.
     */
    class TaskDeleted(
        source: Any? = null,
        status: Any? = null,
    ) : AnalyticsEvent("task_deleted", eventProperties("source" to source, "status" to status))
    /**
     * oldStatus and newStatus go to separate keys, each lowercased when it is an enum.
     */
    class TaskStatusChanged(
        source: Any? = null,
        oldStatus: Any? = null,
        newStatus: Any? = null,
    ) : AnalyticsEvent("task_status_changed", eventProperties("source" to source, "old_status" to oldStatus, "new_status" to newStatus))
    /**
     * This enum is not an event. Its CHAT and REMINDER constants are sent as "chat" and "reminder"
     * when passed as a value.
     */
    enum class TasksSource { CHAT, REMINDER }
    /**
     * placement goes through adPlacementName when it is an AdPlacement.
     */
    class TelegramAdClick(
        placement: Any? = null,
    ) : AnalyticsEvent("telegram_ad_click", eventProperties("ad_placement" to placement))
    class TelegramAdView(
        placement: Any? = null,
    ) : AnalyticsEvent("telegram_ad_view", eventProperties("ad_placement" to placement))
    /**
     * source, type and choice are each written only when non-null, and enums are lowercased.
     */
    class TelegramLinkCopied(
        source: Any? = null,
        type: Any? = null,
        choice: Any? = null,
    ) : AnalyticsEvent("telegram_link_copied", eventProperties("source" to source, "type" to type, "choice" to choice))
    class TelegramLinkOpened(
        source: Any? = null,
        outcome: Any? = null,
    ) : AnalyticsEvent("telegram_link_opened", eventProperties("source" to source, "outcome" to outcome))
    class TelegramLinkShared(
        source: Any? = null,
        type: Any? = null,
    ) : AnalyticsEvent("telegram_link_shared", eventProperties("source" to source, "type" to type))
    object TelegramSearchMakeQuery : AnalyticsEvent("telegram_search_make_query")
    /**
     * Two key pairs collide: placement then adPlacement write "ad_placement", and provider then
     * adsProvider write "ad_platform". The later argument wins when both are non-null, so
     * placement = CHATS_LIST with adPlacement = BOT sends "bot". A non-null adSource is
     * lowercased, and blank text becomes "unknown".
     */
    class ThirdsPartAdsClick(
        visibleMs: Any? = null,
        maxVisiblePct: Any? = null,
        placement: Any? = null,
        provider: Any? = null,
        id: Any? = null,
        network: Any? = null,
        adPlacement: Any? = null,
        nameAdKey: Any? = null,
        adFormat: Any? = null,
        adSource: Any? = null,
        adsProvider: Any? = null,
        adKind: Any? = null,
        adNetwork: Any? = null,
        viewPct: Any? = null,
    ) : AnalyticsEvent("thirds_part_ads_click", eventProperties("visible_ms" to visibleMs, "max_visible_pct" to maxVisiblePct, "ad_placement" to placement, "ad_platform" to provider, "id" to id, "network" to network, "ad_placement" to adPlacement, "name_ad_key" to nameAdKey, "ad_format" to adFormat, "ad_source" to adSource, "ad_platform" to adsProvider, "ad_kind" to adKind, "ad_network" to adNetwork, "view_pct" to viewPct))
    /**
     * adsProvider is sent under "ad_platform", so an AdsProvider goes by its rawName.
     */
    class ThirdsPartAdsDailyLimitReached(
        placement: Any? = null,
        adsProvider: Any? = null,
    ) : AnalyticsEvent("thirds_part_ads_daily_limit_reached", eventProperties("ad_placement" to placement, "ad_platform" to adsProvider))
    /**
     * heldMs passes through raw. adSource follows the lowercase rule with an "unknown" fallback.
     */
    class ThirdsPartAdsDeferredOutcome(
        placement: Any? = null,
        provider: Any? = null,
        reason: Any? = null,
        heldMs: Any? = null,
        adSource: Any? = null,
    ) : AnalyticsEvent("thirds_part_ads_deferred_outcome", eventProperties("ad_placement" to placement, "ad_platform" to provider, "reason" to reason, "held_ms" to heldMs, "ad_source" to adSource))
    /**
     * Many arguments alias one key, and each later non-null alias overwrites the earlier ones.
     * ad_vpn_available is written by vpn, isVpn, isVpnEnabled and isVpnActive in that order, so
     * vpn = true with isVpnActive = false sends "false". A Long load duration alias also sets
     * load_duration_bucket, while an Int alias sets only load_duration_ms. So loadDurationMs =
     * 1200L with loadTimeMs = 900 sends 900 next to the bucket computed for 1200.
     */
    class ThirdsPartAdsError(
        placement: Any? = null,
        vpn: Any? = null,
        networkOnline: Any? = null,
        errorCode: Any? = null,
        errorMessage: Any? = null,
        provider: Any? = null,
        errorClass: Any? = null,
        loadDurationMs: Any? = null,
        reason: Any? = null,
        adNetworkCode: Any? = null,
        adNetworkMessage: Any? = null,
        adProvider: Any? = null,
        adErrorClass: Any? = null,
        loadDuration: Any? = null,
        placementAd: Any? = null,
        isVpn: Any? = null,
        isNetwork: Any? = null,
        network: Any? = null,
        error: Any? = null,
        adsProvider: Any? = null,
        extra: Any? = null,
        isVpnEnabled: Any? = null,
        isConnectionEnable: Any? = null,
        errorText: Any? = null,
        loadTimeMs: Any? = null,
        errorSummary: Any? = null,
        adFormat: Any? = null,
        isVpnActive: Any? = null,
        isNetworkAvailable: Any? = null,
        isRetired: Any? = null,
        errorClientReason: Any? = null,
    ) : AnalyticsEvent("thirds_part_ads_error", eventProperties("ad_placement" to placement, "ad_vpn_available" to vpn, "ad_internet_available" to networkOnline, "error_code" to errorCode, "error_message" to errorMessage, "ad_platform" to provider, "error_class" to errorClass, "load_duration_ms" to loadDurationMs, "reason" to reason, "error_code" to adNetworkCode, "error_message" to adNetworkMessage, "ad_platform" to adProvider, "error_class" to adErrorClass, "load_duration_ms" to loadDuration, "ad_placement" to placementAd, "ad_vpn_available" to isVpn, "ad_internet_available" to isNetwork, "network" to network, "error" to error, "ad_platform" to adsProvider, "extra" to extra, "ad_vpn_available" to isVpnEnabled, "ad_internet_available" to isConnectionEnable, "error_message" to errorText, "load_duration_ms" to loadTimeMs, "error_summary" to errorSummary, "ad_format" to adFormat, "ad_vpn_available" to isVpnActive, "ad_internet_available" to isNetworkAvailable, "is_retired" to isRetired, "error_client_reason" to errorClientReason))
    /**
     * adPlacement goes through adPlacementName. adSource is lowercased, with "unknown" for blank
     * text.
     */
    class ThirdsPartAdsLateReward(
        adPlacement: Any? = null,
        nameAdKey: Any? = null,
        adSource: Any? = null,
    ) : AnalyticsEvent("thirds_part_ads_late_reward", eventProperties("ad_placement" to adPlacement, "name_ad_key" to nameAdKey, "ad_source" to adSource))
    /**
     * ad_vpn_available is written by vpn, vpn_is_on and isVpnActive, and ad_internet_available by
     * networkOnline, is_network_available and isNetworkAvailable. ad_format is written by adFormat
     * then ad_format, and ad_platform by provider then adsProvider. In each group the last
     * non-null value wins. ad_provider is a separate key and does not overwrite ad_platform.
     */
    class ThirdsPartAdsLoad(
        placement: Any? = null,
        provider: Any? = null,
        vpn: Any? = null,
        networkOnline: Any? = null,
        adFormat: Any? = null,
        ad_provider: Any? = null,
        vpn_is_on: Any? = null,
        is_network_available: Any? = null,
        ad_format: Any? = null,
        adsProvider: Any? = null,
        isVpnActive: Any? = null,
        isNetworkAvailable: Any? = null,
    ) : AnalyticsEvent("thirds_part_ads_load", eventProperties("ad_placement" to placement, "ad_platform" to provider, "ad_vpn_available" to vpn, "ad_internet_available" to networkOnline, "ad_format" to adFormat, "ad_provider" to ad_provider, "ad_vpn_available" to vpn_is_on, "ad_internet_available" to is_network_available, "ad_format" to ad_format, "ad_platform" to adsProvider, "ad_vpn_available" to isVpnActive, "ad_internet_available" to isNetworkAvailable))
    /**
     * ad_vpn_available and ad_internet_available each have five writers here, and ad_placement and
     * ad_platform three. Each is resolved by argument order, keeping the last non-null value. Any
     * Long among loadDuration, loadTimeMs and loadDurationMs also writes load_duration_bucket for
     * that value. Boolean wasOpenedAtLoad, isOpened and isRetired become string flags.
     */
    class ThirdsPartAdsLoaded(
        placement: Any? = null,
        provider: Any? = null,
        vpn: Any? = null,
        networkOnline: Any? = null,
        loadDuration: Any? = null,
        network: Any? = null,
        adPlacement: Any? = null,
        isActiveVPN: Any? = null,
        internetEnabled: Any? = null,
        latencyMs: Any? = null,
        adSource: Any? = null,
        adType: Any? = null,
        nameAdKey: Any? = null,
        isVpn: Any? = null,
        hasInternet: Any? = null,
        requestTime: Any? = null,
        adFormat: Any? = null,
        adsPlacement: Any? = null,
        adsPartner: Any? = null,
        isVpnOn: Any? = null,
        isNetworkOnline: Any? = null,
        loadTimeMs: Any? = null,
        wasOpenedAtLoad: Any? = null,
        isAdeIncluded: Any? = null,
        adsProvider: Any? = null,
        isVpnActive: Any? = null,
        isNetworkAvailable: Any? = null,
        loadDurationMs: Any? = null,
        isOpened: Any? = null,
        isRetired: Any? = null,
        adNetwork: Any? = null,
    ) : AnalyticsEvent("thirds_part_ads_loaded", eventProperties("ad_placement" to placement, "ad_platform" to provider, "ad_vpn_available" to vpn, "ad_internet_available" to networkOnline, "load_duration_ms" to loadDuration, "network" to network, "ad_placement" to adPlacement, "ad_vpn_available" to isActiveVPN, "ad_internet_available" to internetEnabled, "latency_ms" to latencyMs, "ad_source" to adSource, "ad_type" to adType, "name_ad_key" to nameAdKey, "ad_vpn_available" to isVpn, "ad_internet_available" to hasInternet, "request_time" to requestTime, "ad_format" to adFormat, "ad_placement" to adsPlacement, "ad_platform" to adsPartner, "ad_vpn_available" to isVpnOn, "ad_internet_available" to isNetworkOnline, "load_duration_ms" to loadTimeMs, "was_opened_at_load" to wasOpenedAtLoad, "is_ade_included" to isAdeIncluded, "ad_platform" to adsProvider, "ad_vpn_available" to isVpnActive, "ad_internet_available" to isNetworkAvailable, "load_duration_ms" to loadDurationMs, "is_opened" to isOpened, "is_retired" to isRetired, "ad_network" to adNetwork))
    /**
     * timeFromMainScreenStart passes through raw, isSdkReady is a string flag when it is a
     * Boolean, and reason is lowercased when it is an enum.
     */
    class ThirdsPartAdsNoAttempts(
        provider: Any? = null,
        timeFromMainScreenStart: Any? = null,
        isSdkReady: Any? = null,
        vpn: Any? = null,
        networkOnline: Any? = null,
        reason: Any? = null,
    ) : AnalyticsEvent("thirds_part_ads_no_attempts", eventProperties("ad_platform" to provider, "time_from_main_screen_start" to timeFromMainScreenStart, "is_sdk_ready" to isSdkReady, "ad_vpn_available" to vpn, "ad_internet_available" to networkOnline, "reason" to reason))
    /**
     * Uses the same keys as ThirdsPartAdsNoAttempts without reason. ThirdsPartAdsNoSuccessView
     * below has the identical key set under another name.
     */
    class ThirdsPartAdsNoSuccessAttempts(
        provider: Any? = null,
        timeFromMainScreenStart: Any? = null,
        isSdkReady: Any? = null,
        vpn: Any? = null,
        networkOnline: Any? = null,
    ) : AnalyticsEvent("thirds_part_ads_no_success_attempts", eventProperties("ad_platform" to provider, "time_from_main_screen_start" to timeFromMainScreenStart, "is_sdk_ready" to isSdkReady, "ad_vpn_available" to vpn, "ad_internet_available" to networkOnline))
    class ThirdsPartAdsNoSuccessView(
        provider: Any? = null,
        timeFromMainScreenStart: Any? = null,
        isSdkReady: Any? = null,
        vpn: Any? = null,
        networkOnline: Any? = null,
    ) : AnalyticsEvent("thirds_part_ads_no_success_view", eventProperties("ad_platform" to provider, "time_from_main_screen_start" to timeFromMainScreenStart, "is_sdk_ready" to isSdkReady, "ad_vpn_available" to vpn, "ad_internet_available" to networkOnline))
    /**
     * placement and adPlacement share "ad_placement", and adPlacement wins when both are set.
     */
    class ThirdsPartAdsRender(
        placement: Any? = null,
        provider: Any? = null,
        adSource: Any? = null,
        adPlacement: Any? = null,
        nameAdKey: Any? = null,
    ) : AnalyticsEvent("thirds_part_ads_render", eventProperties("ad_placement" to placement, "ad_platform" to provider, "ad_source" to adSource, "ad_placement" to adPlacement, "name_ad_key" to nameAdKey))
    /**
     * error_message takes errorMessage unless adErrorMessage is also set. ad_platform takes
     * adProvider over provider, and ad_placement takes adPlacement over placement.
     */
    class ThirdsPartAdsRenderError(
        placement: Any? = null,
        errorMessage: Any? = null,
        provider: Any? = null,
        adSource: Any? = null,
        adErrorMessage: Any? = null,
        adProvider: Any? = null,
        errorSummary: Any? = null,
        adPlacement: Any? = null,
        errorCode: Any? = null,
        nameAdKey: Any? = null,
    ) : AnalyticsEvent("thirds_part_ads_render_error", eventProperties("ad_placement" to placement, "error_message" to errorMessage, "ad_platform" to provider, "ad_source" to adSource, "error_message" to adErrorMessage, "ad_platform" to adProvider, "error_summary" to errorSummary, "ad_placement" to adPlacement, "error_code" to errorCode, "name_ad_key" to nameAdKey))
    /**
     * provider is sent under "ad_platform". A non-null adSource is lowercased, or becomes
     * "unknown" when blank.
     */
    class ThirdsPartAdsRewarded(
        placement: Any? = null,
        provider: Any? = null,
        adSource: Any? = null,
        adFormat: Any? = null,
    ) : AnalyticsEvent("thirds_part_ads_rewarded", eventProperties("ad_placement" to placement, "ad_platform" to provider, "ad_source" to adSource, "ad_format" to adFormat))
    class ThirdsPartAdsSdkInitialized(
        provider: Any? = null,
    ) : AnalyticsEvent("thirds_part_ads_sdk_initialized", eventProperties("ad_platform" to provider))
    /**
     * adProvider is sent under "ad_platform". deferReason is lowercased when it is an enum.
     */
    class ThirdsPartAdsShowDeferred(
        adPlacement: Any? = null,
        adProvider: Any? = null,
        deferReason: Any? = null,
        adSource: Any? = null,
    ) : AnalyticsEvent("thirds_part_ads_show_deferred", eventProperties("ad_placement" to adPlacement, "ad_platform" to adProvider, "defer_reason" to deferReason, "ad_source" to adSource))
    /**
     * Sends only placement and provider, under the shared ad_placement and ad_platform keys.
     */
    class ThirdsPartAdsTimeoutLimitReached(
        placement: Any? = null,
        provider: Any? = null,
    ) : AnalyticsEvent("thirds_part_ads_timeout_limit_reached", eventProperties("ad_placement" to placement, "ad_platform" to provider))
    /**
     * adsErrorCode is sent as error_code. The two flags go under the shared vpn and internet keys.
     */
    class ThirdsPartAdsUserConsentFailed(
        adsErrorCode: Any? = null,
        error: Any? = null,
        isVpnActive: Any? = null,
        isNetworkAvailable: Any? = null,
    ) : AnalyticsEvent("thirds_part_ads_user_consent_failed", eventProperties("error_code" to adsErrorCode, "error" to error, "ad_vpn_available" to isVpnActive, "ad_internet_available" to isNetworkAvailable))
    /**
     * impressionCounters expands as in AdImpression. vpn and isVpn, networkOnline and hasInternet,
     * and placement and adPlacement each share one key, with the second of each pair winning when
     * both are set.
     */
    class ThirdsPartAdsView(
        placement: Any? = null,
        provider: Any? = null,
        adFormat: Any? = null,
        adSource: Any? = null,
        precision: Any? = null,
        vpn: Any? = null,
        networkOnline: Any? = null,
        impressionCounters: Any? = null,
        adUnit: Any? = null,
        network: Any? = null,
        adPlacement: Any? = null,
        nameAdKey: Any? = null,
        isVpn: Any? = null,
        hasInternet: Any? = null,
    ) : AnalyticsEvent("thirds_part_ads_view", eventProperties("ad_placement" to placement, "ad_platform" to provider, "ad_format" to adFormat, "ad_source" to adSource, "precision" to precision, "ad_vpn_available" to vpn, "ad_internet_available" to networkOnline, "impression_counters" to impressionCounters, "ad_unit" to adUnit, "network" to network, "ad_placement" to adPlacement, "name_ad_key" to nameAdKey, "ad_vpn_available" to isVpn, "ad_internet_available" to hasInternet))
    /**
     * Each Boolean becomes "true" or "false", and unset flags are left out rather than sent as
     * false.
     */
    class TodoCreateTaskOptionsApplied(
        isDateSet: Any? = null,
        isTimeSet: Any? = null,
        isRemindSet: Any? = null,
    ) : AnalyticsEvent("todo_create_task_options_applied", eventProperties("is_date_set" to isDateSet, "is_time_set" to isTimeSet, "is_remind_set" to isRemindSet))
    object TodoCreateTaskOptionsClosed : AnalyticsEvent("todo_create_task_options_closed")
    object TodoCreateTaskOptionsOpened : AnalyticsEvent("todo_create_task_options_opened")
    /**
     * option is lowercased when it is an enum.
     */
    class TodoCreateTaskRemindOptionSelected(
        option: Any? = null,
    ) : AnalyticsEvent("todo_create_task_remind_option_selected", eventProperties("option" to option))
    /**
     * The source enum is declared inside the companion object. TAB_BAR_CONTEXT_MENU is sent as
     * "tab_bar_context_menu".
     */
    class TodoFolderCreated(
        source: Any? = null,
    ) : AnalyticsEvent("todo_folder_created", eventProperties("source" to source)) {
        companion object {
            enum class TodoFolderCreatedSource { TAB_BAR_CONTEXT_MENU, FOLDERS }
        }
    }
    /**
     * folder passes through as given. source values from the companion enum are lowercased, so
     * FOLDER_DETAILS becomes "folder_details".
     */
    class TodoFolderDeleted(
        folder: Any? = null,
        source: Any? = null,
    ) : AnalyticsEvent("todo_folder_deleted", eventProperties("folder" to folder, "source" to source)) {
        companion object {
            enum class TodoFolderDeletedSource { TAB_BAR, TAB_BAR_CONTEXT_MENU, FOLDER_DETAILS, FOLDERS_CONTEXT_MENU }
        }
    }
    class TodoFolderEdited(
        source: Any? = null,
    ) : AnalyticsEvent("todo_folder_edited", eventProperties("source" to source)) {
        companion object {
            enum class TodoFolderEditedSource { TAB_BAR_CONTEXT_MENU, FOLDERS_CONTEXT_MENU }
        }
    }
    class TodoFoldersOpened(
        source: Any? = null,
    ) : AnalyticsEvent("todo_folders_opened", eventProperties("source" to source)) {
        companion object {
            enum class TodoFoldersOpenedSource { DEEP_LINK, TAB_CONTEXT_MENU, TODO_OPTIONS }
        }
    }
    object TodoOpened : AnalyticsEvent("todo_opened")
    class TodoOptionsHideCompletedTasks(
        isEnabled: Any? = null,
    ) : AnalyticsEvent("todo_options_hide_completed_tasks", eventProperties("is_enabled" to isEnabled))
    /**
     * option is lowercased when it is an enum.
     */
    class TodoOptionsSortBySelected(
        option: Any? = null,
    ) : AnalyticsEvent("todo_options_sort_by_selected", eventProperties("option" to option))
    object TodoReminderAlertMarkAsCompleted : AnalyticsEvent("todo_reminder_alert_mark_as_completed")
    object TodoReminderAlertOpened : AnalyticsEvent("todo_reminder_alert_opened")
    object TodoReminderAlertViewTask : AnalyticsEvent("todo_reminder_alert_view_task")
    /**
     * type is sent as given, or as a lowercase name when it is an enum.
     */
    class TodoReminderCreated(
        type: Any? = null,
    ) : AnalyticsEvent("todo_reminder_created", eventProperties("type" to type))
    object TodoSearchOpened : AnalyticsEvent("todo_search_opened")
    object TodoSearchQueried : AnalyticsEvent("todo_search_queried")
    class TodoTaskCreated(
        source: Any? = null,
        isEditedAfterCreation: Any? = null,
        hasDate: Any? = null,
        hasTime: Any? = null,
        hasReminder: Any? = null,
        folder: Any? = null,
    ) : AnalyticsEvent("todo_task_created", eventProperties("source" to source, "is_edited_after_creation" to isEditedAfterCreation, "has_date" to hasDate, "has_time" to hasTime, "has_reminder" to hasReminder, "folder" to folder)) {
        companion object {
            enum class TodoTaskCreatedSource { MESSAGE_CONTEXT_MENU, QUICK_INPUT }
        }
    }
    class TodoTaskDeleted(
        source: Any? = null,
    ) : AnalyticsEvent("todo_task_deleted", eventProperties("source" to source)) {
        companion object {
            enum class TodoTaskDeletedSource { TASK_DETAILS, CONTEXT_MENU }
        }
    }
    object TodoTaskMarkedUndo : AnalyticsEvent("todo_task_marked_undo")
    /**
     * duration passes through raw. A Boolean isVideoNote becomes a string flag.
     */
    class VoiceToTextStartTranscribeMessage(
        isVideoNote: Any? = null,
        duration: Any? = null,
    ) : AnalyticsEvent("voice_to_text_start_transcribe_message", eventProperties("is_video_note" to isVideoNote, "duration" to duration))

}

/**
 * Builds one event's map in a single pass. It runs as an argument of each subclass's superclass
 * call, so the map is complete once the event object exists. Pairs are handled in argument order,
 * and HashMap writes replace existing keys. If two pairs target one key the later non-null value
 * is kept, while a later null never erases an earlier value.
 */
private fun eventProperties(vararg pairs: Pair<String, Any?>): HashMap<String, Any> {
    val properties = HashMap<String, Any>()
    pairs.forEach { (key, value) ->
        when {
            // A null argument writes nothing, so an earlier value under the same key survives.
            value == null -> Unit
            // Counters are recognized by type before any key check. They expand whatever key they
            // were paired with, and that key itself is never written.
            value is AdImpressionCounters -> properties.putImpressionCounters(value)
            // A day report is also matched by type and merged whole. Its keys can overwrite values
            // written by earlier pairs.
            value is AdsDayReport -> properties.putAll(value.toProperties())
            // This branch matches by key, so any non-null type is accepted. The value's toString()
            // text is lowercased instead of going through analyticsValue.
            key == "ad_source" -> properties.putAdSource(value.toString())
            // Only a Long duration gets the extra bucket. An Int or other number under this key
            // falls to the else branch and is stored alone, with no load_duration_bucket.
            key == "load_duration_ms" && value is Long -> properties.putLoadDuration(value)
            else -> properties[key] = analyticsValue(value)
        }
    }
    return properties
}

/**
 * Converts a single value. The AdPlacement, AdsProvider and AdErrorClass branches come before the
 * general Enum branch, so they keep their own mapping even if they are enums. Enum names are
 * lowercased with Locale.US, so the result does not depend on the device locale. Collections
 * recurse element by element, and an empty or all-null collection yields an empty string. Numbers,
 * strings and other objects are returned unchanged.
 */
private fun analyticsValue(value: Any): Any = when (value) {
    is AdPlacement -> adPlacementName(value)
    is AdsProvider -> value.rawName
    is AdErrorClass -> value.rawName
    is Enum<*> -> value.name.lowercase(Locale.US)
    is Boolean -> value.toString()
    is Collection<*> -> value.filterNotNull().joinToString(",") { analyticsValue(it).toString() }
    else -> value
}

// Maps an ad placement to its analytics value.
fun adPlacementName(placement: AdPlacement): String = when (placement) {
    // Most entries are the constant name lowercased; STORIES ("story"), CHANNEL ("chat") and
    // INTEPROST ("interpost") are the exceptions. The when is an expression without else, so a new
    // AdPlacement case must get a branch here before the code compiles.
    AdPlacement.STORIES -> "story"
    AdPlacement.CHANNEL -> "chat"
    AdPlacement.CHANNEL_OPEN -> "channel_open"
    AdPlacement.ARCHIVE -> "archive"
    AdPlacement.SEARCH -> "search"
    AdPlacement.CHATS_LIST -> "chats_list"
    AdPlacement.BOT -> "bot"
    AdPlacement.INTEPROST -> "interpost"
    AdPlacement.AI_CREDITS -> "ai_credits"
    AdPlacement.DAILY_CHECK_IN -> "daily_check_in"
    AdPlacement.MAIN_BANNER -> "main_banner"
    AdPlacement.MINI_APP -> "mini_app"
    AdPlacement.INTRO_DEMO_PREMIUM -> "intro_demo_premium"
    AdPlacement.APP_OPEN -> "app_open"
    AdPlacement.VIDEO_OVERLAY -> "video_overlay"
    AdPlacement.POOL -> "pool"
}

/**
 * Null, empty and whitespace-only text all become "unknown". Other text is returned unchanged and
 * untrimmed.
 */
private fun String?.orUnknownAdValue(): String = this?.takeIf { it.isNotBlank() } ?: "unknown"

private fun buildErrorKey(
    kind: String?,
    code: Int?,
): String =
    if (code == null) {
        "${kind}_unknown"
    } else {
        "${kind}_$code"
    }

// Stores the ad source lowercased, or "unknown" when it is missing or blank.
private fun HashMap<String, Any>.putAdSource(source: String?) {
    // Lowercasing after the fallback keeps "unknown" and real sources in one case. Locale.US
    // avoids locale-specific rules such as the Turkish dotless i.
    this["ad_source"] = source.orUnknownAdValue().lowercase(Locale.US)
}

private fun HashMap<String, Any>.putVisibility(
    visibleMs: Long,
    maxVisiblePct: Int,
) {
    this["visible_ms_bucket"] = AdsAnalyticsBuckets.visibleMsBucket(visibleMs)
    this["visible_ms"] = visibleMs.coerceIn(0L, 600_000L)
    this["max_visible_pct_bucket"] = AdsAnalyticsBuckets.maxVisiblePctBucket(maxVisiblePct)
}

private fun HashMap<String, Any>.putViewableThresholds(
    viewableMinMs: Long,
    viewableMinPct: Int,
) {
    this["viewable_min_ms_applied"] = viewableMinMs.toString()
    this["viewable_min_pct_applied"] = viewableMinPct.toString()
}

/**
 * Returns without writing anything for null. The bucket comes from the raw rank while imp_rank
 * itself is capped, so a rank of 812 stores imp_rank 500 beside the bucket for 812.
 */
private fun HashMap<String, Any>.putImpressionCounters(counters: AdImpressionCounters?) {
    if (counters == null) return
    this["imp_rank_bucket"] = AdsAnalyticsBuckets.impressionRankBucket(counters.rank)
    this["imp_rank"] = counters.rank.coerceAtMost(500)
    this["time_since_prev_impression_bucket"] = AdsAnalyticsBuckets.timeSincePrevImpressionBucket(counters.timeSincePrevMs)
    this["session_imp_index_bucket"] = AdsAnalyticsBuckets.sessionImpressionIndexBucket(counters.sessionIndex)
    // creative_repeat_bucket is written only when creativeRepeat is non-null; otherwise the key is
    // absent rather than set to a default.
    counters.creativeRepeat?.let { value ->
        this["creative_repeat_bucket"] = AdsAnalyticsBuckets.creativeRepeatBucket(value)
    }
}

/**
 * A null duration writes neither key. Otherwise the raw duration is stored without clamping, next
 * to its bucket.
 */
private fun HashMap<String, Any>.putLoadDuration(durationMs: Long?) {
    if (durationMs == null) return
    this["load_duration_ms"] = durationMs
    this["load_duration_bucket"] = AdsAnalyticsBuckets.loadDurationBucket(durationMs)
}

// Maps the day report to the event property keys.
internal fun AdsDayReport.toProperties(): HashMap<String, String> =
    hashMapOf(
        "status" to status,
        "reason" to reason,
        "day" to day,
        "key" to readiness,
        "error_class" to errorClass,
        "ad_placement" to placement,
        "ad_platform" to platform,
        "age_bucket" to uiTimeBucket,
        "load_duration_bucket" to startDurationBucket,
        "imp_rank_bucket" to impressionsBucket,
        "ad_vpn_available" to isVpnSeen.toString(),
        "ad_internet_available" to isInternetAvailable.toString(),
    )

/**
 * Buckets a duration using exclusive upper bounds checked from the smallest up, so the first
 * threshold that matches wins. 999 ms is "lt_1s", 1000 ms is "1_3s", 59_999 ms is "30_60s" and
 * 60_000 ms is "1_2m". Negative input falls into "lt_1s", and anything from 900_000 ms (15
 * minutes) up is "gte_15m".
 */
internal fun connectionDurationBucket(durationMs: Long): String =
    when {
        durationMs < TimeUnit.SECONDS.toMillis(1) -> "lt_1s"
        durationMs < TimeUnit.SECONDS.toMillis(3) -> "1_3s"
        durationMs < TimeUnit.SECONDS.toMillis(5) -> "3_5s"
        durationMs < TimeUnit.SECONDS.toMillis(10) -> "5_10s"
        durationMs < TimeUnit.SECONDS.toMillis(20) -> "10_20s"
        durationMs < TimeUnit.SECONDS.toMillis(30) -> "20_30s"
        // From here the bounds switch to minutes, which TimeUnit converts to 60_000, 120_000,
        // 300_000 and 900_000 ms.
        durationMs < TimeUnit.MINUTES.toMillis(1) -> "30_60s"
        durationMs < TimeUnit.MINUTES.toMillis(2) -> "1_2m"
        durationMs < TimeUnit.MINUTES.toMillis(5) -> "2_5m"
        durationMs < TimeUnit.MINUTES.toMillis(15) -> "5_15m"
        else -> "gte_15m"
    }
