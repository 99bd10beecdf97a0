package com.dalsaLix.storage.domain.storage

import com.dalsaLix.storage.data.locale.prefs.model.RequestAppUpdateMetadata
import com.dalsaLix.storage.domain.model.advertisement.HardwareAttestationStatus
import com.dalsaLix.storage.domain.model.app_update.AppUpdateHiddenDelayType
import com.dalsaLix.storage.domain.model.auth.SessionTokens
import com.dalsaLix.storage.domain.model.common.Environment
import com.dalsaLix.storage.domain.model.links.FirstLaunchAttribution

/**
 * App-level and account-level settings, kept in shared preferences.
 */
interface PreferenceHelper : BasePreferenceHelper {
    val autoSubscribeTrackedChannelUsernames: List<String>

    var autoSubscribeDisabledChannelUsernames: List<String>

    var callInviteShownUsers: Set<Long>

    var lastAppUpdateHiddenDelayType: AppUpdateHiddenDelayType

    var lastAppUpdateHiddenTime: Long

    fun resetLastAppUpdateHiddenPreferences()

    var lastSelectedTranslationLanguage: String

    var lastSyncHash: String

    var isAllowLoginToSameAccount: Boolean

    var submittedAliveFingerprint: String

    var templatesSortingType: String

    var isDialogThemesHintShown: Boolean

    var isDialogsSortingEnabledByDefault: Boolean

    var isAutoOpeningForwardingOptionsHintShown: Boolean

    var isForwardingEditorHintShown: Boolean

    var isForwardingOptionsHintShown: Boolean

    var isTemplatesTypeHintShown: Boolean

    val currentAppVersionCode: Int

    fun isDeleteOwnMessagesPromptSkipped(): Boolean

    fun setDeleteOwnMessagesPromptSkipped(skipped: Boolean)

    fun isReadAllDialogsConfirmSkipped(): Boolean

    fun setReadAllDialogsConfirmSkipped(skipped: Boolean)

    fun isNightModeSwitchByVolumeEnabled(): Boolean

    fun setNightModeSwitchByVolumeEnabled(enabled: Boolean)

    fun isMusicIntroShown(): Boolean

    fun setMusicIntroShown(shown: Boolean)

    fun isProfileInfoHidden(): Boolean

    fun setProfileInfoHidden(hidden: Boolean)

    fun isPinnedMusicPlayerMinimized(): Boolean

    fun setPinnedMusicPlayerMinimized(minimized: Boolean)

    fun isPinnedMusicPlayerThemeInverted(): Boolean

    fun setPinnedMusicPlayerThemeInverted(inverted: Boolean)

    fun isAlbumsIntroShown(): Boolean

    fun setAlbumsIntroShown(shown: Boolean)

    fun isNewTelegramAuthorizationRulesRead(): Boolean

    fun setNewTelegramAuthorizationRulesRead(isRead: Boolean)

    fun isSortAlbumsByName(): Boolean

    var isMusicPlayerPinned: Boolean

    fun isVibrationEnabled(): Boolean

    fun setSortAlbumsByName(isSorted: Boolean)

    fun setVibrationEnabled(enabled: Boolean)

    fun setCurrentAppVersionCode(versionCode: Int)

    val previousAppVersionCode: Int

    fun setPreviousAppVersionCode(versionCode: Int)

    var firstAppLoginTime: Long

    var environment: Environment

    fun getAuthSession(): SessionTokens?

    fun setAuthSession(model: SessionTokens?)

    fun getAuthSession(userId: Long): SessionTokens?

    fun setAuthSession(userId: Long, model: SessionTokens?)

    var cachedWebViewUserAgent: String?

    var cachedWebViewUserAgentVersionKey: String?

    val pushToken: String

    fun setPushToken(token: String)

    var pushAllowanceTokens: Map<Long, String>

    val pushTokenLastSyncTime: Long

    fun setPushTokenLastSyncTime(time: Long)

    fun getAppRatingStateJson(): String?

    fun setAppRatingStateJson(value: String?)

    var requestAppUpdateMetadata: RequestAppUpdateMetadata

    var isNewsBotActivated: Boolean

    fun setAutoSubscribeTrackedChannelUsernames(values: List<String>)

    fun setAccountsOrder(value: List<Pair<Int, Long>>)

    fun setAiCreditProductIds(value: List<String>)

    fun setConfirmedImeUsers(value: Map<Long, Long>)

    fun setPremiumProductIds(value: List<String>)

    fun setVideoPreviewDocuments(value: List<String>)

    val profileMarksLastUpdateTime: Long

    val accountsOrder: List<Pair<Int, Long>>

    val aiCreditProductIds: List<String>

    val confirmedImeUsers: Map<Long, Long>

    val premiumProductIds: List<String>

    val videoPreviewDocuments: List<String>

    fun setProfileMarksLastUpdateTime(value: Long)

    var shouldAskBeforeSpoilerReveal: Boolean

    fun isPremiumOfferShown(): Boolean

    fun setPremiumOfferShown(shown: Boolean)

    var lastFetchedPremiumOfferId: String

    var lastPremiumOfferShownTime: Long

    var forcePremiumThemeName: String

    var lastShownThemedPremiumOfferId: String

    var cachedSelfBirthdayDay: Int

    var cachedSelfGiftsCount: Int

    var cachedSelfBirthdayMonth: Int

    var videoPreviewsLastUpdateTime: Long

    fun getAppVersionNameToUpdate(): String

    fun setAppVersionNameToUpdate(appVersionName: String)

    fun isForceAppUpdateRequired(): Boolean

    fun setForceAppUpdateRequired(isRequired: Boolean)

    var linkVerificationTriesCount: Int

    var linkVerificationLastShowTime: Long

    var lastDialogsBannerActionTime: Long

    var appShareBannerStartTime: Long

    val appShareBannerHandledTime: Long

    fun getPromoBannersStateJson(): String?

    fun setPromoBannersStateJson(value: String?)

    var isNewTranslationApiEnabled: Boolean

    var bookmarksChatId: Long

    var isBookmarksIntroShown: Boolean

    var lastSnowDisabledTime: Long

    var activeChatEffectName: String?

    var chatEffectIntensityPercent: Int

    var isTelegramStoriesFabEnabled: Boolean

    val klipyUUID: String

    var hardwareAttestationStatus: HardwareAttestationStatus

    fun setHardwareAttestationCheckTime(time: Long)

    var hardwareAttestationFailureCount: Int

    var hardwareAttestationKeyAlias: String

    var isForceWebhookOnlyDebug: Boolean

    var isForcePlayIntegrityDebug: Boolean

    var isPlayIntegrityReady: Boolean

    var playIntegrityIssueReportTime: Long

    var playIntegrityClaimWarmUpTime: Long

    val hardwareAttestationCheckTime: Long

    var hardwareAttestationNextCheckTime: Long

    var isRoundVideoMirrored: Boolean

    fun getReferralLink(userId: Long): String

    fun setReferralLink(userId: Long, link: String)

    fun getReferralCode(userId: Long): String

    fun setReferralCode(userId: Long, code: String)

    var firstLaunchAttribution: FirstLaunchAttribution

    var pendingLinkCode: String

    var pendingInvitationCode: String

    var pendingInvitationUserId: Long
}
