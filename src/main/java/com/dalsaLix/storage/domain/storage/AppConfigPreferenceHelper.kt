/*
 * Declares stored app configuration: service URLs and API keys, bot ids and usernames, feature
 * flags, AI summary message bounds and stable-connection tuning values. Most values are mutable
 * properties that callers read and assign directly. The values reached only through set methods
 * (the Sentry switches and the auth, premium and wallet bot ids) have no getter here, so they are
 * write-only through this interface.
 */
package com.dalsaLix.storage.domain.storage

interface AppConfigPreferenceHelper : BasePreferenceHelper {
    var bannerDelay: Int

    var privacyPolicyUrl: String

    var apiBaseDomain: String

    var nodeRecordDnsName: String

    var tosUrl: String

    var googleTranslateApiKey: String

    var googleTranslateHtmlApiKey: String

    var isForceForkChatTranslationEnabled: Boolean

    var newsBotId: Long

    var newsBotUsername: String

    var voiceToTextLimitMinutes: Long

    var autoSubscribeList: String

    var whitelistedBotIds: List<Long>

    var aiChatBotId: Long

    var aiChatBotUsername: String

    var isTelegramLinksEnabled: Boolean

    var isTgBannerRedirectEnabled: Boolean

    // ========================================================================

    var nodeSigningKeys: List<String>

    var forkAdsHiddenBotIds: List<Long>

    var telegramAdsHiddenBotIds: List<Long>

    /**
     * Minimum and maximum message counts are stored separately for chat, channel and user dialog,
     * and nothing here enforces that the minimum stays at or below the maximum.
     */
    var aiSummaryMessagesMaxCountChat: Int

    var aiSummaryMessagesMinCountChat: Int

    var aiSummaryMessagesMaxCountChannel: Int

    var aiSummaryMessagesMinCountChannel: Int

    var aiSummaryMessagesMaxCountUserDialog: Int

    var aiSummaryMessagesMinCountUserDialog: Int

    // ========================================================================

    var walletBotUsername: String

    var walletAppLink: String

    var authBotUsername: String

    var premiumBotUsername: String

    var isIntroAdEnabled: Boolean

    var isInviteFriendEnabled: Boolean

    var isImeShopEnabled: Boolean

    var isKlipyGifsEnabled: Boolean

    // ========================================================================

    var directAppUpdateUrl: String

    /**
     * The day schedules for rating prompts are stored as a single String rather than as a list of
     * numbers.
     */
    var ratingPromptDays: String

    var ratingFollowupDays: String

    // ========================================================================

    var limeGameBotUsername: String

    var limeGameBotDrawerUrl: String

    // ========================================================================

    var videoPreviewsChannelUsername: String

    // ========================================================================

    var isStoreRatingPromptDisabled: Boolean

    // ========================================================================

    var stableConnectionEnabled: Boolean

    var isStableConnectionSaveTrafficDefault: Boolean

    // ========================================================================

    var stableConnectionHintConnectingSeconds: Int

    /**
     * These timeouts are in milliseconds, while the hint delay above is in seconds and the verdict
     * lifetime below is in hours.
     */
    var stableConnectionDirectTimeoutMs: Int

    var stableConnectionDirectTimeoutLoginMs: Int

    var stableConnectionCountries: List<String>

    var stableConnectionInviteStepsDays: String

    var stableConnectionVerdictTtlHours: Int

    // ========================================================================

    var sensitiveActionsAllowedUserIds: List<Long>

    var reviewLoginPhoneNumber: String

    // ========================================================================

    fun setSentryEnabled(enabled: Boolean)

    /**
     * Takes the rate as a Float, and this declaration enforces no range.
     */
    fun setSentryTracesSampleRate(rate: Float)

    fun setAuthBotId(value: Long)

    fun setPremiumBotId(value: Long)

    fun setWalletBotId(value: Long)
}
