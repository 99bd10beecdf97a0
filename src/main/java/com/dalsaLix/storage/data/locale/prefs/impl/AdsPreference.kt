/*
 * Stores the ad system's counters, timestamps, provider rotation state, consent flags and
 * serialized ad records in the SharedPreferences instance held by BasePreference, under the name
 * "ime_ads_prefs", and exposes each one as a property of AdsPreferenceHelper. Scalar values are
 * read with a fixed default and written through the put* extension helpers. Lists, maps and
 * objects are stored as JSON strings, encoded and decoded with the injected Json instance. Each
 * key goes through withTgAccount, goes through withEnvironment, or is used as a bare literal. A
 * JSON parse failure in a getter is logged and replaced by a fallback, while the bad string stays
 * stored until the next write.
 */
package com.dalsaLix.storage.data.locale.prefs.impl

import android.content.Context
import androidx.core.content.edit
import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.data.utils.extentions.putBoolean
import com.dalsaLix.storage.data.utils.extentions.putInt
import com.dalsaLix.storage.data.utils.extentions.putLong
import com.dalsaLix.storage.data.utils.extentions.putString
import com.dalsaLix.storage.data.utils.extentions.putStringNow
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.advertisement.AdChannelViewRecord
import com.dalsaLix.storage.domain.model.advertisement.PendingAdOutcome
import com.dalsaLix.storage.domain.model.advertisement.PersistedOwnAd
import com.dalsaLix.storage.domain.model.advertisement.PremiumDemoRewardData
import com.dalsaLix.storage.domain.model.advertisement.TrackedOwnAdClickActionTrackingState
import com.dalsaLix.storage.domain.model.advertisement.decodePersistedOwnAds
import com.dalsaLix.storage.domain.model.analytics.AdConsentDecision
import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import timber.log.Timber

/**
 * Every getter reads mPref again on each access and no values are cached here, so two reads that
 * are separate from a write can see different values if another writer changes the same key in
 * between.
 */
