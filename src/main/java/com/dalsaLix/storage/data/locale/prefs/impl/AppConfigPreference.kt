/*
 * Stores app configuration in the preference store that BasePreference opens under the name
 * ime_app_config_prefs, and exposes it through AppConfigPreferenceHelper. The values are bot ids
 * and usernames, URLs, API keys, feature flags, numeric limits, comma-separated day lists and
 * JSON-encoded lists. Every property goes to getMPref() on each access and keeps nothing in
 * fields. Every key except the sensitive-actions list passes through withEnvironment. Defaults are
 * worked out on each read from literals, string resources, RemoteConfigConstants.defaultValues or
 * EnvironmentManager.isProductionActive(). Lists round-trip through kotlinx.serialization JSON and
 * fall back to an empty or built-in list when decoding fails.
 */
package com.dalsaLix.storage.data.locale.prefs.impl

import android.content.Context
import com.dalsaLix.storage.R
import com.dalsaLix.storage.common.AppConfiguration.NodeRecords
import com.dalsaLix.storage.data.common.RemoteConfigConstants
import com.dalsaLix.storage.data.manager.common.EnvironmentManager
import com.dalsaLix.storage.data.utils.extentions.orZero
import com.dalsaLix.storage.data.utils.extentions.putBoolean
import com.dalsaLix.storage.data.utils.extentions.putFloat
import com.dalsaLix.storage.data.utils.extentions.putInt
import com.dalsaLix.storage.data.utils.extentions.putLong
import com.dalsaLix.storage.data.utils.extentions.putString
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * context and telegramGateway are only forwarded to BasePreference. json encodes and decodes the
 * list properties, and resourceManager supplies the fallback URLs for the terms of service and
 * privacy policy.
 */
