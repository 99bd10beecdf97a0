/*
 * Keeps four Telegram Premium display toggles for one account in preferences and converts them to
 * and from a TelegramPremiumState for sync. readPreferences builds the settings object from the
 * stored booleans. diffSettings writes each changed field back and copies it into a lazily
 * obtained sync state. updateUI posts the notifications for the main action bar menu, the current
 * user's premium status and emoji status. Sync export fills all four state fields,
 * mergeWithSyncState stores the result in the shared SyncState, and applyFromSync applies only the
 * non-null fields of an incoming state.
 */
package com.dalsaLix.fork.manager

import androidx.core.content.edit
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.model.settings.telegram_premium.TelegramPremiumSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.fork.utils.Differ
import com.dalsaLix.fork.utils.orAssign
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.telegram_premium.TelegramPremiumState
import com.dalsaLix.utils.extentions.common.withForkPrefix
import org.telegram.messenger.MessagesController
import org.telegram.messenger.NotificationCenter

/**
 * Class that manage settings for Telegram Premium.
 *
 * @param accountId id of account that uses it.
 */
class TelegramPremiumManager(accountId: Int) : BaseAccountSettingsManager<TelegramPremiumSettings, TelegramPremiumState>(accountId), SettingsSynchronizer<TelegramPremiumSettings, TelegramPremiumState> {

    /**
     * This list must stay in step with the keys read in readPreferences and written in
     * diffSettings.
     */
    override fun getPreferenceKeys(): List<String> =
        listOf(
            PreferenceKeys.isBadgeVisible,
            PreferenceKeys.isUserStatusVisible,
            PreferenceKeys.shouldShowAnimatedAvatars,
            PreferenceKeys.shouldShowPremiumStickers
        )

    override val managerName: String = "telegramPremium"

    override fun onReload() {}

    override fun readPreferences(): TelegramPremiumSettings = preferences.run {
        // All four toggles default to true when a key has not been stored.
        TelegramPremiumSettings(
            isBadgeVisible = getBoolean(PreferenceKeys.isBadgeVisible, true),
            isUserStatusVisible = getBoolean(PreferenceKeys.isUserStatusVisible, true),
            shouldShowAnimatedAvatars = getBoolean(PreferenceKeys.shouldShowAnimatedAvatars, true),
            shouldShowPremiumStickers = getBoolean(PreferenceKeys.shouldShowPremiumStickers, true),
        )
    }

    /**
     * @see org.telegram.messenger.NotificationCenter.needUpdateMainActionBarMenu
     * @see org.telegram.messenger.NotificationCenter.currentUserPremiumStatusChanged
     * @see org.telegram.messenger.NotificationCenter.updateInterfaces
     */
    override fun updateUI() {
        // The first two notifications are posted with no arguments. updateInterfaces carries
        // UPDATE_MASK_EMOJI_STATUS as its mask argument.
        notificationCenter.run {
            postNotifications(
                NotificationCenter.needUpdateMainActionBarMenu,
                NotificationCenter.currentUserPremiumStatusChanged
            )
            postNotificationName(NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_EMOJI_STATUS)
        }
    }

    /**
     * For each field, byEquality compares the old and new values, and its block saves the new
     * value under the matching key and copies it into the sync state. Every result is folded into
     * shouldUpdateUI with orAssign.
     */
    override fun diffSettings(
        oldSettings: TelegramPremiumSettings,
        newSettings: TelegramPremiumSettings,
        stateLazy: Lazy<TelegramPremiumState?>?,
        shouldUpdateUI: BooleanWrapper
    ) = Differ {
        shouldUpdateUI orAssign byEquality(oldSettings.isBadgeVisible, newSettings.isBadgeVisible) { value ->
            preferences.edit { putBoolean(PreferenceKeys.isBadgeVisible, value) }
            // The lazy sync state is only evaluated inside a block that runs. A null lazy or null
            // value skips the copy, but the preference is still written.
            stateLazy?.value?.isBadgeVisible = value
        }

        shouldUpdateUI orAssign byEquality(oldSettings.isUserStatusVisible, newSettings.isUserStatusVisible) { value ->
            preferences.edit { putBoolean(PreferenceKeys.isUserStatusVisible, value) }
            stateLazy?.value?.isUserStatusVisible = value
        }

        shouldUpdateUI orAssign byEquality(
            oldSettings.shouldShowAnimatedAvatars,
            newSettings.shouldShowAnimatedAvatars
        ) { value ->
            preferences.edit { putBoolean(PreferenceKeys.shouldShowAnimatedAvatars, value) }
            stateLazy?.value?.shouldShowAnimatedAvatars = value
        }

        shouldUpdateUI orAssign byEquality(
            oldSettings.shouldShowPremiumStickers,
            newSettings.shouldShowPremiumStickers
        ) { value ->
            preferences.edit { putBoolean(PreferenceKeys.shouldShowPremiumStickers, value) }
            stateLazy?.value?.shouldShowPremiumStickers = value
        }
    }

    override fun newFeatureSyncStateInstance(): TelegramPremiumState = TelegramPremiumState()

    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: TelegramPremiumState) {
        syncState.telegramPremiumState = featureSyncState
    }

    /**
     * Every field of the exported state is taken from the current settings, so none of the four is
     * left unset.
     */
    override fun mapSettingsToFeatureSyncState(settings: TelegramPremiumSettings): TelegramPremiumState =
        TelegramPremiumState(
            isBadgeVisible = settings.isBadgeVisible,
            isUserStatusVisible = settings.isUserStatusVisible,
            shouldShowAnimatedAvatars = settings.shouldShowAnimatedAvatars,
            shouldShowPremiumStickers = settings.shouldShowPremiumStickers
        )

    override fun applyFromSync(
        oldSettings: TelegramPremiumSettings,
        featureSyncState: TelegramPremiumState
    ): TelegramPremiumSettings {
        // Each step applies one non-null sync field through its setter or keeps the current
        // settings. With isBadgeVisible = false and the rest null, only the badge is hidden in the
        // result.
        return oldSettings
            .run { featureSyncState.isBadgeVisible?.let { setBadgeVisible(it) } ?: this }
            .run { featureSyncState.isUserStatusVisible?.let { setUserStatusVisible(it) } ?: this }
            .run { featureSyncState.shouldShowAnimatedAvatars?.let { setShowAnimatedAvatars(it) } ?: this }
            .run { featureSyncState.shouldShowPremiumStickers?.let { setShowPremiumStickers(it) } ?: this }
    }

    object PreferenceKeys {

        /**
         * Stored key names differ from the property names; for instance, isBadgeVisible is saved
         * under the premiumShowStar literal. Renaming a property leaves storage untouched, but
         * changing a literal stops reading values already saved.
         */
        val isBadgeVisible by lazy { "premiumShowStar".withForkPrefix() }

        val isUserStatusVisible by lazy { "premiumShowStatus".withForkPrefix() }

        val shouldShowAnimatedAvatars by lazy { "premiumAnimateAvatars".withForkPrefix() }

        val shouldShowPremiumStickers by lazy { "premiumAnimateStickers".withForkPrefix() }
    }
}