class AdsPreference(
    context: Context,
    telegramGateway: TelegramGateway,
    private val json: Json
) : BasePreference(
    "ime_ads_prefs",
    telegramGateway,
    context
), AdsPreferenceHelper {

    /**
     * Writes the same key and encoding as the pendingAdOutcomes setter, but through putStringNow
     * instead of putString. Callers choose this method when they want that helper's behaviour
     * rather than the property's.
     */
    override fun flushPendingAdOutcomes(outcomes: List<PendingAdOutcome>) {
        mPref.putStringNow(
            withEnvironment("pending_ad_outcomes"),
            json.encodeToString(outcomes)
        )
    }

    /**
     * Counters in this class start at 0 when the key is absent. Increments are read-then-write by
     * the caller, so two callers incrementing at once can lose an update.
     */
    override var adImpressionsCount: Int
        get() = mPref.getInt(withTgAccount("ad_impressions_count_value"), 0)
        set(value) {
            mPref.putInt(withTgAccount("ad_impressions_count_value"), value)
        }

    override var adChatsListImpressionsCount: Int
        get() = mPref.getInt(withTgAccount("ad_chats_list_impressions_count_value"), 0)
        set(value) {
            mPref.putInt(withTgAccount("ad_chats_list_impressions_count_value"), value)
        }

    /**
     * The getter hands both the list key and the legacy single-ad key to decodePersistedOwnAds,
     * which merges or migrates them. Nothing is written back on read, so the legacy entry can
     * survive until the first set.
     */
    override var persistedOwnAds: List<PersistedOwnAd>
        get() = decodePersistedOwnAds(
            json,
            mPref.getString(withEnvironment("persisted_own_ads"), null),
            mPref.getString(withEnvironment("persisted_own_ad"), null)
        )
        set(value) {
            // The androidx edit block applies the new list and the removal of the legacy key from
            // one editor. Readers therefore never see the new list alongside a stale single ad
            // written by this class.
            mPref.edit {
                putString(
                    withEnvironment("persisted_own_ads"),
                    json.encodeToString(value)
                )
                // The legacy single-ad entry is superseded by the list
                remove(withEnvironment("persisted_own_ad"))
            }
        }

    /**
     * Last-time values default to 0L when absent, so a fresh install looks as if the last
     * impression was at epoch zero. Any interval check against it passes on the first run.
     */
    override var adImpressionInterpostLastTime: Long
        get() = mPref.getLong(withTgAccount("ad_impression_interpost_last_time"), 0L)
        set(value) {
            mPref.putLong(withTgAccount("ad_impression_interpost_last_time"), value)
        }

    /**
     * Unlike the interpost timestamp, this key and the app-open counter below use bare literal
     * keys. They are read and written without withTgAccount or withEnvironment.
     */
    override var adImpressionAppOpenLastTime: Long
        get() = mPref.getLong("ad_impression_app_open_last_time", 0L)
        set(value) {
            mPref.putLong("ad_impression_app_open_last_time", value)
        }

    override var adAppOpenImpressionsCount: Int
        get() = mPref.getInt("ad_app_open_impressions_count_value", 0)
        set(value) {
            mPref.putInt("ad_app_open_impressions_count_value", value)
        }

    override var adImpressionChannelOpenLastTime: Long
        get() = mPref.getLong(withTgAccount("ad_impression_channel_open_last_time"), 0L)
        set(value) {
            mPref.putLong(withTgAccount("ad_impression_channel_open_last_time"), value)
        }

    override var adChannelOpenImpressionsCount: Int
        get() = mPref.getInt(withTgAccount("ad_channel_open_impressions_count_value"), 0)
        set(value) {
            mPref.putInt(withTgAccount("ad_channel_open_impressions_count_value"), value)
        }

    override var adImpressionVideoOverlayLastTime: Long
        get() = mPref.getLong(withTgAccount("ad_impression_video_overlay_last_time"), 0L)
        set(value) {
            mPref.putLong(withTgAccount("ad_impression_video_overlay_last_time"), value)
        }

    override var adVideoOverlayImpressionsCount: Int
        get() = mPref.getInt(withTgAccount("ad_video_overlay_impressions_count_value"), 0)
        set(value) {
            mPref.putInt(withTgAccount("ad_video_overlay_impressions_count_value"), value)
        }

    /**
     * Map from dialog id to a last-shown time. kotlinx.serialization writes Long keys as JSON
     * object keys, so an entry 123 to 456 is stored as {"123":456}.
     */
    override var channelOpenAdLastTimeByDialog: Map<Long, Long>
        get() = mPref.getString(withTgAccount("channel_open_ad_last_time_by_dialog"), "{}")
            ?.let { raw ->
                try {
                    json.decodeFromString<Map<Long, Long>>(raw)
                } catch (e: Exception) {
                    // A corrupt string is logged and treated as empty. The next set overwrites it,
                    // which discards whatever the unreadable entry held.
                    e.timberErr()
                    emptyMap()
                }
            }
            ?: emptyMap()
        set(value) {
            mPref.putString(
                withTgAccount("channel_open_ad_last_time_by_dialog"),
                json.encodeToString(value)
            )
        }

    override var adImpressionLastUpdateTime: Long
        get() = mPref.getLong(withTgAccount("ad_impressions_counter_last_update_time"), 0L)
        set(value) {
            mPref.putLong(withTgAccount("ad_impressions_counter_last_update_time"), value)
        }

    override var adImpressionArchiveLastTime: Long
        get() = mPref.getLong(withTgAccount("ad_impression_archive_last_time"), 0L)
        set(value) {
            mPref.putLong(withTgAccount("ad_impression_archive_last_time"), value)
        }

    override var adImpressionSearchLastTime: Long
        get() = mPref.getLong(withTgAccount("ad_impression_search_last_time"), 0L)
        set(value) {
            mPref.putLong(withTgAccount("ad_impression_search_last_time"), value)
        }

    override var adImpressionChannelLastTime: Long
        get() = mPref.getLong(withTgAccount("ad_impression_channels_last_time"), 0L)
        set(value) {
            mPref.putLong(withTgAccount("ad_impression_channels_last_time"), value)
        }

    /**
     * Stored as a JSON array of numbers, for example [3,5], under a bare key. An absent key yields
     * null from getString and so falls through to emptyList without a decode attempt.
     */
    override var adImpressionDaysCount: List<Long>
        get() = mPref.getString("ad_impression_days_count", null)
            ?.let { raw ->
                try {
                    json.decodeFromString<List<Long>>(raw)
                } catch (e: Exception) {
                    e.timberErr()
                    emptyList()
                }
            }
            ?: emptyList()
        set(value) {
            mPref.putString("ad_impression_days_count", json.encodeToString(value))
        }

    /**
     * Defaults to "[]" when absent. Each element must match the serialized form of
     * AdChannelViewRecord, or the whole list is dropped to empty.
     */
    override var adProfileChannelViews: List<AdChannelViewRecord>
        get() = mPref.getString(withTgAccount("ad_profile_channel_views"), "[]")
            ?.let { raw ->
                try {
                    json.decodeFromString<List<AdChannelViewRecord>>(raw)
                } catch (e: Exception) {
                    e.timberErr()
                    emptyList()
                }
            }
            ?: emptyList()
        set(value) {
            mPref.putString(withTgAccount("ad_profile_channel_views"), json.encodeToString(value))
        }

    /**
     * Same bare-key JSON array scheme as adImpressionDaysCount, with the same empty-list fallbacks
     * for an absent or corrupt value.
     */
    override var adRevenueDaysMicroUsd: List<Long>
        get() = mPref.getString("ad_revenue_days_micro_usd", null)
            ?.let { raw ->
                try {
                    json.decodeFromString<List<Long>>(raw)
                } catch (e: Exception) {
                    e.timberErr()
                    emptyList()
                }
            }
            ?: emptyList()
        set(value) {
            mPref.putString("ad_revenue_days_micro_usd", json.encodeToString(value))
        }

    /**
     * When the key is absent, the default is the configured country list already encoded to JSON.
     * That string then decodes back to the same list.
     */
    override var forceHideConsentDialogCountries: List<String>
        get() = mPref.getString(
            withEnvironment("force_hide_consent_dialog_countries"),
            json.encodeToString(AppConfiguration.Ads.FORCE_HIDE_CONSENT_DIALOG_COUNTRIES)
        )?.let { raw ->
            try {
                json.decodeFromString<List<String>>(raw)
            } catch (e: Exception) {
                e.timberErr()
                AppConfiguration.Ads.FORCE_HIDE_CONSENT_DIALOG_COUNTRIES
            }
        }
            ?: emptyList()
        set(value) {
            mPref.putString(withEnvironment("force_hide_consent_dialog_countries"), json.encodeToString(value))
        }

    /**
     * Mirrors forceHideConsentDialogCountries for languages: an absent or corrupt entry yields the
     * AppConfiguration list, and a stored list replaces it entirely.
     */
    override var forceHideConsentDialogLanguages: List<String>
        get() = mPref.getString(
            withEnvironment("force_hide_consent_dialog_languages"),
            json.encodeToString(AppConfiguration.Ads.FORCE_HIDE_CONSENT_DIALOG_LANGUAGES)
        )?.let { raw ->
            try {
                json.decodeFromString<List<String>>(raw)
            } catch (e: Exception) {
                e.timberErr()
                AppConfiguration.Ads.FORCE_HIDE_CONSENT_DIALOG_LANGUAGES
            }
        }
            ?: emptyList()
        set(value) {
            mPref.putString(withEnvironment("force_hide_consent_dialog_languages"), json.encodeToString(value))
        }

    /**
     * A decode failure returns null from the let block, so the elvis turns both an absent key and
     * a corrupt string into an empty list. Callers cannot tell the two cases apart.
     */
    override var pendingAdOutcomes: List<PendingAdOutcome>
        get() = mPref.getString(withEnvironment("pending_ad_outcomes"), null)
            ?.let { raw ->
                try {
                    json.decodeFromString<List<PendingAdOutcome>>(raw)
                } catch (e: Exception) {
                    Timber.e(e)
                    null
                }
            }
            ?: emptyList()
        set(value) {
            mPref.putString(withEnvironment("pending_ad_outcomes"), json.encodeToString(value))
        }

    /**
     * Falls back to a default-constructed TrackedOwnAdClickActionTrackingState when the key is
     * absent or fails to decode. The getter therefore always returns a fresh object instead of
     * null.
     */
    override var trackedOwnAdClickActionTrackingState: TrackedOwnAdClickActionTrackingState
        get() = mPref.getString(withEnvironment("tracked_own_ad_click_action_tracking_state"), null)
            ?.let { raw ->
                try {
                    json.decodeFromString<TrackedOwnAdClickActionTrackingState>(raw)
                } catch (e: Exception) {
                    Timber.e(e)
                    null
                }
            }
            ?: TrackedOwnAdClickActionTrackingState()
        set(value) {
            mPref.putString(withEnvironment("tracked_own_ad_click_action_tracking_state"), json.encodeToString(value))
        }

    override var adImpressionStoriesLastTime: Long
        get() = mPref.getLong(withTgAccount("ad_impression_stories_last_time"), 0L)
        set(value) {
            mPref.putLong(withTgAccount("ad_impression_stories_last_time"), value)
        }

    override var adImpressionChatsLastTime: Long
        get() = mPref.getLong(withTgAccount("ad_impression_chats_list_last_time"), 0L)
        set(value) {
            mPref.putLong(withTgAccount("ad_impression_chats_list_last_time"), value)
        }

    override var adImpressionBotLastTime: Long
        get() = mPref.getLong(withTgAccount("ad_impression_bot_last_time"), 0L)
        set(value) {
            mPref.putLong(withTgAccount("ad_impression_bot_last_time"), value)
        }

    /**
     * Reads with "" as the default and then applies orEmpty, so the getter returns a non-null
     * string even if getString yields null.
     */
    override var adsProvidersV2Signature: String
        get() = mPref.getString(withTgAccount("ads_providers_v2_signature"), "").orEmpty()
        set(value) {
            mPref.putString(withTgAccount("ads_providers_v2_signature"), value)
        }

    /**
     * Per-provider view counts and failure attempts below are plain integers with a 0 default.
     * Their pairing with the paused-until timestamps is decided by the callers, not by this class.
     */
    override var casViewsInCircle: Int
        get() = mPref.getInt(withTgAccount("cas_views_in_circle"), 0)
        set(value) {
            mPref.putInt(withTgAccount("cas_views_in_circle"), value)
        }

    override var ownViewsInCircle: Int
        get() = mPref.getInt(withTgAccount("own_views_in_circle"), 0)
        set(value) {
            mPref.putInt(withTgAccount("own_views_in_circle"), value)
        }

    override var casDeadAttempts: Int
        get() = mPref.getInt(withTgAccount("cas_dead_attempts"), 0)
        set(value) {
            mPref.putInt(withTgAccount("cas_dead_attempts"), value)
        }

    /**
     * Stored as an epoch-millisecond value, as the Ms suffix and Long type indicate. The default
     * 0L is in the past, so nothing reads as paused until a caller writes a later time.
     */
    override var casDeadPausedUntilMs: Long
        get() = mPref.getLong(withTgAccount("cas_dead_paused_until_ms"), 0L)
        set(value) {
            mPref.putLong(withTgAccount("cas_dead_paused_until_ms"), value)
        }

    override var ownDeadAttempts: Int
        get() = mPref.getInt(withTgAccount("own_dead_attempts"), 0)
        set(value) {
            mPref.putInt(withTgAccount("own_dead_attempts"), value)
        }

    override var ownDeadPausedUntilMs: Long
        get() = mPref.getLong(withTgAccount("own_dead_paused_until_ms"), 0L)
        set(value) {
            mPref.putLong(withTgAccount("own_dead_paused_until_ms"), value)
        }

    override var adsProvidersCircleStartedAtMs: Long
        get() = mPref.getLong(withTgAccount("ads_providers_circle_started_at_ms"), 0L)
        set(value) {
            mPref.putLong(withTgAccount("ads_providers_circle_started_at_ms"), value)
        }

    override var lastSuccessfulAdsProviderRaw: String
        get() = mPref.getString(withTgAccount("last_successful_ads_provider_raw"), "").orEmpty()
        set(value) {
            mPref.putString(withTgAccount("last_successful_ads_provider_raw"), value)
        }

    override var isCasBlocked: Boolean
        get() = mPref.getBoolean(withTgAccount("is_cas_blocked"), false)
        set(value) {
            mPref.putBoolean(withTgAccount("is_cas_blocked"), value)
        }

    override var isOwnAdBlocked: Boolean
        get() = mPref.getBoolean(withTgAccount("is_own_ad_blocked"), false)
        set(value) {
            mPref.putBoolean(withTgAccount("is_own_ad_blocked"), value)
        }

    override var adProfileTopicsFingerprint: String
        get() = mPref.getString(withTgAccount("ad_profile_topics_fingerprint"), "").orEmpty()
        set(value) {
            mPref.putString(withTgAccount("ad_profile_topics_fingerprint"), value)
        }

    /**
     * Defaults to -1L when absent, unlike the 0L default of every other timestamp in this class. A
     * caller comparing against 0 would treat an unset period start differently from a stored one.
     */
    override var adProfileChannelViewsPeriodStart: Long
        get() = mPref.getLong(withTgAccount("ad_profile_channel_views_period_start"), -1L)
        set(value) {
            mPref.putLong(withTgAccount("ad_profile_channel_views_period_start"), value)
        }

    override var isNoLimits: Boolean
        get() = mPref.getBoolean(withTgAccount("is_no_limits"), false)
        set(value) {
            mPref.putBoolean(withTgAccount("is_no_limits"), value)
        }

    override var isForceShowConsentEnabled: Boolean
        get() = mPref.getBoolean(withEnvironment("force_show_consent_enabled"), false)
        set(value) {
            mPref.putBoolean(withEnvironment("force_show_consent_enabled"), value)
        }

    /**
     * Stored as the enum constant's name. Any string that matches no entry, including one left
     * behind by a renamed constant, reads back as null, the same as an absent key.
     */
    override var adConsentDecision: AdConsentDecision?
        get() = mPref.getString("ad_consent_decision", null)
            ?.let { raw -> AdConsentDecision.entries.firstOrNull { it.name == raw } }
        set(value) {
            // A null decision is passed as a null string to the putString helper. What that does
            // to the stored key depends on that helper.
            mPref.putString("ad_consent_decision", value?.name)
        }

    override var isAdTrackingToastEnabled: Boolean
        get() = mPref.getBoolean(withTgAccount("is_ad_tracking_toast_enabled"), false)
        set(value) {
            mPref.putBoolean(withTgAccount("is_ad_tracking_toast_enabled"), value)
        }

    override var isCasTestModeEnabled: Boolean
        get() = mPref.getBoolean(withEnvironment("is_cas_test_mode_enabled"), false)
        set(value) {
            mPref.putBoolean(withEnvironment("is_cas_test_mode_enabled"), value)
        }

    /**
     * Uses a bare literal key, like adImpressionDaysCount and adRevenueDaysMicroUsd, so those
     * three are read and written without the withTgAccount wrapper.
     */
    override var adRevenueDayStartTime: Long
        get() = mPref.getLong("ad_revenue_day_start_time", 0L)
        set(value) {
            mPref.putLong("ad_revenue_day_start_time", value)
        }

    /**
     * Map from a string key to a count for the current day. An absent or corrupt value reads as
     * empty, so a parse failure silently resets the day's counts on the next write.
     */
    override var todayCreativeCounts: Map<String, Int>
        get() = mPref.getString(withTgAccount("today_creative_counts"), null)
            ?.let { raw ->
                try {
                    json.decodeFromString<Map<String, Int>>(raw)
                } catch (e: Exception) {
                    e.timberErr()
                    emptyMap()
                }
            }
            ?: emptyMap()
        set(value) {
            mPref.putString(withTgAccount("today_creative_counts"), json.encodeToString(value))
        }

    override var todayImpressionsByFormat: Map<String, Int>
        get() = mPref.getString(withTgAccount("today_impressions_by_format"), null)
            ?.let { raw ->
                try {
                    json.decodeFromString<Map<String, Int>>(raw)
                } catch (e: Exception) {
                    e.timberErr()
                    emptyMap()
                }
            }
            ?: emptyMap()
        set(value) {
            mPref.putString(withTgAccount("today_impressions_by_format"), json.encodeToString(value))
        }

    /**
     * Same encoding as the two maps above but with Long values. An entry "banner" to 1700 is
     * stored as {"banner":1700}.
     */
    override var todayLastImpressionAt: Map<String, Long>
        get() = mPref.getString(withTgAccount("today_last_impression_at"), null)
            ?.let { raw ->
                try {
                    json.decodeFromString<Map<String, Long>>(raw)
                } catch (e: Exception) {
                    e.timberErr()
                    emptyMap()
                }
            }
            ?: emptyMap()
        set(value) {
            mPref.putString(withTgAccount("today_last_impression_at"), json.encodeToString(value))
        }

    /**
     * Day boundary used alongside the today* maps above. Resetting those maps when the day changes
     * is left to the caller, since this class writes each key independently.
     */
    override var todayImpressionsDayStart: Long
        get() = mPref.getLong(withTgAccount("today_impressions_day_start"), 0L)
        set(value) {
            mPref.putLong(withTgAccount("today_impressions_day_start"), value)
        }

    /**
     * Nullable object: an absent key or a decode failure both read as null, so the getter cannot
     * distinguish "never stored" from "unreadable".
     */
    override var premiumDemoRewardData: PremiumDemoRewardData?
        get() = mPref.getString(withEnvironment("premium_demo_reward_data"), null)
            ?.let { raw ->
                try {
                    json.decodeFromString<PremiumDemoRewardData>(raw)
                } catch (e: Exception) {
                    e.timberErr()
                    null
                }
            }
        set(value) {
            // A null value is encoded as a null string rather than the JSON literal null, via the
            // safe call before encodeToString.
            mPref.putString(
                withEnvironment("premium_demo_reward_data"),
                value?.let { json.encodeToString(it) }
            )
        }

    /**
     * Stored as a raw string with no JSON encoding. A null value is passed straight to the
     * putString helper.
     */
    override var premiumDemoTemporaryUserId: String?
        get() = mPref.getString(withEnvironment("premium_demo_temporary_user_id"), null)
        set(value) {
            mPref.putString(withEnvironment("premium_demo_temporary_user_id"), value)
        }

    /**
     * The premium demo flags use withEnvironment rather than withTgAccount keys and default to
     * false until a caller sets them.
     */
    override var isPremiumDemoOfferConsumed: Boolean
        get() = mPref.getBoolean(withEnvironment("premium_demo_offer_consumed"), false)
        set(value) {
            mPref.putBoolean(withEnvironment("premium_demo_offer_consumed"), value)
        }

    override var isPremiumDemoWebhookFallbackUsed: Boolean
        get() = mPref.getBoolean(withEnvironment("premium_demo_webhook_fallback_used"), false)
        set(value) {
            mPref.putBoolean(withEnvironment("premium_demo_webhook_fallback_used"), value)
        }
}