class AppConfigPreference(
    context: Context,
    telegramGateway: TelegramGateway,
    private val json: Json,
    private val resourceManager: ResourceManager,
) : BasePreference(
    preferenceName = "ime_app_config_prefs",
    telegramGateway = telegramGateway,
    context = context,
), AppConfigPreferenceHelper {

    /**
     * This getter is not marked override, so it is not part of AppConfigPreferenceHelper. Code
     * holding only the interface can write the id through setPremiumBotId but must use this class
     * to read it. An unset id reads as 0.
     */
    val premiumBotId: Long
        get() = getMPref().getLong(withEnvironment(Pref.PREMIUM_BOT_ID), 0L)

    /**
     * Writes under the same withEnvironment(Pref.PREMIUM_BOT_ID) key the getter reads, so both
     * sides must keep building the key the same way or the stored id is never seen.
     */
    override fun setPremiumBotId(value: Long) = getMPref().putLong(withEnvironment(Pref.PREMIUM_BOT_ID), value)

    /**
     * 0 marks an id that has not been stored, and a caller cannot tell it apart from an id
     * explicitly stored as 0.
     */
    override var aiChatBotId: Long
        get() = getMPref().getLong(withEnvironment(Pref.AI_CHAT_BOT_ID), 0L)
        set(value) = getMPref().putLong(withEnvironment(Pref.AI_CHAT_BOT_ID), value)

    /**
     * Same split as premiumBotId: the getter is only on this class, setAuthBotId is the interface
     * write path, and 0 means unset.
     */
    val authBotId: Long
        get() = getMPref().getLong(withEnvironment(Pref.AUTH_BOT_ID), 0L)

    override fun setAuthBotId(value: Long) = getMPref().putLong(withEnvironment(Pref.AUTH_BOT_ID), value)

    override var newsBotId: Long
        get() = getMPref().getLong(withEnvironment(Pref.NEWS_BOT_ID), 0L)
        set(value) = getMPref().putLong(withEnvironment(Pref.NEWS_BOT_ID), value)

    /**
     * Same split for the wallet bot: read here, written only through setWalletBotId, with 0 when
     * nothing is stored.
     */
    val walletBotId: Long
        get() = getMPref().getLong(withEnvironment(Pref.WALLET_BOT_ID), 0L)

    override fun setWalletBotId(value: Long) = getMPref().putLong(withEnvironment(Pref.WALLET_BOT_ID), value)

    /**
     * The "" default plus orEmpty make an empty string the only unset marker, so callers check for
     * emptiness rather than null.
     */
    override var apiBaseDomain: String
        get() = getMPref().getString(withEnvironment(Pref.API_BASE_DOMAIN), "").orEmpty()
        set(value) = getMPref().putString(withEnvironment(Pref.API_BASE_DOMAIN), value)

    override var limeGameBotDrawerUrl: String
        get() = getMPref().getString(withEnvironment(Pref.LIME_GAME_BOT_URL), "").orEmpty()
        set(value) = getMPref().putString(withEnvironment(Pref.LIME_GAME_BOT_URL), value)

    override var directAppUpdateUrl: String
        get() = getMPref().getString(withEnvironment(Pref.DIRECT_APP_UPDATE_URL), "").orEmpty()
        set(value) = getMPref().putString(withEnvironment(Pref.DIRECT_APP_UPDATE_URL), value)

    override var limeGameBotUsername: String
        get() = getMPref().getString(withEnvironment(Pref.LIME_GAME_BOT_USERNAME), "").orEmpty()
        set(value) = getMPref().putString(withEnvironment(Pref.LIME_GAME_BOT_USERNAME), value)

    override var premiumBotUsername: String
        get() = getMPref().getString(withEnvironment(Pref.PREMIUM_BOT_USERNAME), "").orEmpty()
        set(value) = getMPref().putString(withEnvironment(Pref.PREMIUM_BOT_USERNAME), value)

    override var aiChatBotUsername: String
        get() = getMPref().getString(withEnvironment(Pref.AI_CHAT_BOT_USERNAME), "").orEmpty()
        set(value) = getMPref().putString(withEnvironment(Pref.AI_CHAT_BOT_USERNAME), value)

    /**
     * The fallback is chosen on each read, not at construction, so which built-in username an
     * unset key yields follows EnvironmentManager.isProductionActive() at that moment. A stored
     * value wins over both literals.
     */
    override var walletBotUsername: String
        get() = getMPref().getString(
            withEnvironment(Pref.WALLET_BOT_USERNAME),
            if (EnvironmentManager.isProductionActive()) {
                "acme_pay_helper"
            } else {
                "acme_pay_test_helper"
            }
        ).orEmpty()
        set(value) = getMPref().putString(withEnvironment(Pref.WALLET_BOT_USERNAME), value)

    /**
     * Uses the same read-time environment choice as walletBotUsername. A link stored under the key
     * overrides either built-in link.
     */
    override var walletAppLink: String
        get() = getMPref().getString(
            withEnvironment(Pref.WALLET_APP_LINK),
            if (EnvironmentManager.isProductionActive()) {
                "https://t.me/acme_pay_helper/app?startapp=ref_android"
            } else {
                "https://t.me/acme_pay_test_helper/app?startapp=ref_android"
            }
        ).orEmpty()
        set(value) = getMPref().putString(withEnvironment(Pref.WALLET_APP_LINK), value)

    /**
     * The resource string is fetched on every read, even when a URL is stored, because it is
     * evaluated as the default argument before getString runs. An unset value therefore follows
     * the current app resources.
     */
    override var tosUrl: String
        get() {
            return getMPref().getString(
                withEnvironment(Pref.TOS_URL),
                resourceManager.getString(R.string.common_term_of_service)
            ).orEmpty()
        }
        set(value) = getMPref().putString(withEnvironment(Pref.TOS_URL), value)

    /**
     * Same pattern as tosUrl, with R.string.PrivacyPolicyUrl as the fallback when nothing is
     * stored.
     */
    override var privacyPolicyUrl: String
        get() = getMPref().getString(
            withEnvironment(Pref.PRIVACY_POLICY_URL),
            resourceManager.getString(R.string.PrivacyPolicyUrl),
        ).orEmpty()
        set(value) = getMPref().putString(withEnvironment(Pref.PRIVACY_POLICY_URL), value)

    /**
     * The stored key is voice_to_text_limit, while the default is looked up under
     * voice_to_text_limit_mins, so the two names are separate lookups. The as? Long cast yields
     * null when the map entry is missing or holds another type. An Int entry fails the cast and
     * leaves the result to orZero, whereas a Long 30 gives 30 when nothing is stored.
     */
    override var voiceToTextLimitMinutes: Long
        get() = getMPref().getLong(
            withEnvironment(Pref.VOICE_TO_TEXT_LIMIT_MINUTES),
            (RemoteConfigConstants.defaultValues["voice_to_text_limit_mins"] as? Long).orZero()
        )
        set(value) = getMPref().putLong(withEnvironment(Pref.VOICE_TO_TEXT_LIMIT_MINUTES), value)

    /**
     * Empty until a number is stored; the "" default plus orEmpty make an empty string the unset
     * marker.
     */
    override var reviewLoginPhoneNumber: String
        get() = getMPref().getString(
            withEnvironment(Pref.REVIEW_LOGIN_PHONE_NUMBER),
            ""
        ).orEmpty()
        set(value) = getMPref().putString(withEnvironment(Pref.REVIEW_LOGIN_PHONE_NUMBER), value)

    /**
     * Both translation keys default to "", so callers must treat an empty result as no key
     * configured.
     */
    override var googleTranslateApiKey: String
        get() = getMPref().getString(withEnvironment(Pref.GOOGLE_TRANSLATE_API_KEY), "").orEmpty()
        set(value) = getMPref().putString(withEnvironment(Pref.GOOGLE_TRANSLATE_API_KEY), value)

    override var googleTranslateHtmlApiKey: String
        get() = getMPref().getString(withEnvironment(Pref.GOOGLE_TRANSLATE_HTML_API_KEY), "").orEmpty()
        set(value) = getMPref().putString(withEnvironment(Pref.GOOGLE_TRANSLATE_HTML_API_KEY), value)

    /**
     * Channel summaries default to at most 100 messages, and the paired minimum below defaults to
     * 5. Neither setter checks the pair, so a stored minimum of 200 with a maximum of 100 is
     * accepted as is.
     */
    override var aiSummaryMessagesMaxCountChannel: Int
        get() = getMPref().getInt(withEnvironment(Pref.AI_SUMMARY_MESSAGES_MAX_COUNT_CHANNEL), 100)
        set(value) = getMPref().putInt(withEnvironment(Pref.AI_SUMMARY_MESSAGES_MAX_COUNT_CHANNEL), value)

    override var aiSummaryMessagesMinCountChannel: Int
        get() = getMPref().getInt(withEnvironment(Pref.AI_SUMMARY_MESSAGES_MIN_COUNT_CHANNEL), 5)
        set(value) = getMPref().putInt(withEnvironment(Pref.AI_SUMMARY_MESSAGES_MIN_COUNT_CHANNEL), value)

    /**
     * User dialogs and chats share defaults of 10 to 250 messages. Each bound is its own key, so
     * updating one side of a pair leaves the other at its stored or default value.
     */
    override var aiSummaryMessagesMaxCountUserDialog: Int
        get() = getMPref().getInt(withEnvironment(Pref.AI_SUMMARY_MESSAGES_MAX_COUNT_USER_DIALOG), 250)
        set(value) = getMPref().putInt(withEnvironment(Pref.AI_SUMMARY_MESSAGES_MAX_COUNT_USER_DIALOG), value)

    override var aiSummaryMessagesMinCountUserDialog: Int
        get() = getMPref().getInt(withEnvironment(Pref.AI_SUMMARY_MESSAGES_MIN_COUNT_USER_DIALOG), 10)
        set(value) = getMPref().putInt(withEnvironment(Pref.AI_SUMMARY_MESSAGES_MIN_COUNT_USER_DIALOG), value)

    override var aiSummaryMessagesMaxCountChat: Int
        get() = getMPref().getInt(withEnvironment(Pref.AI_SUMMARY_MESSAGES_MAX_COUNT_CHAT), 250)
        set(value) = getMPref().putInt(withEnvironment(Pref.AI_SUMMARY_MESSAGES_MAX_COUNT_CHAT), value)

    override var aiSummaryMessagesMinCountChat: Int
        get() = getMPref().getInt(withEnvironment(Pref.AI_SUMMARY_MESSAGES_MIN_COUNT_CHAT), 10)
        set(value) = getMPref().putInt(withEnvironment(Pref.AI_SUMMARY_MESSAGES_MIN_COUNT_CHAT), value)

    /**
     * Defaults to true, so the intro ad counts as enabled until false is stored explicitly.
     */
    override var isIntroAdEnabled: Boolean
        get() = getMPref().getBoolean(withEnvironment(Pref.INTRO_AD_ENABLED), true)
        set(value) = getMPref().putBoolean(withEnvironment(Pref.INTRO_AD_ENABLED), value)

    override var isForceForkChatTranslationEnabled: Boolean
        get() = getMPref().getBoolean(withEnvironment(Pref.FORCE_FORK_CHAT_TRANSLATION_ENABLED), true)
        set(value) = getMPref().putBoolean(withEnvironment(Pref.FORCE_FORK_CHAT_TRANSLATION_ENABLED), value)

    /**
     * Reads 0 when unset; this property fixes no unit, so the reader decides how to interpret the
     * delay.
     */
    override var bannerDelay: Int
        get() = getMPref().getInt(withEnvironment(Pref.BANNER_DELAY), 0)
        set(value) = getMPref().putInt(withEnvironment(Pref.BANNER_DELAY), value)

    /**
     * Stable-connection group: disabled by default. Both direct timeouts default to 5000 ms (5 s),
     * the verdict lifetime to 24 hours and the connecting hint to 5 seconds, with units given only
     * by the key names. No setter checks ranges, so zero or negative values are stored as given.
     */
    override var stableConnectionEnabled: Boolean
        get() = getMPref().getBoolean(withEnvironment(Pref.STABLE_CONNECTION_ENABLED), false)
        set(value) = getMPref().putBoolean(withEnvironment(Pref.STABLE_CONNECTION_ENABLED), value)

    override var stableConnectionDirectTimeoutLoginMs: Int
        get() = getMPref().getInt(withEnvironment(Pref.STABLE_CONNECTION_DIRECT_TIMEOUT_LOGIN_MS), 5000)
        set(value) = getMPref().putInt(withEnvironment(Pref.STABLE_CONNECTION_DIRECT_TIMEOUT_LOGIN_MS), value)

    override var stableConnectionDirectTimeoutMs: Int
        get() = getMPref().getInt(withEnvironment(Pref.STABLE_CONNECTION_DIRECT_TIMEOUT_MS), 5000)
        set(value) = getMPref().putInt(withEnvironment(Pref.STABLE_CONNECTION_DIRECT_TIMEOUT_MS), value)

    override var stableConnectionVerdictTtlHours: Int
        get() = getMPref().getInt(withEnvironment(Pref.STABLE_CONNECTION_VERDICT_TTL_HOURS), 24)
        set(value) = getMPref().putInt(withEnvironment(Pref.STABLE_CONNECTION_VERDICT_TTL_HOURS), value)

    override var stableConnectionHintConnectingSeconds: Int
        get() = getMPref().getInt(withEnvironment(Pref.STABLE_CONNECTION_HINT_CONNECTING_SECONDS), 5)
        set(value) = getMPref().putInt(withEnvironment(Pref.STABLE_CONNECTION_HINT_CONNECTING_SECONDS), value)

    /**
     * Defaults to true, while the stable_connection_enabled flag above defaults to false.
     */
    override var isStableConnectionSaveTrafficDefault: Boolean
        get() = getMPref().getBoolean(withEnvironment(Pref.STABLE_CONNECTION_SAVE_TRAFFIC_DEFAULT), true)
        set(value) = getMPref().putBoolean(withEnvironment(Pref.STABLE_CONNECTION_SAVE_TRAFFIC_DEFAULT), value)

    /**
     * Kept as raw comma-separated text, not JSON, and this property does no parsing, so a stored
     * value such as "3,x" comes back unchanged. The elvis repeats the default for a null from
     * getString.
     */
    override var stableConnectionInviteStepsDays: String
        get() = getMPref().getString(withEnvironment(Pref.STABLE_CONNECTION_INVITE_STEPS_DAYS), "3,14,30")
            ?: "3,14,30"
        set(value) = getMPref().putString(withEnvironment(Pref.STABLE_CONNECTION_INVITE_STEPS_DAYS), value)

    /**
     * Unlike the other string settings, ifBlank also replaces a stored empty or whitespace-only
     * value. Writing "" or "  " therefore cannot clear the DNS name, and the next read returns the
     * built-in name.
     */
    override var nodeRecordDnsName: String
        get() = getMPref()
            .getString(
                withEnvironment(Pref.NODE_RECORD_DNS_NAME),
                ""
            )
            .orEmpty()
            .ifBlank { "s1._domainkey.noderecords.example" }
        set(value) = getMPref().putString(withEnvironment(Pref.NODE_RECORD_DNS_NAME), value)

    override var isImeShopEnabled: Boolean
        get() = getMPref().getBoolean(withEnvironment(Pref.IME_SHOP_ENABLED), false)
        set(value) = getMPref().putBoolean(withEnvironment(Pref.IME_SHOP_ENABLED), value)

    override var isTgBannerRedirectEnabled: Boolean
        get() = getMPref().getBoolean(withEnvironment(Pref.TG_BANNER_REDIRECT_ENABLED), false)
        set(value) = getMPref().putBoolean(withEnvironment(Pref.TG_BANNER_REDIRECT_ENABLED), value)

    /**
     * Read-only here, with setSentryEnabled as the interface write path; the Sentry flag defaults
     * to true when nothing is stored.
     */
    val isSentryEnabled: Boolean
        get() = getMPref().getBoolean(withEnvironment(Pref.SENTRY_ENABLED), true)

    override fun setSentryEnabled(value: Boolean) = getMPref().putBoolean(withEnvironment(Pref.SENTRY_ENABLED), value)

    /**
     * Defaults to 0f. setSentryTracesSampleRate stores whatever Float it gets without clamping it
     * to a range.
     */
    val sentryTracesSampleRate: Float
        get() = getMPref().getFloat(withEnvironment(Pref.SENTRY_TRACES_SAMPLE_RATE), 0f)

    override fun setSentryTracesSampleRate(value: Float) = getMPref().putFloat(withEnvironment(Pref.SENTRY_TRACES_SAMPLE_RATE), value)

    override var isKlipyGifsEnabled: Boolean
        get() = getMPref().getBoolean(withEnvironment(Pref.KLIPY_GIFS_ENABLED), true)
        set(value) = getMPref().putBoolean(withEnvironment(Pref.KLIPY_GIFS_ENABLED), value)

    /**
     * Day lists kept as comma-separated text: prompts default to "1,3,7" and follow-ups below to
     * "7,14,30", with the elvis covering a null from getString.
     */
    override var ratingPromptDays: String
        get() = getMPref().getString(withEnvironment(Pref.RATING_PROMPT_DAYS), "1,3,7") ?: "1,3,7"
        set(value) = getMPref().putString(withEnvironment(Pref.RATING_PROMPT_DAYS), value)

    override var ratingFollowupDays: String
        get() = getMPref().getString(withEnvironment(Pref.RATING_FOLLOWUP_DAYS), "7,14,30") ?: "7,14,30"
        set(value) = getMPref().putString(withEnvironment(Pref.RATING_FOLLOWUP_DAYS), value)

    /**
     * The name is negative, so true disables the prompt; with nothing stored it reads false and
     * prompting is not disabled.
     */
    override var isStoreRatingPromptDisabled: Boolean
        get() = getMPref().getBoolean(withEnvironment(Pref.STORE_RATING_PROMPT_DISABLED), false)
        set(value) = getMPref().putBoolean(withEnvironment(Pref.STORE_RATING_PROMPT_DISABLED), value)

    override var isInviteFriendEnabled: Boolean
        get() = getMPref().getBoolean(withEnvironment(Pref.INVITE_FRIEND_ENABLED), false)
        set(value) = getMPref().putBoolean(withEnvironment(Pref.INVITE_FRIEND_ENABLED), value)

    override var isTelegramLinksEnabled: Boolean
        get() = getMPref().getBoolean(withEnvironment(Pref.TELEGRAM_LINKS_ENABLED), false)
        set(value) = getMPref().putBoolean(withEnvironment(Pref.TELEGRAM_LINKS_ENABLED), value)

    /**
     * Decodes a JSON array of strings, and an absent key reads as "[]". An empty decode result, a
     * decode failure or a stored "[]" all reach ifEmpty, which substitutes
     * NodeRecords.NODE_SIGNING_KEYS. Writing an empty list therefore does not clear the keys; the
     * next read returns the built-in set.
     */
    override var nodeSigningKeys: List<String>
        get() {
            val value = getMPref().getString(withEnvironment(Pref.NODE_SIGNING_KEYS), "[]")

            return value?.let {
                try {
                    // A serializer is built on each call and must match the one the setter uses,
                    // or text written there cannot be read back here.
                    val serializer = ListSerializer(String.serializer())
                    json.decodeFromString(serializer, it)
                } catch (e: Exception) {
                    // Any decoding error, such as text that is not a JSON array of strings, goes
                    // to timberErr and becomes an empty list. That empty list then falls through
                    // to the built-in keys instead of throwing to the caller.
                    e.timberErr()
                    emptyList()
                }
            }.orEmpty().ifEmpty { NodeRecords.NODE_SIGNING_KEYS }
        }
        set(value) {
            // Encodes the whole list as one JSON array string, so each write replaces the previous
            // list rather than adding to it. For example, listOf("a", "b") becomes one array text
            // holding both strings.
            val serializer = ListSerializer(String.serializer())
            val encodeToString = json.encodeToString(serializer, value)
            getMPref().putString(withEnvironment(Pref.NODE_SIGNING_KEYS), encodeToString)
        }

    /**
     * Same JSON handling as nodeSigningKeys but with no built-in fallback: an absent key, "[]" or
     * undecodable text all read as an empty list. For example, stored "[1,2]" reads as listOf(1L,
     * 2L).
     */
    override var telegramAdsHiddenBotIds: List<Long>
        get() {
            val value = getMPref().getString(withEnvironment(Pref.TELEGRAM_ADS_HIDDEN_BOT_IDS), "[]")

            return value?.let {
                try {
                    val serializer = ListSerializer(Long.serializer())
                    json.decodeFromString(serializer, it)
                } catch (e: Exception) {
                    e.timberErr()
                    emptyList()
                }
            }.orEmpty()
        }
        set(value) {
            val serializer = ListSerializer(Long.serializer())
            val encodeToString = json.encodeToString(serializer, value)
            getMPref().putString(withEnvironment(Pref.TELEGRAM_ADS_HIDDEN_BOT_IDS), encodeToString)
        }

    /**
     * The property name and its key differ (ime_ads_hidden_bot_ids). Changing that constant's
     * value would orphan ids already stored under the old key.
     */
    override var forkAdsHiddenBotIds: List<Long>
        get() {
            val value = getMPref().getString(withEnvironment(Pref.IME_ADS_HIDDEN_BOT_IDS), "[]")

            return value?.let {
                try {
                    val serializer = ListSerializer(Long.serializer())
                    json.decodeFromString(serializer, it)
                } catch (e: Exception) {
                    e.timberErr()
                    emptyList()
                }
            }.orEmpty()
        }
        set(value) {
            val serializer = ListSerializer(Long.serializer())
            val encodeToString = json.encodeToString(serializer, value)
            getMPref().putString(withEnvironment(Pref.IME_ADS_HIDDEN_BOT_IDS), encodeToString)
        }

    /**
     * Same decode-or-empty rule as telegramAdsHiddenBotIds, so a corrupted stored value reads as
     * an empty list after being logged.
     */
    override var whitelistedBotIds: List<Long>
        get() {
            val value = getMPref().getString(withEnvironment(Pref.WHITELISTED_BOT_IDS), "[]")

            return value?.let {
                try {
                    val serializer = ListSerializer(Long.serializer())
                    json.decodeFromString(serializer, it)
                } catch (e: Exception) {
                    e.timberErr()
                    emptyList()
                }
            }.orEmpty()
        }
        set(value) {
            val serializer = ListSerializer(Long.serializer())
            val encodeToString = json.encodeToString(serializer, value)
            getMPref().putString(withEnvironment(Pref.WHITELISTED_BOT_IDS), encodeToString)
        }

    // Stored under a plain key, shared by all environments
    override var sensitiveActionsAllowedUserIds: List<Long>
        get() {
            // The setter below also uses the bare key. Both sides must use the same key
            // expression, or reads would look under a different name than writes.
            val value = getMPref().getString(Pref.SENSITIVE_ACTIONS_ALLOWED_USER_IDS, "[]")
            return value?.let {
                try {
                    val serializer = ListSerializer(Long.serializer())
                    json.decodeFromString(serializer, it)
                } catch (e: Exception) {
                    e.timberErr()
                    emptyList()
                }
            }.orEmpty()
        }
        set(value) = getMPref().putString(
            Pref.SENSITIVE_ACTIONS_ALLOWED_USER_IDS,
            json.encodeToString(
                ListSerializer(Long.serializer()),
                value,
            ),
        )

    /**
     * String counterpart of the id lists: a JSON array of country strings that reads as empty on
     * absence or decode failure, with no built-in default list.
     */
    override var stableConnectionCountries: List<String>
        get() {
            val value = getMPref().getString(withEnvironment(Pref.STABLE_CONNECTION_COUNTRIES), "[]")
            return value?.let {
                try {
                    val serializer = ListSerializer(String.serializer())
                    json.decodeFromString(serializer, it)
                } catch (e: Exception) {
                    e.timberErr()
                    emptyList()
                }
            }.orEmpty()
        }
        set(value) {
            val serializer = ListSerializer(String.serializer())
            val encodeToString = json.encodeToString(serializer, value)
            getMPref().putString(withEnvironment(Pref.STABLE_CONNECTION_COUNTRIES), encodeToString)
        }

    /**
     * Each constant is the key text kept in the store, passed through withEnvironment wherever a
     * property uses it. Changing a value orphans data already stored rather than migrating it. Two
     * constants sharing a value would make their properties overwrite each other.
     */
    private object Pref {
        const val PREMIUM_BOT_ID = "premium_bot_id"
        const val AI_CHAT_BOT_ID = "ai_chat_bot_id"
        const val AUTH_BOT_ID = "auth_bot_id"
        const val NEWS_BOT_ID = "news_bot_id"
        const val WALLET_BOT_ID = "wallet_bot_id"
        const val API_BASE_DOMAIN = "api_base_domain"
        const val DIRECT_APP_UPDATE_URL = "direct_app_update_url"
        const val LIME_GAME_BOT_USERNAME = "lime_game_bot_username"
        const val PREMIUM_BOT_USERNAME = "premium_bot_username"
        const val AI_CHAT_BOT_USERNAME = "ai_chat_bot_username"
        const val WALLET_BOT_USERNAME = "wallet_bot_username"
        const val WALLET_APP_LINK = "wallet_app_link"
        const val TOS_URL = "tos_url"
        const val PRIVACY_POLICY_URL = "privacy_policy_url"
        const val VOICE_TO_TEXT_LIMIT_MINUTES = "voice_to_text_limit"
        const val REVIEW_LOGIN_PHONE_NUMBER = "review_login_phone_number"
        const val LIME_GAME_BOT_URL = "lime_game_bot_url"
        const val GOOGLE_TRANSLATE_HTML_API_KEY = "google_translate_html_api_key"
        const val GOOGLE_TRANSLATE_API_KEY = "google_translate_api_key"
        const val AI_SUMMARY_MESSAGES_MAX_COUNT_CHANNEL = "ai_summary_messages_max_count_channel"
        const val AI_SUMMARY_MESSAGES_MIN_COUNT_CHANNEL = "ai_summary_messages_min_count_channel"
        const val AI_SUMMARY_MESSAGES_MAX_COUNT_USER_DIALOG = "ai_summary_messages_max_count_user_dialog"
        const val AI_SUMMARY_MESSAGES_MIN_COUNT_USER_DIALOG = "ai_summary_messages_min_count_user_dialog"
        const val AI_SUMMARY_MESSAGES_MAX_COUNT_CHAT = "ai_summary_messages_max_count_chat"
        const val AI_SUMMARY_MESSAGES_MIN_COUNT_CHAT = "ai_summary_messages_min_count_chat"
        const val INTRO_AD_ENABLED = "intro_ad_enabled"
        const val BANNER_DELAY = "banner_delay"
        const val STABLE_CONNECTION_ENABLED = "stable_connection_enabled"
        const val STABLE_CONNECTION_DIRECT_TIMEOUT_LOGIN_MS = "stable_connection_direct_timeout_login_ms"
        const val STABLE_CONNECTION_DIRECT_TIMEOUT_MS = "stable_connection_direct_timeout_ms"
        const val STABLE_CONNECTION_VERDICT_TTL_HOURS = "stable_connection_verdict_ttl_hours"
        const val STABLE_CONNECTION_HINT_CONNECTING_SECONDS = "stable_connection_hint_connecting_seconds"
        const val STABLE_CONNECTION_SAVE_TRAFFIC_DEFAULT = "stable_connection_save_traffic_default"
        const val STABLE_CONNECTION_INVITE_STEPS_DAYS = "stable_connection_invite_steps_days"
        const val STABLE_CONNECTION_COUNTRIES = "stable_connection_countries"
        const val TELEGRAM_LINKS_ENABLED = "telegram_links_enabled"
        const val NODE_SIGNING_KEYS = "node_signing_keys"
        const val IME_ADS_HIDDEN_BOT_IDS = "ime_ads_hidden_bot_ids"
        const val TELEGRAM_ADS_HIDDEN_BOT_IDS = "telegram_ads_hidden_bot_ids"
        const val WHITELISTED_BOT_IDS = "whitelisted_bot_ids"
        const val SENSITIVE_ACTIONS_ALLOWED_USER_IDS = "sensitive_actions_allowed_user_ids"
        const val NODE_RECORD_DNS_NAME = "node_record_dns_name"
        const val IME_SHOP_ENABLED = "ime_shop_enabled"
        const val TG_BANNER_REDIRECT_ENABLED = "tg_banner_redirect_enabled"
        const val SENTRY_ENABLED = "sentry_enabled"
        const val SENTRY_TRACES_SAMPLE_RATE = "sentry_traces_sample_rate"
        const val FORCE_FORK_CHAT_TRANSLATION_ENABLED = "force_fork_chat_translation_enabled"
        const val KLIPY_GIFS_ENABLED = "klipy_gifs_enabled"
        const val RATING_PROMPT_DAYS = "rating_prompt_days"
        const val RATING_FOLLOWUP_DAYS = "rating_followup_days"
        const val STORE_RATING_PROMPT_DISABLED = "store_rating_prompt_disabled"
        const val INVITE_FRIEND_ENABLED = "invite_friend_enabled"
        /**
         * The last four constants back properties declared after this object; the forward
         * reference compiles because Pref is a nested object.
         */
        const val NEWS_BOT_USERNAME = "news_bot_username"
        const val AUTH_BOT_USERNAME = "auth_bot_username"
        const val VIDEO_PREVIEWS_CHANNEL_USERNAME = "video_previews_channel_username"
        const val AUTO_SUBSCRIBE_LIST = "auto_subscribe_list"
    }

    /**
     * Like most string settings, the news and auth bot usernames default to "" and have no
     * environment-based fallback, unlike walletBotUsername.
     */
    override var newsBotUsername: String
        get() = getMPref().getString(withEnvironment(Pref.NEWS_BOT_USERNAME), "").orEmpty()
        set(value) = getMPref().putString(withEnvironment(Pref.NEWS_BOT_USERNAME), value)

    override var authBotUsername: String
        get() = getMPref().getString(withEnvironment(Pref.AUTH_BOT_USERNAME), "").orEmpty()
        set(value) = getMPref().putString(withEnvironment(Pref.AUTH_BOT_USERNAME), value)

    /**
     * Empty until stored; the read does no validation, so whatever text was written is returned.
     */
    override var videoPreviewsChannelUsername: String
        get() = getMPref().getString(withEnvironment(Pref.VIDEO_PREVIEWS_CHANNEL_USERNAME), "").orEmpty()
        set(value) = getMPref().putString(withEnvironment(Pref.VIDEO_PREVIEWS_CHANNEL_USERNAME), value)

    /**
     * A plain string that this property never parses; callers decide its format, and "" means
     * nothing is stored.
     */
    override var autoSubscribeList: String
        get() = getMPref().getString(withEnvironment(Pref.AUTO_SUBSCRIBE_LIST), "").orEmpty()
        set(value) = getMPref().putString(withEnvironment(Pref.AUTO_SUBSCRIBE_LIST), value)

}
