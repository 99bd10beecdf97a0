package com.dalsaLix.storage.data.locale.prefs.impl

import android.content.Context
import androidx.core.content.edit
import com.dalsaLix.storage.data.locale.prefs.model.RequestAppUpdateMetadata
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.data.utils.extentions.generateUuid
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.extentions.putBoolean
import com.dalsaLix.storage.data.utils.extentions.putInt
import com.dalsaLix.storage.data.utils.extentions.putLong
import com.dalsaLix.storage.data.utils.extentions.putString
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.advertisement.HardwareAttestationStatus
import com.dalsaLix.storage.domain.model.app_update.AppUpdateHiddenDelayType
import com.dalsaLix.storage.domain.model.auth.SessionTokens
import com.dalsaLix.storage.domain.model.common.Environment
import com.dalsaLix.storage.domain.model.links.FirstLaunchAttribution
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.PairSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import timber.log.Timber

/**
 * Preference store for app-level and account-level settings. Keys come in three scopes: plain keys
 * are shared by all accounts, keys built with withTgAccount or scopedKey are scoped by those
 * helpers, and keys built with withPrefix(environment.name, …) keep a separate value for each
 * Environment.
 */
internal class AppPreference(
    context: Context,
    private val telegramGateway: TelegramGateway,
    private val json: Json,
    prefName: String? = null,
) : BasePreference("ime_app_prefs", telegramGateway, context, prefName), PreferenceHelper {
    /**
     * A stored value that cannot be decoded is logged and read as an empty list. It stays in
     * storage until the next write replaces it.
     */
    override val autoSubscribeTrackedChannelUsernames: List<String>
        get() = try {
            json.decodeFromString(
                ListSerializer(String.serializer()),
                mPref.getString(withTgAccount("auto_subscribe_tracked_channel_usernames"), "[]").orEmpty()
            )
        } catch (ex: Exception) {
            ex.timberErr()
            listOf()
        }

    override var autoSubscribeDisabledChannelUsernames: List<String>
        get() = try {
            json.decodeFromString(
                ListSerializer(String.serializer()),
                mPref.getString(withTgAccount("auto_subscribe_disabled_channel_usernames"), "[]").orEmpty()
            )
        } catch (ex: Exception) {
            ex.timberErr()
            listOf()
        }
        set(value) {
            mPref.edit()
                .putString(
                    withTgAccount("auto_subscribe_disabled_channel_usernames"),
                    json.encodeToString(ListSerializer(String.serializer()), value)
                )
                .apply()
        }

    /**
     * Unlike the auto-subscribe lists, this set uses a plain key, so it is shared by every
     * account.
     */
    override var callInviteShownUsers: Set<Long>
        get() = try {
            json.decodeFromString(
                SetSerializer(Long.serializer()),
                mPref.getString("call_invite_shown_users", "[]").orEmpty()
            )
        } catch (ex: Exception) {
            ex.timberErr()
            emptySet()
        }
        set(value) {
            mPref.putString("call_invite_shown_users", json.encodeToString(SetSerializer(Long.serializer()), value))
        }

    // Values not stored here yet are read from the legacy Telegram app preferences
    override var lastAppUpdateHiddenDelayType: AppUpdateHiddenDelayType
        get() {
            // Read fallback: this store's own key wins. Otherwise the legacy "iMe_" key is read
            // from the Telegram preferences, or from this same store when they are unavailable.
            // Writes only ever go to the new key, so the legacy value is never read again once the
            // setter has run.
            val tgPrefs = telegramGateway.getTelegramAppPreferences()

            // If no key is stored, the default comes from the first enum entry's getDefault().
            val typeName = mPref.getString("last_app_update_hidden_delay_type", null)
                ?: (tgPrefs ?: mPref).getString("iMe_lastAppUpdateHiddenDelayType", null)
                ?: return AppUpdateHiddenDelayType.values().first().default

            // A stored name is matched case-insensitively. A name matching no entry falls back to
            // the same default as a missing key.
            return AppUpdateHiddenDelayType.values()
                .firstOrNull { it.name.equalsIgnoreCase(typeName) }
                    ?: AppUpdateHiddenDelayType.values().first().default
        }
        set(value) {
            mPref.edit { putString("last_app_update_hidden_delay_type", value.name) }
        }

    override var lastAppUpdateHiddenTime: Long
        get() {
            val tgPrefs = telegramGateway.getTelegramAppPreferences()

            // contains() is needed because 0L is both the default and a valid stored value. A
            // stored 0 must still win over the legacy value.
            return if (mPref.contains("last_app_update_hidden_time")) {
                mPref.getLong("last_app_update_hidden_time", 0L)
            } else {
                (tgPrefs ?: mPref).getLong("iMe_lastAppUpdateHiddenTime", 0L)
            }
        }
        set(value) {
            mPref.edit { putLong("last_app_update_hidden_time", value) }
        }

    /**
     * Written synchronously with commit. Removing the new keys does not restore defaults: both
     * getters then fall back to the legacy "iMe_" keys again, if those still hold values.
     */
    override fun resetLastAppUpdateHiddenPreferences() {
        mPref.edit(commit = true) {
            remove("last_app_update_hidden_time")
            remove("last_app_update_hidden_delay_type")
        }
    }

    override var lastSelectedTranslationLanguage: String
        get() {
            val tgPrefs = telegramGateway.getTelegramAppPreferences()
            return when {
                mPref.contains("last_selected_translation_language") ->
                    mPref.getString("last_selected_translation_language", "") as String
                else -> (tgPrefs ?: mPref).getString("iMe_lastSelectedLanguages", "") as String
            }
        }
        set(value) {
            mPref.edit { putString("last_selected_translation_language", value) }
        }

    override var lastSyncHash: String
        get() = mPref.getString(withTgAccount("last_sync_hash"), "") as String
        set(value) {
            val key = withTgAccount("last_sync_hash")
            // commit = true makes this write synchronous, unlike most setters here, so the hash is
            // on disk when the setter returns.
            mPref.edit(commit = true) { putString(key, value) }
        }

    override var isAllowLoginToSameAccount: Boolean
        get() = mPref.getBoolean("allow_login_to_same_account", false)
        set(value) {
            mPref.edit { putBoolean("allow_login_to_same_account", value) }
        }

    override var submittedAliveFingerprint: String
        get() = mPref.getString(scopedKey("submitted_alive_fingerprint"), "") as String
        set(value) {
            val key = scopedKey("submitted_alive_fingerprint")
            mPref.edit { putString(key, value) }
        }

    override var templatesSortingType: String
        get() {
            val tgPrefs = telegramGateway.getTelegramAppPreferences()
            return when {
                mPref.contains("templates_sorting_type") -> mPref.getString("templates_sorting_type", "") as String
                else -> (tgPrefs ?: mPref).getString("iMe_templatesSortingType", "") as String
            }
        }
        set(value) {
            mPref.edit { putString("templates_sorting_type", value) }
        }


    override var isDialogThemesHintShown: Boolean
        get() {
            return mPref.getBoolean("dialog_themes_hint_shown", false)
        }
        set(value) {
            mPref.edit { putBoolean("dialog_themes_hint_shown", value) }
        }

    override var isDialogsSortingEnabledByDefault: Boolean
        get() {
            val tgPrefs = telegramGateway.getTelegramAppPreferences()
            // This and the similar getters below follow the same order. If the new key is present
            // its value wins, even when it is false. Otherwise the legacy key or its default is
            // used.
            return when {
                mPref.contains("dialogs_sorting_by_default") ->
                    mPref.getBoolean("dialogs_sorting_by_default", false)
                else -> (tgPrefs ?: mPref).getBoolean("iMe_sortingEnabledByDefault", false)
            }
        }
        set(value) {
            mPref.edit { putBoolean("dialogs_sorting_by_default", value) }
        }

    override var isAutoOpeningForwardingOptionsHintShown: Boolean
        get() {
            return mPref.getBoolean("auto_opening_forwarding_options", false)
        }
        set(value) {
            mPref.edit { putBoolean("auto_opening_forwarding_options", value) }
        }

    override var isForwardingEditorHintShown: Boolean
        get() {
            val tgPrefs = telegramGateway.getTelegramAppPreferences()
            return when {
                mPref.contains("forwarding_editor_hint_shown") ->
                    mPref.getBoolean("forwarding_editor_hint_shown", false)
                else -> (tgPrefs ?: mPref).getBoolean("iMe_isForwardingPreviewEditorHintShown", false)
            }
        }
        set(value) {
            mPref.edit { putBoolean("forwarding_editor_hint_shown", value) }
        }

    override var isForwardingOptionsHintShown: Boolean
        get() {
            val tgPrefs = telegramGateway.getTelegramAppPreferences()
            return when {
                mPref.contains("forwarding_options_hint_shown") ->
                    mPref.getBoolean("forwarding_options_hint_shown", false)
                else -> (tgPrefs ?: mPref).getBoolean("iMe_multiForwardingOptionsHintShown", false)
            }
        }
        set(value) {
            mPref.edit { putBoolean("forwarding_options_hint_shown", value) }
        }

    override var isTemplatesTypeHintShown: Boolean
        get() {
            return mPref.getBoolean("templates_type_hint_shown", false)
        }
        set(value) {
            mPref.edit { putBoolean("templates_type_hint_shown", value) }
        }

    /**
     * -1 means no version code has been stored yet.
     */
    override val currentAppVersionCode: Int
        get() = mPref.getInt("current_app_version_code", -1)

    override fun isDeleteOwnMessagesPromptSkipped(): Boolean {
        return mPref.getBoolean("delete_own_messages_prompt_skipped", false)
    }

    override fun setDeleteOwnMessagesPromptSkipped(skipped: Boolean) {
        mPref.edit { putBoolean("delete_own_messages_prompt_skipped", skipped) }
    }

    override fun isReadAllDialogsConfirmSkipped(): Boolean {
        val tgPrefs = telegramGateway.getTelegramAppPreferences()
        return when {
            mPref.contains("read_all_dialogs_confirm_skipped") ->
                mPref.getBoolean("read_all_dialogs_confirm_skipped", false)
            else -> (tgPrefs ?: mPref).getBoolean("iMe_showReadAllConfirmDialog", false)
        }
    }

    override fun setReadAllDialogsConfirmSkipped(skipped: Boolean) {
        mPref.edit { putBoolean("read_all_dialogs_confirm_skipped", skipped) }
    }

    override fun isNightModeSwitchByVolumeEnabled(): Boolean {
        return mPref.getBoolean(
            "night_mode_switch_by_volume",
            false
        )
    }

    override fun setNightModeSwitchByVolumeEnabled(enabled: Boolean) {
        mPref.edit { putBoolean("night_mode_switch_by_volume", enabled) }
    }

    override fun isMusicIntroShown(): Boolean {
        val tgPrefs = telegramGateway.getTelegramAppPreferences()
        return when {
            mPref.contains("music_intro_shown") -> mPref.getBoolean("music_intro_shown", false)
            else -> (tgPrefs ?: mPref).getBoolean("iMe_showMusicIntro", false)
        }
    }

    override fun setMusicIntroShown(shown: Boolean) {
        mPref.edit { putBoolean("music_intro_shown", shown) }
    }

    override fun isProfileInfoHidden(): Boolean {
        val tgPrefs = telegramGateway.getTelegramAppPreferences()
        return when {
            mPref.contains("profile_info_hidden") -> mPref.getBoolean("profile_info_hidden", false)
            else -> (tgPrefs ?: mPref).getBoolean("iMe_hideProfilePersonalInfo", false)
        }
    }

    override fun setProfileInfoHidden(hidden: Boolean) {
        mPref.edit { putBoolean("profile_info_hidden", hidden) }
    }

    override fun isPinnedMusicPlayerMinimized(): Boolean {
        val tgPrefs = telegramGateway.getTelegramAppPreferences()
        return when {
            mPref.contains("pinned_music_player_minimized") ->
                mPref.getBoolean("pinned_music_player_minimized", false)
            else -> (tgPrefs ?: mPref).getBoolean("iMe_isPinnedPlayerMinimized", false)
        }
    }

    override fun setPinnedMusicPlayerMinimized(minimized: Boolean) {
        mPref.edit { putBoolean("pinned_music_player_minimized", minimized) }
    }

    override fun isPinnedMusicPlayerThemeInverted(): Boolean {
        val tgPrefs = telegramGateway.getTelegramAppPreferences()
        return when {
            mPref.contains("pinned_music_player_theme_inverted") ->
                mPref.getBoolean("pinned_music_player_theme_inverted", false)
            else -> (tgPrefs ?: mPref).getBoolean("iMe_isPinnedPlayerNightTheme", false)
        }
    }

    override fun setPinnedMusicPlayerThemeInverted(inverted: Boolean) {
        mPref.edit { putBoolean("pinned_music_player_theme_inverted", inverted) }
    }

    override fun isAlbumsIntroShown(): Boolean {
        val tgPrefs = telegramGateway.getTelegramAppPreferences()
        return when {
            mPref.contains("albums_intro_shown") -> mPref.getBoolean("albums_intro_shown", false)
            else -> (tgPrefs ?: mPref).getBoolean("iMe_showAlbumsIntro", false)
        }
    }

    override fun setAlbumsIntroShown(shown: Boolean) {
        mPref.edit { putBoolean("albums_intro_shown", shown) }
    }

    override fun isNewTelegramAuthorizationRulesRead(): Boolean {
        val tgPrefs = telegramGateway.getTelegramAppPreferences()
        return when {
            mPref.contains("telegram_authorization_rules_read") ->
                mPref.getBoolean("telegram_authorization_rules_read", false)
            else -> (tgPrefs ?: mPref).getBoolean("iMe_isNewTelegramAuthorizationRulesRead", false)
        }
    }

    override fun setNewTelegramAuthorizationRulesRead(isRead: Boolean) {
        mPref.edit { putBoolean("telegram_authorization_rules_read", isRead) }
    }

    override fun isSortAlbumsByName(): Boolean {
        val tgPrefs = telegramGateway.getTelegramAppPreferences()
        return when {
            mPref.contains("sort_albums_by_name") -> mPref.getBoolean("sort_albums_by_name", false)
            else -> (tgPrefs ?: mPref).getBoolean("iMe_sortCloudAlbumsByName", false)
        }
    }

    override var isMusicPlayerPinned: Boolean
        get() {
            val tgPrefs = telegramGateway.getTelegramAppPreferences()
            return when {
                mPref.contains("music_player_pinned") -> mPref.getBoolean("music_player_pinned", false)
                else -> (tgPrefs ?: mPref).getBoolean("iMe_isPlayerPinned", false)
            }
        }
        set(value) {
            mPref.edit { putBoolean("music_player_pinned", value) }
        }

    /**
     * Defaults differ by branch. With neither key stored, vibration reads as enabled (legacy
     * default true). The false default on the new key is never used, because contains() is checked
     * first.
     */
    override fun isVibrationEnabled(): Boolean {
        val tgPrefs = telegramGateway.getTelegramAppPreferences()
        return when {
            mPref.contains("vibration") -> mPref.getBoolean("vibration", false)
            else -> (tgPrefs ?: mPref).getBoolean("iMe_allowVibration", true)
        }
    }

    override fun setSortAlbumsByName(isSorted: Boolean) {
        // Synchronous commit, unlike the neighbouring setters.
        mPref.edit(commit = true) { putBoolean("sort_albums_by_name", isSorted) }
    }

    override fun setVibrationEnabled(enabled: Boolean) {
        mPref.edit { putBoolean("vibration", enabled) }
    }

    override fun setCurrentAppVersionCode(versionCode: Int) {
        mPref.edit { putInt("current_app_version_code", versionCode) }
    }

    /**
     * -1 means no previous version code has been stored yet.
     */
    override val previousAppVersionCode: Int
        get() = mPref.getInt("previous_app_version_code", -1)

    override fun setPreviousAppVersionCode(versionCode: Int) {
        mPref.edit { putInt("previous_app_version_code", versionCode) }
    }

    /**
     * -1L means no first login time has been stored.
     */
    override var firstAppLoginTime: Long
        get() = mPref.getLong("first_login_app_time", -1L)
        set(value) {
            mPref.edit { putLong("first_login_app_time", value) }
        }

    /**
     * A missing value reads as "PRODUCTION". Changing the environment switches every
     * withPrefix(environment.name, …) key at once: push tokens, confirmed users, referral data,
     * attribution and pending codes. Values stored under the old environment are kept but no
     * longer read.
     */
    override var environment: Environment
        get() = Environment.map(mPref.getString("app_environment", "PRODUCTION").orEmpty())
        set(value) {
            mPref.edit { putString("app_environment", value.name) }
        }

    /**
     * An empty string is treated like a missing key. The nullable serializer lets a stored JSON
     * null decode to null. Other decode errors are not caught and reach the caller.
     */
    override fun getAuthSession(): SessionTokens? {
        return mPref.getString(withTgAccount("auth_session"), null)
            ?.takeIf { it.isNotEmpty() }
            ?.let { json.decodeFromString(SessionTokens.serializer().nullable, it) }
    }

    override fun setAuthSession(model: SessionTokens?) {
        mPref.putString(
            withTgAccount("auth_session"),
            model?.let { json.encodeToString(SessionTokens.serializer(), it) }
        )
    }

    /**
     * Same rules as the account-scoped session, but keyed by the given user id instead.
     */
    override fun getAuthSession(userId: Long): SessionTokens? {
        return mPref.getString(withPrefix(userId.toString(), "auth_session"), null)
            ?.takeIf { it.isNotEmpty() }
            ?.let { json.decodeFromString(SessionTokens.serializer().nullable, it) }
    }

    override fun setAuthSession(userId: Long, model: SessionTokens?) {
        mPref.putString(
            withPrefix(userId.toString(), "auth_session"),
            model?.let { json.encodeToString(SessionTokens.serializer(), it) }
        )
    }

    override var cachedWebViewUserAgent: String?
        get() = mPref.getString("cached_webview_user_agent", null)
        set(value) {
            mPref.putString("cached_webview_user_agent", value)
        }

    override var cachedWebViewUserAgentVersionKey: String?
        get() = mPref.getString("cached_webview_user_agent_version_key", null)
        set(value) {
            mPref.putString("cached_webview_user_agent_version_key", value)
        }

    /**
     * Scoped by environment, so each environment keeps its own token. A missing value reads as "".
     */
    override val pushToken: String
        get() = mPref.getString(withPrefix(environment.name, "push_token"), "").orEmpty()

    override fun setPushToken(token: String) {
        mPref.edit { putString(withPrefix(environment.name, "push_token"), token) }
    }

    /**
     * JSON object keys are strings, so a map like {42 to "t"} is stored as {"42":"t"}. Decode
     * errors are not caught here and reach the caller.
     */
    override var pushAllowanceTokens: Map<Long, String>
        get() = mPref.getString(withPrefix(environment.name, "push_allowance_tokens"), "{}")
            .orEmpty()
            .let { json.decodeFromString(MapSerializer(Long.serializer(), String.serializer()), it) }
        set(value) {
            mPref.edit {
                putString(
                    withPrefix(environment.name, "push_allowance_tokens"),
                    json.encodeToString(MapSerializer(Long.serializer(), String.serializer()), value)
                )
            }
        }

    /**
     * -1L means the token has never been synced.
     */
    override val pushTokenLastSyncTime: Long
        get() = mPref.getLong("last_push_token_sync_time", -1L)

    override fun setPushTokenLastSyncTime(time: Long) {
        mPref.edit { putLong("last_push_token_sync_time", time) }
    }

    override fun getAppRatingStateJson(): String? {
        return mPref.getString("app_rating_state", null)
    }

    override fun setAppRatingStateJson(value: String?) {
        mPref.putString("app_rating_state", value)
    }

    /**
     * Decode errors propagate to the caller. A missing value is decoded from "{}".
     */
    override var requestAppUpdateMetadata: RequestAppUpdateMetadata
        get() = mPref.getString("app_update_metadata", "{}")
            .orEmpty()
            .let { json.decodeFromString(RequestAppUpdateMetadata.serializer(), it) }
        set(value) {
            mPref.edit {
                putString("app_update_metadata", json.encodeToString(RequestAppUpdateMetadata.serializer(), value))
            }
        }

    override var isNewsBotActivated: Boolean
        get() = mPref.getBoolean(withTgAccount("news_bot_activated"), false)
        set(value) {
            mPref.edit { putBoolean(withTgAccount("news_bot_activated"), value) }
        }

    override fun setAutoSubscribeTrackedChannelUsernames(values: List<String>) {
        mPref.edit {
            putString(
                withTgAccount("auto_subscribe_tracked_channel_usernames"),
                json.encodeToString(ListSerializer(String.serializer()), values)
            )
        }
    }

    /**
     * PairSerializer writes each pair as an object. For example, listOf(1 to 42L) is stored as
     * [{"first":1,"second":42}].
     */
    override fun setAccountsOrder(value: List<Pair<Int, Long>>) {
        mPref.putString(
            "accounts_order",
            json.encodeToString(ListSerializer(PairSerializer(Int.serializer(), Long.serializer())), value)
        )
    }

    override fun setAiCreditProductIds(value: List<String>) {
        mPref.putString("ai_credit_product_ids", json.encodeToString(ListSerializer(String.serializer()), value))
    }

    override fun setConfirmedImeUsers(value: Map<Long, Long>) {
        mPref.putString(
            withPrefix(environment.name, "confirmed_ime_users"),
            json.encodeToString(MapSerializer(Long.serializer(), Long.serializer()), value)
        )
    }

    override fun setPremiumProductIds(value: List<String>) {
        mPref.putString("premium_product_ids", json.encodeToString(ListSerializer(String.serializer()), value))
    }

    override fun setVideoPreviewDocuments(value: List<String>) {
        mPref.edit {
            putString(
                withTgAccount("video_preview_documents"),
                json.encodeToString(ListSerializer(String.serializer()), value)
            )
        }
    }

    override val profileMarksLastUpdateTime: Long
        get() = mPref.getLong("profile_marks_last_update_time", -1L)

    /**
     * On any decode failure the stored value is reset to "[]". Later reads then succeed instead of
     * failing again.
     */
    override val accountsOrder: List<Pair<Int, Long>>
        get() = try {
            json.decodeFromString(
                ListSerializer(PairSerializer(Int.serializer(), Long.serializer())),
                mPref.getString("accounts_order", "[]").orEmpty(),
            )
        } catch (throwable: Throwable) {
            mPref.putString("accounts_order", "[]")
            emptyList()
        }

    /**
     * No error handling here, unlike accountsOrder. Malformed stored JSON throws from the getter.
     */
    override val aiCreditProductIds: List<String>
        get() = json.decodeFromString(
            ListSerializer(String.serializer()),
            mPref.getString("ai_credit_product_ids", "[]").orEmpty()
        )

    /**
     * An unreadable value is logged and reset to "{}" under the current environment's key only.
     */
    override val confirmedImeUsers: Map<Long, Long>
        get() = try {
            json.decodeFromString(
                MapSerializer(Long.serializer(), Long.serializer()),
                mPref.getString(withPrefix(environment.name, "confirmed_ime_users"), "{}").orEmpty(),
            )
        } catch (throwable: Throwable) {
            Timber.e(throwable, "Confirmed iMe users are unreadable, starting over")
            mPref.putString(withPrefix(environment.name, "confirmed_ime_users"), "{}")
            emptyMap()
        }

    /**
     * Decode errors propagate to the caller, like aiCreditProductIds.
     */
    override val premiumProductIds: List<String>
        get() = json.decodeFromString(
            ListSerializer(String.serializer()),
            mPref.getString("premium_product_ids", "[]").orEmpty()
        )
    override val videoPreviewDocuments: List<String>
        get() = json.decodeFromString(
            ListSerializer(String.serializer()),
            mPref.getString(withTgAccount("video_preview_documents"), "[]").orEmpty()
        )

    override fun setProfileMarksLastUpdateTime(value: Long) {
        mPref.edit { putLong("profile_marks_last_update_time", value) }
    }

    override var shouldAskBeforeSpoilerReveal: Boolean
        get() = mPref.getBoolean(withTgAccount("ask_before_spoiler_reveal"), true)
        set(value) {
            mPref.edit { putBoolean(withTgAccount("ask_before_spoiler_reveal"), value) }
        }

    override fun isPremiumOfferShown(): Boolean {
        return mPref.getBoolean("welcome_offer_shown_v2", false)
    }

    override fun setPremiumOfferShown(shown: Boolean) {
        // The shown time is recorded only when marking as shown. Clearing the flag keeps the last
        // shown time.
        if (shown) lastPremiumOfferShownTime = now()
        mPref.putBoolean("welcome_offer_shown_v2", shown)
    }

    override var lastFetchedPremiumOfferId: String
        get() = mPref.getString("last_fetched_welcome_offer_id", "").orEmpty()
        set(value) {
            mPref.edit { putString("last_fetched_welcome_offer_id", value) }
        }

    override var lastPremiumOfferShownTime: Long
        get() = mPref.getLong("last_welcome_offer_shown_time", -1L)
        set(value) {
            mPref.edit { putLong("last_welcome_offer_shown_time", value) }
        }

    override var forcePremiumThemeName: String
        get() = mPref.getString("force_premium_theme_name", "").orEmpty()
        set(value) {
            mPref.putString("force_premium_theme_name", value)
        }

    override var lastShownThemedPremiumOfferId: String
        get() = mPref.getString("last_shown_themed_premium_offer_id", "").orEmpty()
        set(value) {
            mPref.putString("last_shown_themed_premium_offer_id", value)
        }

    /**
     * 0 means no value cached for this account.
     */
    override var cachedSelfBirthdayDay: Int
        get() = mPref.getInt(withTgAccount("cached_self_birthday_day"), 0)
        set(value) {
            mPref.putInt(withTgAccount("cached_self_birthday_day"), value)
        }

    override var cachedSelfGiftsCount: Int
        get() = mPref.getInt(withTgAccount("cached_self_gifts_count"), 0)
        set(value) {
            mPref.putInt(withTgAccount("cached_self_gifts_count"), value)
        }

    override var cachedSelfBirthdayMonth: Int
        get() = mPref.getInt(withTgAccount("cached_self_birthday_month"), 0)
        set(value) {
            mPref.putInt(withTgAccount("cached_self_birthday_month"), value)
        }

    /**
     * -1L means previews were never updated for this account.
     */
    override var videoPreviewsLastUpdateTime: Long
        get() = mPref.getLong(withTgAccount("video_previews_last_update_time"), -1L)
        set(value) {
            mPref.edit { putLong(withTgAccount("video_previews_last_update_time"), value) }
        }

    override fun getAppVersionNameToUpdate(): String {
        return mPref.getString("app_version_name_to_update", "") ?: ""
    }

    override fun setAppVersionNameToUpdate(appVersionName: String) {
        mPref.edit { putString("app_version_name_to_update", appVersionName) }
    }

    override fun isForceAppUpdateRequired(): Boolean {
        return mPref.getBoolean("force_app_update_required", false)
    }

    override fun setForceAppUpdateRequired(isRequired: Boolean) {
        mPref.edit { putBoolean("force_app_update_required", isRequired) }
    }

    /**
     * The property is named for tries, but the stored key says declines. Both refer to the same
     * stored count.
     */
    override var linkVerificationTriesCount: Int
        get() = mPref.getInt("link_verification_declines_count", 0)
        set(value) {
            mPref.putInt("link_verification_declines_count", value)
        }

    override var linkVerificationLastShowTime: Long
        get() = mPref.getLong("link_verification_last_show_time", -1L)
        set(value) {
            mPref.putLong("link_verification_last_show_time", value)
        }

    /**
     * Scoped per account, so each account tracks its own last banner action.
     */
    override var lastDialogsBannerActionTime: Long
        get() = mPref.getLong(withTgAccount("last_banner_action_time"), -1L)
        set(value) {
            mPref.putLong(withTgAccount("last_banner_action_time"), value)
        }

    /**
     * 0L means the banner period has not started.
     */
    override var appShareBannerStartTime: Long
        get() = mPref.getLong("app_share_banner_start_time", 0L)
        set(value) {
            mPref.putLong("app_share_banner_start_time", value)
        }

    override val appShareBannerHandledTime: Long
        get() = mPref.getLong("app_share_banner_handled_time", 0L)

    override fun getPromoBannersStateJson(): String? {
        return mPref.getString("promo_banners_state", null)
    }

    override fun setPromoBannersStateJson(value: String?) {
        mPref.putString("promo_banners_state", value)
    }

    override var isNewTranslationApiEnabled: Boolean
        get() = mPref.getBoolean("new_translation_api_enabled", false)
        set(value) {
            mPref.putBoolean("new_translation_api_enabled", value)
        }

    override var bookmarksChatId: Long
        get() = mPref.getLong(withTgAccount("bookmarks_chat_id"), -1L)
        set(value) {
            mPref.putLong(withTgAccount("bookmarks_chat_id"), value)
        }

    override var isBookmarksIntroShown: Boolean
        get() = mPref.getBoolean("bookmarks_intro_shown", false)
        set(value) {
            mPref.putBoolean("bookmarks_intro_shown", value)
        }

    override var lastSnowDisabledTime: Long
        get() = mPref.getLong("last_snow_disabled_time", -1L)
        set(value) {
            mPref.putLong("last_snow_disabled_time", value)
        }

    override var activeChatEffectName: String?
        get() = mPref.getString("active_chat_effect_name", null)
        set(value) {
            // Null removes the key, so the getter returns null again instead of a stored
            // placeholder.
            if (value != null) {
                mPref.putString("active_chat_effect_name", value)
            } else {
                mPref.edit().remove("active_chat_effect_name").apply()
            }
        }

    /**
     * With nothing stored, the intensity reads as 100.
     */
    override var chatEffectIntensityPercent: Int
        get() = mPref.getInt("chat_effect_intensity_percent", 100)
        set(value) {
            mPref.putInt("chat_effect_intensity_percent", value)
        }

    /**
     * Enabled by default for each account until set otherwise.
     */
    override var isTelegramStoriesFabEnabled: Boolean
        get() = mPref.getBoolean(withTgAccount("telegram_stories_fab_enabled"), true)
        set(value) {
            val key = withTgAccount("telegram_stories_fab_enabled")
            mPref.edit { putBoolean(key, value) }
        }

    /**
     * The getter has a side effect. On the first read for an account it generates a UUID and
     * persists it. apply() updates the in-memory preferences at once, so later reads return the
     * same value before the disk write finishes.
     */
    override val klipyUUID: String
        get() {
            val savedValue = mPref.getString(withTgAccount("kikliko_uuid"), null)
            if (savedValue == null) {
                val uuid = generateUuid()
                mPref.edit().putString(withTgAccount("kikliko_uuid"), uuid).apply()
                return uuid
            }

            return savedValue
        }

    override var hardwareAttestationStatus: HardwareAttestationStatus
        get() {
            // The stored name must match an entry exactly, with case. An unknown name reads as
            // NOT_INITIALIZED, the same as a missing one.
            val storedValue = mPref.getString("hardware_attestation_status", HardwareAttestationStatus.NOT_INITIALIZED.name)
            return storedValue?.let { status -> HardwareAttestationStatus.entries.find { it.name == status } }
                ?: HardwareAttestationStatus.NOT_INITIALIZED
        }
        set(value) {
            mPref.putString("hardware_attestation_status", value.name)
        }

    override fun setHardwareAttestationCheckTime(time: Long) {
        mPref.putLong("hardware_attestation_check_time", time)
    }

    /**
     * 0 means no failures have been recorded.
     */
    override var hardwareAttestationFailureCount: Int
        get() = mPref.getInt("hardware_attestation_failure_count", 0)
        set(value) {
            mPref.putInt("hardware_attestation_failure_count", value)
        }

    override var hardwareAttestationKeyAlias: String
        get() = mPref.getString("hardware_attestation_key_alias", "").orEmpty()
        set(value) {
            mPref.putString("hardware_attestation_key_alias", value)
        }

    override var isForceWebhookOnlyDebug: Boolean
        get() = mPref.getBoolean("force_webhook_only_debug", false)
        set(value) {
            mPref.putBoolean("force_webhook_only_debug", value)
        }

    override var isForcePlayIntegrityDebug: Boolean
        get() = mPref.getBoolean("force_play_integrity_debug", false)
        set(value) {
            mPref.putBoolean("force_play_integrity_debug", value)
        }

    override var isPlayIntegrityReady: Boolean
        get() = mPref.getBoolean("play_integrity_ready", false)
        set(value) {
            mPref.putBoolean("play_integrity_ready", value)
        }

    override var playIntegrityIssueReportTime: Long
        get() = mPref.getLong("play_integrity_issue_report_time", 0L)
        set(value) {
            mPref.putLong("play_integrity_issue_report_time", value)
        }

    override var playIntegrityClaimWarmUpTime: Long
        get() = mPref.getLong("play_integrity_claim_warm_up_time", 0L)
        set(value) {
            mPref.putLong("play_integrity_claim_warm_up_time", value)
        }

    /** When the hardware attestation was last checked; 0L before the first check. */
    override val hardwareAttestationCheckTime: Long
        get() = mPref.getLong("hardware_attestation_check_time", 0L)

    /**
     * 0L means no next check time has been scheduled.
     */
    override var hardwareAttestationNextCheckTime: Long
        get() = mPref.getLong("hardware_attestation_next_check_time", 0L)
        set(value) {
            mPref.putLong("hardware_attestation_next_check_time", value)
        }

    override var isRoundVideoMirrored: Boolean
        get() = mPref.getBoolean("round_video_mirrored", false)
        set(value) {
            mPref.putBoolean("round_video_mirrored", value)
        }

    /**
     * Returns "" when no link is stored for this user in the current environment.
     */
    override fun getReferralLink(userId: Long): String {
        return mPref.getString(referralLinkKey(userId), "").orEmpty()
    }

    override fun setReferralLink(userId: Long, link: String) {
        mPref.putString(referralLinkKey(userId), link)
    }

    override fun getReferralCode(userId: Long): String {
        return mPref.getString(referralCodeKey(userId), "").orEmpty()
    }

    override fun setReferralCode(userId: Long, code: String) {
        mPref.putString(referralCodeKey(userId), code)
    }

    /**
     * Scoped by both environment and user id. The same user has separate values in each
     * environment.
     */
    private fun referralLinkKey(userId: Long): String =
        withPrefix(environment.name, withPrefix(userId.toString(), "referral_link"))

    private fun referralCodeKey(userId: Long): String =
        withPrefix(environment.name, withPrefix(userId.toString(), "referral_code"))

    /**
     * Scoped by environment. A missing or unrecognised stored name reads as NOT_STARTED.
     */
    override var firstLaunchAttribution: FirstLaunchAttribution
        get() {
            val storedValue = mPref.getString(withPrefix(environment.name, "first_launch_attribution"), null)
            return storedValue?.let { status -> FirstLaunchAttribution.entries.find { it.name == status } }
                    ?: FirstLaunchAttribution.NOT_STARTED
        }
        set(value) {
            mPref.putString(withPrefix(environment.name, "first_launch_attribution"), value.name)
        }

    /**
     * Pending codes are scoped by environment. A missing value reads as "".
     */
    override var pendingLinkCode: String
        get() = mPref.getString(withPrefix(environment.name, "pending_link_code"), "") ?: ""
        set(value) { mPref.putString(withPrefix(environment.name, "pending_link_code"), value) }

    override var pendingInvitationCode: String
        get() = mPref.getString(withPrefix(environment.name, "pending_invitation_code"), "") ?: ""
        set(value) { mPref.putString(withPrefix(environment.name, "pending_invitation_code"), value) }

    /**
     * 0L means no pending inviting user is stored.
     */
    override var pendingInvitationUserId: Long
        get() = mPref.getLong(withPrefix(environment.name, "pending_invitation_user_id"), 0L)
        set(value) { mPref.putLong(withPrefix(environment.name, "pending_invitation_user_id"), value) }
}
