/*
 * Maps one OtherSettings object to one preference key per field, and to an OtherState for sync.
 * readPreferences builds the settings from those keys with a default for each field. diffSettings
 * compares old and new field by field: it queues one preference write per changed field, copies
 * the value into the lazily obtained state at once, and applies all queued writes in a single edit
 * at the end. mapSettingsToFeatureSyncState and applyFromSync convert the whole object to and from
 * OtherState. isSyncEnabled is stored and diffed like the rest but has no OtherState field, so
 * sync neither sends it nor changes it.
 */
package com.dalsaLix.fork.manager

import android.content.SharedPreferences
import androidx.core.content.edit
import com.dalsaLix.fork.enums.AiDialogType
import com.dalsaLix.fork.enums.RoundVideoCameraType
import com.dalsaLix.fork.enums.SentMessageFontType
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.model.settings.OtherSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.domain.model.sync.OtherState
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.utils.extentions.common.withForkPrefix
import org.telegram.messenger.NotificationCenter

/**
 * Keeps the account's other switches (OtherSettings) in the account preferences, one key each, and
 * syncs all but isSyncEnabled as OtherState.
 */
class OtherManager(accountSlot: Int) : BaseAccountSettingsManager<OtherSettings, OtherState>(accountSlot),
    SettingsSynchronizer<OtherSettings, OtherState> {

    /**
     * Returned through the managerName override the base class declares.
     */
    override val managerName: String = "other"

    /**
     * Returns all 49 keys, including isSyncEnabled, which is local only.
     */
    override fun getPreferenceKeys(): List<String> = PreferenceKeys.all

    /**
     * Nothing beyond the preferences is cached, so a reload has nothing extra to do.
     */
    override fun onReload() = Unit

    /**
     * The switches change how chats and lists are drawn, so the lists are reloaded.
     */
    override fun updateUI() {
        // First posts dialogsNeedReload with no arguments.
        notificationCenter.postNotificationName(NotificationCenter.dialogsNeedReload)
        // Then posts updateInterfaces with the argument 0, the same as MultiPanelManager.
        notificationCenter.postNotificationName(NotificationCenter.updateInterfaces, 0)
    }

    /**
     * Runs with the preferences as receiver, so each getBoolean and getString reads this account's
     * store. Each field's default applies only while its key has never been written.
     */
    override fun readPreferences(): OtherSettings = preferences.run {
        OtherSettings(
            isSyncEnabled = getBoolean(PreferenceKeys.isSyncEnabled, true),
            isAccountMuted = getBoolean(PreferenceKeys.isAccountMuted, false),
            isRevokeEnabledByDefault = getBoolean(PreferenceKeys.isRevokeEnabledByDefault, false),
            isSilentSendingEnabled = getBoolean(PreferenceKeys.isSilentSendingEnabled, false),
            isRememberLastDialogEnabled = getBoolean(PreferenceKeys.isRememberLastDialogEnabled, false),
            isForwardsCounterInChannelsEnabled = getBoolean(PreferenceKeys.isForwardsCounterInChannelsEnabled, true),
            isChannelBottomPanelVisible = getBoolean(PreferenceKeys.isChannelBottomPanelVisible, true),
            isChannelWidePostsEnabled = getBoolean(PreferenceKeys.isChannelWidePostsEnabled, false),
            isChannelPostViewsEnabled = getBoolean(PreferenceKeys.isChannelPostViewsEnabled, true),
            isChannelPostTimeEnabled = getBoolean(PreferenceKeys.isChannelPostTimeEnabled, true),
            isChannelPostAuthorEnabled = getBoolean(PreferenceKeys.isChannelPostAuthorEnabled, true),
            isChannelPostReactionsEnabled = getBoolean(PreferenceKeys.isChannelPostReactionsEnabled, true),
            isChannelPostCommentsEnabled = getBoolean(PreferenceKeys.isChannelPostCommentsEnabled, true),
            isChannelPostQuickForwardEnabled = getBoolean(PreferenceKeys.isChannelPostQuickForwardEnabled, true),
            isChannelPostSummaryButtonEnabled = getBoolean(PreferenceKeys.isChannelPostSummaryButtonEnabled, true),
            isFilesOriginalNameSavingEnabled = getBoolean(PreferenceKeys.isFilesOriginalNameSavingEnabled, false),
            isFilePreviewCaptionEnabled = getBoolean(PreferenceKeys.isFilePreviewCaptionEnabled, true),
            isProxyButtonEnabled = getBoolean(PreferenceKeys.isProxyButtonEnabled, true),
            isSearchPanelEnabled = getBoolean(PreferenceKeys.isSearchPanelEnabled, true),
            isDialogsCompactModeEnabled = getBoolean(PreferenceKeys.isDialogsCompactModeEnabled, false),
            isHideKeyboardOnScrollInDialogEnabled = getBoolean(PreferenceKeys.isHideKeyboardOnScrollInDialogEnabled, false),
            isDialogThemesEnabled = getBoolean(PreferenceKeys.isDialogThemesEnabled, true),
            isCallsConfirmationEnabled = getBoolean(PreferenceKeys.isCallsConfirmationEnabled, true),
            isDeleteCloudConfirmationEnabled = getBoolean(PreferenceKeys.isDeleteCloudConfirmationEnabled, true),
            isSendingGifConfirmationEnabled = getBoolean(PreferenceKeys.isSendingGifConfirmationEnabled, false),
            isSendingStickerConfirmationEnabled = getBoolean(PreferenceKeys.isSendingStickerConfirmationEnabled, false),
            isSpeakWithoutHoldEnabled = getBoolean(PreferenceKeys.isSpeakWithoutHoldEnabled, false),
            isVideoSpeakWithoutHoldEnabled = getBoolean(PreferenceKeys.isVideoSpeakWithoutHoldEnabled, false),
            isAutoOpenForwardingOptionsEnabled = getBoolean(PreferenceKeys.isAutoOpenForwardingOptionsEnabled, false),
            isMultiReplyEnabled = getBoolean(PreferenceKeys.isMultiReplyEnabled, true),
            isCombineMessagesEnabled = getBoolean(PreferenceKeys.isCombineMessagesEnabled, false),
            isColoredRepliesEnabled = getBoolean(PreferenceKeys.isColoredRepliesEnabled, true),
            isMessageTimeSecondsEnabled = getBoolean(PreferenceKeys.isMessageTimeSecondsEnabled, false),
            isMessageBookmarkButtonEnabled = getBoolean(PreferenceKeys.isMessageBookmarkButtonEnabled, true),
            isRoundVideoFullscreenButtonEnabled = getBoolean(PreferenceKeys.isRoundVideoFullscreenButtonEnabled, true),
            isAiChatPinned = getBoolean(PreferenceKeys.isAiChatPinned, false),
            isSummarizeUnreadButtonEnabled = getBoolean(PreferenceKeys.isSummarizeUnreadButtonEnabled, true),
            isAiChatButtonEnabled = getBoolean(PreferenceKeys.isAiChatButtonEnabled, true),
            isTelegramStoriesFabEnabled = getBoolean(PreferenceKeys.isTelegramStoriesFabEnabled, false),
            isMenuThemeToggleEnabled = getBoolean(PreferenceKeys.isMenuThemeToggleEnabled, true),
            isMenuScanQrEnabled = getBoolean(PreferenceKeys.isMenuScanQrEnabled, true),
            isMenuSavedMessagesEnabled = getBoolean(PreferenceKeys.isMenuSavedMessagesEnabled, true),
            isMenuArchiveEnabled = getBoolean(PreferenceKeys.isMenuArchiveEnabled, true),
            isMenuScrollToEndEnabled = getBoolean(PreferenceKeys.isMenuScrollToEndEnabled, false),
            aiSummaryDialogTypes = readDialogTypes(PreferenceKeys.aiSummaryDialogTypes),
            aiChatButtonDialogTypes = readDialogTypes(PreferenceKeys.aiChatButtonDialogTypes),
            stickersSizeType = getString(PreferenceKeys.stickersSizeType, null) ?: DEFAULT_STICKERS_SIZE_TYPE,
            sentMessageFont = SentMessageFontType.fromName(getString(PreferenceKeys.sentMessageFont, null)),
            roundVideoCameraType = RoundVideoCameraType.fromName(getString(PreferenceKeys.roundVideoCameraType, null)),
        )
    }

    /** A missing set means every dialog type. */
    private fun SharedPreferences.readDialogTypes(key: String): Set<AiDialogType> =
        getStringSet(key, null)?.let(::parseDialogTypes) ?: AiDialogType.entries.toSet()

    /**
     * Accepts any collection because it parses both the stored string set and the remote value.
     * Each element goes through toString and is matched ignoring case. Unknown names are dropped
     * and duplicates collapse, so an empty input gives an empty set, not every type.
     */
    private fun parseDialogTypes(names: Collection<*>): Set<AiDialogType> =
        names.mapNotNull { name -> AiDialogType.entries.firstOrNull { it.name.equalsIgnoreCase(name.toString()) } }.toSet()

    /**
     * Each changed field adds one editor action to a list and updates the state right away. The
     * preferences are written together once every field has been compared.
     */
    override fun diffSettings(
        oldSettings: OtherSettings,
        newSettings: OtherSettings,
        stateLazy: Lazy<OtherState?>?,
        shouldUpdateUI: BooleanWrapper,
    ) {
        // Queued editor actions, one per changed field. An empty list at the end means nothing is
        // written and the UI flag stays as it was.
        val changed = mutableListOf<(SharedPreferences.Editor) -> Unit>()
        // This switch only gets a preference write. OtherState has no matching field, so sync
        // never sees it.
        if (oldSettings.isSyncEnabled != newSettings.isSyncEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isSyncEnabled, newSettings.isSyncEnabled) }
        }
        if (oldSettings.isAccountMuted != newSettings.isAccountMuted) {
            // The lambda reads newSettings when it runs inside the single edit at the end, and
            // gets the same value as here because newSettings is not reassigned in this method.
            changed += { it.putBoolean(PreferenceKeys.isAccountMuted, newSettings.isAccountMuted) }
            // The state is updated now, before the preference write runs. Reading stateLazy.value
            // only inside changed branches means an unchanged diff never makes the lazy state
            // compute.
            stateLazy?.value?.isAccountMuted = newSettings.isAccountMuted
        }
        // The blocks from here through the menu switches repeat the same queue-and-copy step. A
        // new switch needs a block here, a key in PreferenceKeys and in all, a read in
        // readPreferences, and a line in both mapSettingsToFeatureSyncState and applyFromSync;
        // otherwise it is either never saved or never synced.
        if (oldSettings.isRevokeEnabledByDefault != newSettings.isRevokeEnabledByDefault) {
            changed += { it.putBoolean(PreferenceKeys.isRevokeEnabledByDefault, newSettings.isRevokeEnabledByDefault) }
            stateLazy?.value?.isRevokeEnabledByDefault = newSettings.isRevokeEnabledByDefault
        }
        if (oldSettings.isSilentSendingEnabled != newSettings.isSilentSendingEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isSilentSendingEnabled, newSettings.isSilentSendingEnabled) }
            stateLazy?.value?.isSilentSendingEnabled = newSettings.isSilentSendingEnabled
        }
        if (oldSettings.isRememberLastDialogEnabled != newSettings.isRememberLastDialogEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isRememberLastDialogEnabled, newSettings.isRememberLastDialogEnabled) }
            stateLazy?.value?.isRememberLastDialogEnabled = newSettings.isRememberLastDialogEnabled
        }
        if (oldSettings.isForwardsCounterInChannelsEnabled != newSettings.isForwardsCounterInChannelsEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isForwardsCounterInChannelsEnabled, newSettings.isForwardsCounterInChannelsEnabled) }
            stateLazy?.value?.isForwardsCounterInChannelsEnabled = newSettings.isForwardsCounterInChannelsEnabled
        }
        // This switch defaults to true, like most of the channel post switches below. The first
        // change a user makes stores false.
        if (oldSettings.isChannelBottomPanelVisible != newSettings.isChannelBottomPanelVisible) {
            changed += { it.putBoolean(PreferenceKeys.isChannelBottomPanelVisible, newSettings.isChannelBottomPanelVisible) }
            stateLazy?.value?.isChannelBottomPanelVisible = newSettings.isChannelBottomPanelVisible
        }
        if (oldSettings.isChannelWidePostsEnabled != newSettings.isChannelWidePostsEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isChannelWidePostsEnabled, newSettings.isChannelWidePostsEnabled) }
            stateLazy?.value?.isChannelWidePostsEnabled = newSettings.isChannelWidePostsEnabled
        }
        if (oldSettings.isChannelPostViewsEnabled != newSettings.isChannelPostViewsEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isChannelPostViewsEnabled, newSettings.isChannelPostViewsEnabled) }
            stateLazy?.value?.isChannelPostViewsEnabled = newSettings.isChannelPostViewsEnabled
        }
        if (oldSettings.isChannelPostTimeEnabled != newSettings.isChannelPostTimeEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isChannelPostTimeEnabled, newSettings.isChannelPostTimeEnabled) }
            stateLazy?.value?.isChannelPostTimeEnabled = newSettings.isChannelPostTimeEnabled
        }
        if (oldSettings.isChannelPostAuthorEnabled != newSettings.isChannelPostAuthorEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isChannelPostAuthorEnabled, newSettings.isChannelPostAuthorEnabled) }
            stateLazy?.value?.isChannelPostAuthorEnabled = newSettings.isChannelPostAuthorEnabled
        }
        if (oldSettings.isChannelPostReactionsEnabled != newSettings.isChannelPostReactionsEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isChannelPostReactionsEnabled, newSettings.isChannelPostReactionsEnabled) }
            stateLazy?.value?.isChannelPostReactionsEnabled = newSettings.isChannelPostReactionsEnabled
        }
        if (oldSettings.isChannelPostCommentsEnabled != newSettings.isChannelPostCommentsEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isChannelPostCommentsEnabled, newSettings.isChannelPostCommentsEnabled) }
            stateLazy?.value?.isChannelPostCommentsEnabled = newSettings.isChannelPostCommentsEnabled
        }
        if (oldSettings.isChannelPostQuickForwardEnabled != newSettings.isChannelPostQuickForwardEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isChannelPostQuickForwardEnabled, newSettings.isChannelPostQuickForwardEnabled) }
            stateLazy?.value?.isChannelPostQuickForwardEnabled = newSettings.isChannelPostQuickForwardEnabled
        }
        if (oldSettings.isChannelPostSummaryButtonEnabled != newSettings.isChannelPostSummaryButtonEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isChannelPostSummaryButtonEnabled, newSettings.isChannelPostSummaryButtonEnabled) }
            stateLazy?.value?.isChannelPostSummaryButtonEnabled = newSettings.isChannelPostSummaryButtonEnabled
        }
        // This switch defaults to false. A stored value only appears once the user turns it on.
        if (oldSettings.isFilesOriginalNameSavingEnabled != newSettings.isFilesOriginalNameSavingEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isFilesOriginalNameSavingEnabled, newSettings.isFilesOriginalNameSavingEnabled) }
            stateLazy?.value?.isFilesOriginalNameSavingEnabled = newSettings.isFilesOriginalNameSavingEnabled
        }
        if (oldSettings.isFilePreviewCaptionEnabled != newSettings.isFilePreviewCaptionEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isFilePreviewCaptionEnabled, newSettings.isFilePreviewCaptionEnabled) }
            stateLazy?.value?.isFilePreviewCaptionEnabled = newSettings.isFilePreviewCaptionEnabled
        }
        if (oldSettings.isProxyButtonEnabled != newSettings.isProxyButtonEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isProxyButtonEnabled, newSettings.isProxyButtonEnabled) }
            stateLazy?.value?.isProxyButtonEnabled = newSettings.isProxyButtonEnabled
        }
        if (oldSettings.isSearchPanelEnabled != newSettings.isSearchPanelEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isSearchPanelEnabled, newSettings.isSearchPanelEnabled) }
            stateLazy?.value?.isSearchPanelEnabled = newSettings.isSearchPanelEnabled
        }
        // The compact mode switch is handled the same way. Because updateUI posts
        // dialogsNeedReload, the chat lists are reloaded after the change.
        if (oldSettings.isDialogsCompactModeEnabled != newSettings.isDialogsCompactModeEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isDialogsCompactModeEnabled, newSettings.isDialogsCompactModeEnabled) }
            stateLazy?.value?.isDialogsCompactModeEnabled = newSettings.isDialogsCompactModeEnabled
        }
        if (oldSettings.isHideKeyboardOnScrollInDialogEnabled != newSettings.isHideKeyboardOnScrollInDialogEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isHideKeyboardOnScrollInDialogEnabled, newSettings.isHideKeyboardOnScrollInDialogEnabled) }
            stateLazy?.value?.isHideKeyboardOnScrollInDialogEnabled = newSettings.isHideKeyboardOnScrollInDialogEnabled
        }
        if (oldSettings.isDialogThemesEnabled != newSettings.isDialogThemesEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isDialogThemesEnabled, newSettings.isDialogThemesEnabled) }
            stateLazy?.value?.isDialogThemesEnabled = newSettings.isDialogThemesEnabled
        }
        if (oldSettings.isCallsConfirmationEnabled != newSettings.isCallsConfirmationEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isCallsConfirmationEnabled, newSettings.isCallsConfirmationEnabled) }
            stateLazy?.value?.isCallsConfirmationEnabled = newSettings.isCallsConfirmationEnabled
        }
        if (oldSettings.isDeleteCloudConfirmationEnabled != newSettings.isDeleteCloudConfirmationEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isDeleteCloudConfirmationEnabled, newSettings.isDeleteCloudConfirmationEnabled) }
            stateLazy?.value?.isDeleteCloudConfirmationEnabled = newSettings.isDeleteCloudConfirmationEnabled
        }
        if (oldSettings.isSendingGifConfirmationEnabled != newSettings.isSendingGifConfirmationEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isSendingGifConfirmationEnabled, newSettings.isSendingGifConfirmationEnabled) }
            stateLazy?.value?.isSendingGifConfirmationEnabled = newSettings.isSendingGifConfirmationEnabled
        }
        if (oldSettings.isSendingStickerConfirmationEnabled != newSettings.isSendingStickerConfirmationEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isSendingStickerConfirmationEnabled, newSettings.isSendingStickerConfirmationEnabled) }
            stateLazy?.value?.isSendingStickerConfirmationEnabled = newSettings.isSendingStickerConfirmationEnabled
        }
        if (oldSettings.isSpeakWithoutHoldEnabled != newSettings.isSpeakWithoutHoldEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isSpeakWithoutHoldEnabled, newSettings.isSpeakWithoutHoldEnabled) }
            stateLazy?.value?.isSpeakWithoutHoldEnabled = newSettings.isSpeakWithoutHoldEnabled
        }
        if (oldSettings.isVideoSpeakWithoutHoldEnabled != newSettings.isVideoSpeakWithoutHoldEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isVideoSpeakWithoutHoldEnabled, newSettings.isVideoSpeakWithoutHoldEnabled) }
            stateLazy?.value?.isVideoSpeakWithoutHoldEnabled = newSettings.isVideoSpeakWithoutHoldEnabled
        }
        if (oldSettings.isAutoOpenForwardingOptionsEnabled != newSettings.isAutoOpenForwardingOptionsEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isAutoOpenForwardingOptionsEnabled, newSettings.isAutoOpenForwardingOptionsEnabled) }
            stateLazy?.value?.isAutoOpenForwardingOptionsEnabled = newSettings.isAutoOpenForwardingOptionsEnabled
        }
        if (oldSettings.isMultiReplyEnabled != newSettings.isMultiReplyEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isMultiReplyEnabled, newSettings.isMultiReplyEnabled) }
            stateLazy?.value?.isMultiReplyEnabled = newSettings.isMultiReplyEnabled
        }
        if (oldSettings.isCombineMessagesEnabled != newSettings.isCombineMessagesEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isCombineMessagesEnabled, newSettings.isCombineMessagesEnabled) }
            stateLazy?.value?.isCombineMessagesEnabled = newSettings.isCombineMessagesEnabled
        }
        if (oldSettings.isColoredRepliesEnabled != newSettings.isColoredRepliesEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isColoredRepliesEnabled, newSettings.isColoredRepliesEnabled) }
            stateLazy?.value?.isColoredRepliesEnabled = newSettings.isColoredRepliesEnabled
        }
        if (oldSettings.isMessageTimeSecondsEnabled != newSettings.isMessageTimeSecondsEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isMessageTimeSecondsEnabled, newSettings.isMessageTimeSecondsEnabled) }
            stateLazy?.value?.isMessageTimeSecondsEnabled = newSettings.isMessageTimeSecondsEnabled
        }
        if (oldSettings.isMessageBookmarkButtonEnabled != newSettings.isMessageBookmarkButtonEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isMessageBookmarkButtonEnabled, newSettings.isMessageBookmarkButtonEnabled) }
            stateLazy?.value?.isMessageBookmarkButtonEnabled = newSettings.isMessageBookmarkButtonEnabled
        }
        if (oldSettings.isRoundVideoFullscreenButtonEnabled != newSettings.isRoundVideoFullscreenButtonEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isRoundVideoFullscreenButtonEnabled, newSettings.isRoundVideoFullscreenButtonEnabled) }
            stateLazy?.value?.isRoundVideoFullscreenButtonEnabled = newSettings.isRoundVideoFullscreenButtonEnabled
        }
        // The AI-related switches are plain booleans like the rest. Which dialog types they apply
        // to is held in the two sets handled further down.
        if (oldSettings.isAiChatPinned != newSettings.isAiChatPinned) {
            changed += { it.putBoolean(PreferenceKeys.isAiChatPinned, newSettings.isAiChatPinned) }
            stateLazy?.value?.isAiChatPinned = newSettings.isAiChatPinned
        }
        if (oldSettings.isSummarizeUnreadButtonEnabled != newSettings.isSummarizeUnreadButtonEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isSummarizeUnreadButtonEnabled, newSettings.isSummarizeUnreadButtonEnabled) }
            stateLazy?.value?.isSummarizeUnreadButtonEnabled = newSettings.isSummarizeUnreadButtonEnabled
        }
        if (oldSettings.isAiChatButtonEnabled != newSettings.isAiChatButtonEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isAiChatButtonEnabled, newSettings.isAiChatButtonEnabled) }
            stateLazy?.value?.isAiChatButtonEnabled = newSettings.isAiChatButtonEnabled
        }
        if (oldSettings.isTelegramStoriesFabEnabled != newSettings.isTelegramStoriesFabEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isTelegramStoriesFabEnabled, newSettings.isTelegramStoriesFabEnabled) }
            stateLazy?.value?.isTelegramStoriesFabEnabled = newSettings.isTelegramStoriesFabEnabled
        }
        if (oldSettings.isMenuThemeToggleEnabled != newSettings.isMenuThemeToggleEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isMenuThemeToggleEnabled, newSettings.isMenuThemeToggleEnabled) }
            stateLazy?.value?.isMenuThemeToggleEnabled = newSettings.isMenuThemeToggleEnabled
        }
        if (oldSettings.isMenuScanQrEnabled != newSettings.isMenuScanQrEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isMenuScanQrEnabled, newSettings.isMenuScanQrEnabled) }
            stateLazy?.value?.isMenuScanQrEnabled = newSettings.isMenuScanQrEnabled
        }
        if (oldSettings.isMenuSavedMessagesEnabled != newSettings.isMenuSavedMessagesEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isMenuSavedMessagesEnabled, newSettings.isMenuSavedMessagesEnabled) }
            stateLazy?.value?.isMenuSavedMessagesEnabled = newSettings.isMenuSavedMessagesEnabled
        }
        if (oldSettings.isMenuArchiveEnabled != newSettings.isMenuArchiveEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isMenuArchiveEnabled, newSettings.isMenuArchiveEnabled) }
            stateLazy?.value?.isMenuArchiveEnabled = newSettings.isMenuArchiveEnabled
        }
        if (oldSettings.isMenuScrollToEndEnabled != newSettings.isMenuScrollToEndEnabled) {
            changed += { it.putBoolean(PreferenceKeys.isMenuScrollToEndEnabled, newSettings.isMenuScrollToEndEnabled) }
            stateLazy?.value?.isMenuScrollToEndEnabled = newSettings.isMenuScrollToEndEnabled
        }
        // The sets are compared by content, so the same dialog types in a different order do not
        // count as a change.
        if (oldSettings.aiSummaryDialogTypes != newSettings.aiSummaryDialogTypes) {
            // Stored as a set of entry names. An emptied set is stored as an empty set and reads
            // back as no types, whereas a key that was never written reads back as every type.
            changed += { it.putStringSet(PreferenceKeys.aiSummaryDialogTypes, newSettings.aiSummaryDialogTypes.map { type -> type.name }.toSet()) }
            // The state receives a list in the set's iteration order, and applyFromSync turns it
            // back into a set through parseDialogTypes.
            stateLazy?.value?.aiSummaryDialogTypes = newSettings.aiSummaryDialogTypes.map { it.name }
        }
        if (oldSettings.aiChatButtonDialogTypes != newSettings.aiChatButtonDialogTypes) {
            changed += { it.putStringSet(PreferenceKeys.aiChatButtonDialogTypes, newSettings.aiChatButtonDialogTypes.map { type -> type.name }.toSet()) }
            stateLazy?.value?.aiChatButtonDialogTypes = newSettings.aiChatButtonDialogTypes.map { it.name }
        }
        // The size type is a free string stored as is, with no check against known values.
        // DEFAULT_STICKERS_SIZE_TYPE is used only when the key is absent.
        if (oldSettings.stickersSizeType != newSettings.stickersSizeType) {
            changed += { it.putString(PreferenceKeys.stickersSizeType, newSettings.stickersSizeType) }
            stateLazy?.value?.stickersSizeType = newSettings.stickersSizeType
        }
        if (oldSettings.sentMessageFont != newSettings.sentMessageFont) {
            // Stored and synced by enum name, and read back through SentMessageFontType.fromName
            // in both readPreferences and applyFromSync.
            changed += { it.putString(PreferenceKeys.sentMessageFont, newSettings.sentMessageFont.name) }
            stateLazy?.value?.sentMessageFont = newSettings.sentMessageFont.name
        }
        if (oldSettings.roundVideoCameraType != newSettings.roundVideoCameraType) {
            // Stored and synced by enum name, and read back through RoundVideoCameraType.fromName.
            changed += { it.putString(PreferenceKeys.roundVideoCameraType, newSettings.roundVideoCameraType.name) }
            stateLazy?.value?.roundVideoCameraType = newSettings.roundVideoCameraType.name
        }
        // All queued actions run in one androidx edit block. Its default commit = false ends the
        // block with apply.
        if (changed.isNotEmpty()) {
            preferences.edit { changed.forEach { write -> write(this) } }
            // The UI flag is raised for any change, including a change to isSyncEnabled alone.
            shouldUpdateUI.orAssign(true)
        }
    }

    /**
     * Gives the base class an empty OtherState to fill.
     */
    override fun newFeatureSyncStateInstance(): OtherState = OtherState()

    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: OtherState) {
        // Places this feature's state into the shared SyncState as its otherState.
        syncState.otherState = featureSyncState
    }

    /**
     * Builds a full snapshot of all 48 synced fields, leaving out isSyncEnabled. Sets become lists
     * of names and enums become their names.
     */
    override fun mapSettingsToFeatureSyncState(settings: OtherSettings): OtherState = OtherState(
        isAccountMuted = settings.isAccountMuted,
        isRevokeEnabledByDefault = settings.isRevokeEnabledByDefault,
        isSilentSendingEnabled = settings.isSilentSendingEnabled,
        isRememberLastDialogEnabled = settings.isRememberLastDialogEnabled,
        isForwardsCounterInChannelsEnabled = settings.isForwardsCounterInChannelsEnabled,
        isChannelBottomPanelVisible = settings.isChannelBottomPanelVisible,
        isChannelWidePostsEnabled = settings.isChannelWidePostsEnabled,
        isChannelPostViewsEnabled = settings.isChannelPostViewsEnabled,
        isChannelPostTimeEnabled = settings.isChannelPostTimeEnabled,
        isChannelPostAuthorEnabled = settings.isChannelPostAuthorEnabled,
        isChannelPostReactionsEnabled = settings.isChannelPostReactionsEnabled,
        isChannelPostCommentsEnabled = settings.isChannelPostCommentsEnabled,
        isChannelPostQuickForwardEnabled = settings.isChannelPostQuickForwardEnabled,
        isChannelPostSummaryButtonEnabled = settings.isChannelPostSummaryButtonEnabled,
        isFilesOriginalNameSavingEnabled = settings.isFilesOriginalNameSavingEnabled,
        isFilePreviewCaptionEnabled = settings.isFilePreviewCaptionEnabled,
        isProxyButtonEnabled = settings.isProxyButtonEnabled,
        isSearchPanelEnabled = settings.isSearchPanelEnabled,
        isDialogsCompactModeEnabled = settings.isDialogsCompactModeEnabled,
        isHideKeyboardOnScrollInDialogEnabled = settings.isHideKeyboardOnScrollInDialogEnabled,
        isDialogThemesEnabled = settings.isDialogThemesEnabled,
        isCallsConfirmationEnabled = settings.isCallsConfirmationEnabled,
        isDeleteCloudConfirmationEnabled = settings.isDeleteCloudConfirmationEnabled,
        isSendingGifConfirmationEnabled = settings.isSendingGifConfirmationEnabled,
        isSendingStickerConfirmationEnabled = settings.isSendingStickerConfirmationEnabled,
        isSpeakWithoutHoldEnabled = settings.isSpeakWithoutHoldEnabled,
        isVideoSpeakWithoutHoldEnabled = settings.isVideoSpeakWithoutHoldEnabled,
        isAutoOpenForwardingOptionsEnabled = settings.isAutoOpenForwardingOptionsEnabled,
        isMultiReplyEnabled = settings.isMultiReplyEnabled,
        isCombineMessagesEnabled = settings.isCombineMessagesEnabled,
        isColoredRepliesEnabled = settings.isColoredRepliesEnabled,
        isMessageTimeSecondsEnabled = settings.isMessageTimeSecondsEnabled,
        isMessageBookmarkButtonEnabled = settings.isMessageBookmarkButtonEnabled,
        isRoundVideoFullscreenButtonEnabled = settings.isRoundVideoFullscreenButtonEnabled,
        isAiChatPinned = settings.isAiChatPinned,
        isSummarizeUnreadButtonEnabled = settings.isSummarizeUnreadButtonEnabled,
        isAiChatButtonEnabled = settings.isAiChatButtonEnabled,
        isTelegramStoriesFabEnabled = settings.isTelegramStoriesFabEnabled,
        isMenuThemeToggleEnabled = settings.isMenuThemeToggleEnabled,
        isMenuScanQrEnabled = settings.isMenuScanQrEnabled,
        isMenuSavedMessagesEnabled = settings.isMenuSavedMessagesEnabled,
        isMenuArchiveEnabled = settings.isMenuArchiveEnabled,
        isMenuScrollToEndEnabled = settings.isMenuScrollToEndEnabled,
        aiSummaryDialogTypes = settings.aiSummaryDialogTypes.map { it.name },
        aiChatButtonDialogTypes = settings.aiChatButtonDialogTypes.map { it.name },
        stickersSizeType = settings.stickersSizeType,
        sentMessageFont = settings.sentMessageFont.name,
        roundVideoCameraType = settings.roundVideoCameraType.name,
    )

    /** A null field of the remote state keeps the local value. */
    override fun applyFromSync(oldSettings: OtherSettings, featureSyncState: OtherState): OtherSettings = oldSettings.copy(
        isAccountMuted = featureSyncState.isAccountMuted ?: oldSettings.isAccountMuted,
        isRevokeEnabledByDefault = featureSyncState.isRevokeEnabledByDefault ?: oldSettings.isRevokeEnabledByDefault,
        isSilentSendingEnabled = featureSyncState.isSilentSendingEnabled ?: oldSettings.isSilentSendingEnabled,
        isRememberLastDialogEnabled = featureSyncState.isRememberLastDialogEnabled ?: oldSettings.isRememberLastDialogEnabled,
        isForwardsCounterInChannelsEnabled = featureSyncState.isForwardsCounterInChannelsEnabled ?: oldSettings.isForwardsCounterInChannelsEnabled,
        isChannelBottomPanelVisible = featureSyncState.isChannelBottomPanelVisible ?: oldSettings.isChannelBottomPanelVisible,
        isChannelWidePostsEnabled = featureSyncState.isChannelWidePostsEnabled ?: oldSettings.isChannelWidePostsEnabled,
        isChannelPostViewsEnabled = featureSyncState.isChannelPostViewsEnabled ?: oldSettings.isChannelPostViewsEnabled,
        isChannelPostTimeEnabled = featureSyncState.isChannelPostTimeEnabled ?: oldSettings.isChannelPostTimeEnabled,
        isChannelPostAuthorEnabled = featureSyncState.isChannelPostAuthorEnabled ?: oldSettings.isChannelPostAuthorEnabled,
        isChannelPostReactionsEnabled = featureSyncState.isChannelPostReactionsEnabled ?: oldSettings.isChannelPostReactionsEnabled,
        isChannelPostCommentsEnabled = featureSyncState.isChannelPostCommentsEnabled ?: oldSettings.isChannelPostCommentsEnabled,
        isChannelPostQuickForwardEnabled = featureSyncState.isChannelPostQuickForwardEnabled ?: oldSettings.isChannelPostQuickForwardEnabled,
        isChannelPostSummaryButtonEnabled = featureSyncState.isChannelPostSummaryButtonEnabled ?: oldSettings.isChannelPostSummaryButtonEnabled,
        isFilesOriginalNameSavingEnabled = featureSyncState.isFilesOriginalNameSavingEnabled ?: oldSettings.isFilesOriginalNameSavingEnabled,
        isFilePreviewCaptionEnabled = featureSyncState.isFilePreviewCaptionEnabled ?: oldSettings.isFilePreviewCaptionEnabled,
        isProxyButtonEnabled = featureSyncState.isProxyButtonEnabled ?: oldSettings.isProxyButtonEnabled,
        isSearchPanelEnabled = featureSyncState.isSearchPanelEnabled ?: oldSettings.isSearchPanelEnabled,
        isDialogsCompactModeEnabled = featureSyncState.isDialogsCompactModeEnabled ?: oldSettings.isDialogsCompactModeEnabled,
        isHideKeyboardOnScrollInDialogEnabled = featureSyncState.isHideKeyboardOnScrollInDialogEnabled ?: oldSettings.isHideKeyboardOnScrollInDialogEnabled,
        isDialogThemesEnabled = featureSyncState.isDialogThemesEnabled ?: oldSettings.isDialogThemesEnabled,
        isCallsConfirmationEnabled = featureSyncState.isCallsConfirmationEnabled ?: oldSettings.isCallsConfirmationEnabled,
        isDeleteCloudConfirmationEnabled = featureSyncState.isDeleteCloudConfirmationEnabled ?: oldSettings.isDeleteCloudConfirmationEnabled,
        isSendingGifConfirmationEnabled = featureSyncState.isSendingGifConfirmationEnabled ?: oldSettings.isSendingGifConfirmationEnabled,
        isSendingStickerConfirmationEnabled = featureSyncState.isSendingStickerConfirmationEnabled ?: oldSettings.isSendingStickerConfirmationEnabled,
        isSpeakWithoutHoldEnabled = featureSyncState.isSpeakWithoutHoldEnabled ?: oldSettings.isSpeakWithoutHoldEnabled,
        isVideoSpeakWithoutHoldEnabled = featureSyncState.isVideoSpeakWithoutHoldEnabled ?: oldSettings.isVideoSpeakWithoutHoldEnabled,
        isAutoOpenForwardingOptionsEnabled = featureSyncState.isAutoOpenForwardingOptionsEnabled ?: oldSettings.isAutoOpenForwardingOptionsEnabled,
        isMultiReplyEnabled = featureSyncState.isMultiReplyEnabled ?: oldSettings.isMultiReplyEnabled,
        isCombineMessagesEnabled = featureSyncState.isCombineMessagesEnabled ?: oldSettings.isCombineMessagesEnabled,
        isColoredRepliesEnabled = featureSyncState.isColoredRepliesEnabled ?: oldSettings.isColoredRepliesEnabled,
        isMessageTimeSecondsEnabled = featureSyncState.isMessageTimeSecondsEnabled ?: oldSettings.isMessageTimeSecondsEnabled,
        isMessageBookmarkButtonEnabled = featureSyncState.isMessageBookmarkButtonEnabled ?: oldSettings.isMessageBookmarkButtonEnabled,
        isRoundVideoFullscreenButtonEnabled = featureSyncState.isRoundVideoFullscreenButtonEnabled ?: oldSettings.isRoundVideoFullscreenButtonEnabled,
        isAiChatPinned = featureSyncState.isAiChatPinned ?: oldSettings.isAiChatPinned,
        isSummarizeUnreadButtonEnabled = featureSyncState.isSummarizeUnreadButtonEnabled ?: oldSettings.isSummarizeUnreadButtonEnabled,
        isAiChatButtonEnabled = featureSyncState.isAiChatButtonEnabled ?: oldSettings.isAiChatButtonEnabled,
        isTelegramStoriesFabEnabled = featureSyncState.isTelegramStoriesFabEnabled ?: oldSettings.isTelegramStoriesFabEnabled,
        isMenuThemeToggleEnabled = featureSyncState.isMenuThemeToggleEnabled ?: oldSettings.isMenuThemeToggleEnabled,
        isMenuScanQrEnabled = featureSyncState.isMenuScanQrEnabled ?: oldSettings.isMenuScanQrEnabled,
        isMenuSavedMessagesEnabled = featureSyncState.isMenuSavedMessagesEnabled ?: oldSettings.isMenuSavedMessagesEnabled,
        isMenuArchiveEnabled = featureSyncState.isMenuArchiveEnabled ?: oldSettings.isMenuArchiveEnabled,
        isMenuScrollToEndEnabled = featureSyncState.isMenuScrollToEndEnabled ?: oldSettings.isMenuScrollToEndEnabled,
        aiSummaryDialogTypes = featureSyncState.aiSummaryDialogTypes?.let(::parseDialogTypes) ?: oldSettings.aiSummaryDialogTypes,
        aiChatButtonDialogTypes = featureSyncState.aiChatButtonDialogTypes?.let(::parseDialogTypes) ?: oldSettings.aiChatButtonDialogTypes,
        stickersSizeType = featureSyncState.stickersSizeType ?: oldSettings.stickersSizeType,
        sentMessageFont = featureSyncState.sentMessageFont?.let(SentMessageFontType::fromName) ?: oldSettings.sentMessageFont,
        roundVideoCameraType = featureSyncState.roundVideoCameraType?.let(RoundVideoCameraType::fromName) ?: oldSettings.roundVideoCameraType,
    )

    /**
     * Each key is built lazily, so withForkPrefix runs once per key, on first access.
     */
    object PreferenceKeys {
        // Defaults to true. It is written by diffSettings but never read from or written to
        // OtherState.
        val isSyncEnabled by lazy { "isSyncEnabled".withForkPrefix() }
        // Defaults to false and is synced.
        val isAccountMuted by lazy { "isAccountMuted".withForkPrefix() }
        // Defaults to false and is synced.
        val isRevokeEnabledByDefault by lazy { "isRevokeEnabledByDefault".withForkPrefix() }
        // Defaults to false and is synced.
        val isSilentSendingEnabled by lazy { "isSilentSendingEnabled".withForkPrefix() }
        // Defaults to false and is synced.
        val isRememberLastDialogEnabled by lazy { "isRememberLastDialogEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isForwardsCounterInChannelsEnabled by lazy { "isForwardsCounterInChannelsEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isChannelBottomPanelVisible by lazy { "isChannelBottomPanelVisible".withForkPrefix() }
        // Defaults to false; it is the only channel post switch here that starts off.
        val isChannelWidePostsEnabled by lazy { "isChannelWidePostsEnabled".withForkPrefix() }
        // Defaults to true, like the author, reactions, comments, quick forward and summary button
        // switches below.
        val isChannelPostViewsEnabled by lazy { "isChannelPostViewsEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isChannelPostTimeEnabled by lazy { "isChannelPostTimeEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isChannelPostAuthorEnabled by lazy { "isChannelPostAuthorEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isChannelPostReactionsEnabled by lazy { "isChannelPostReactionsEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isChannelPostCommentsEnabled by lazy { "isChannelPostCommentsEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isChannelPostQuickForwardEnabled by lazy { "isChannelPostQuickForwardEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isChannelPostSummaryButtonEnabled by lazy { "isChannelPostSummaryButtonEnabled".withForkPrefix() }
        // Defaults to false and is synced.
        val isFilesOriginalNameSavingEnabled by lazy { "isFilesOriginalNameSavingEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isFilePreviewCaptionEnabled by lazy { "isFilePreviewCaptionEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isProxyButtonEnabled by lazy { "isProxyButtonEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isSearchPanelEnabled by lazy { "isSearchPanelEnabled".withForkPrefix() }
        // Defaults to false and is synced.
        val isDialogsCompactModeEnabled by lazy { "isDialogsCompactModeEnabled".withForkPrefix() }
        // Defaults to false and is synced.
        val isHideKeyboardOnScrollInDialogEnabled by lazy { "isHideKeyboardOnScrollInDialogEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isDialogThemesEnabled by lazy { "isDialogThemesEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isCallsConfirmationEnabled by lazy { "isCallsConfirmationEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isDeleteCloudConfirmationEnabled by lazy { "isDeleteCloudConfirmationEnabled".withForkPrefix() }
        // Defaults to false, like the sticker confirmation below, while the call and cloud-delete
        // confirmations above default to true.
        val isSendingGifConfirmationEnabled by lazy { "isSendingGifConfirmationEnabled".withForkPrefix() }
        // Defaults to false and is synced.
        val isSendingStickerConfirmationEnabled by lazy { "isSendingStickerConfirmationEnabled".withForkPrefix() }
        // Defaults to false and is synced.
        val isSpeakWithoutHoldEnabled by lazy { "isSpeakWithoutHoldEnabled".withForkPrefix() }
        // Defaults to false and is synced.
        val isVideoSpeakWithoutHoldEnabled by lazy { "isVideoSpeakWithoutHoldEnabled".withForkPrefix() }
        // Defaults to false and is synced.
        val isAutoOpenForwardingOptionsEnabled by lazy { "isAutoOpenForwardingOptionsEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isMultiReplyEnabled by lazy { "isMultiReplyEnabled".withForkPrefix() }
        // Defaults to false and is synced.
        val isCombineMessagesEnabled by lazy { "isCombineMessagesEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isColoredRepliesEnabled by lazy { "isColoredRepliesEnabled".withForkPrefix() }
        // Defaults to false and is synced.
        val isMessageTimeSecondsEnabled by lazy { "isMessageTimeSecondsEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isMessageBookmarkButtonEnabled by lazy { "isMessageBookmarkButtonEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isRoundVideoFullscreenButtonEnabled by lazy { "isRoundVideoFullscreenButtonEnabled".withForkPrefix() }
        // Defaults to false and is synced.
        val isAiChatPinned by lazy { "isAiChatPinned".withForkPrefix() }
        // Defaults to true and is synced.
        val isSummarizeUnreadButtonEnabled by lazy { "isSummarizeUnreadButtonEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isAiChatButtonEnabled by lazy { "isAiChatButtonEnabled".withForkPrefix() }
        // Defaults to false and is synced.
        val isTelegramStoriesFabEnabled by lazy { "isTelegramStoriesFabEnabled".withForkPrefix() }
        // Defaults to true, like the scan, saved messages and archive menu switches below.
        val isMenuThemeToggleEnabled by lazy { "isMenuThemeToggleEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isMenuScanQrEnabled by lazy { "isMenuScanQrEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isMenuSavedMessagesEnabled by lazy { "isMenuSavedMessagesEnabled".withForkPrefix() }
        // Defaults to true and is synced.
        val isMenuArchiveEnabled by lazy { "isMenuArchiveEnabled".withForkPrefix() }
        // Defaults to false; it is the only menu switch that starts off.
        val isMenuScrollToEndEnabled by lazy { "isMenuScrollToEndEnabled".withForkPrefix() }
        // Holds a string set of AiDialogType names. A missing key means every type.
        val aiSummaryDialogTypes by lazy { "aiSummaryDialogTypes".withForkPrefix() }
        // Holds a string set of AiDialogType names. A missing key means every type, as with the
        // summary set above.
        val aiChatButtonDialogTypes by lazy { "aiChatButtonDialogTypes".withForkPrefix() }
        // Holds a plain string. A missing key falls back to DEFAULT_STICKERS_SIZE_TYPE.
        val stickersSizeType by lazy { "stickersSizeType".withForkPrefix() }
        // Holds the SentMessageFontType name. A missing key is read as fromName(null).
        val sentMessageFont by lazy { "sentMessageFont".withForkPrefix() }
        // Holds the RoundVideoCameraType name. A missing key is read as fromName(null).
        val roundVideoCameraType by lazy { "roundVideoCameraType".withForkPrefix() }

        // A getter, so each access builds a new list of the 49 keys. The key strings themselves
        // stay cached by their lazy delegates.
        val all: List<String>
            get() = listOf(
                isSyncEnabled,
                isAccountMuted,
                isRevokeEnabledByDefault,
                isSilentSendingEnabled,
                isRememberLastDialogEnabled,
                isForwardsCounterInChannelsEnabled,
                isChannelBottomPanelVisible,
                isChannelWidePostsEnabled,
                isChannelPostViewsEnabled,
                isChannelPostTimeEnabled,
                isChannelPostAuthorEnabled,
                isChannelPostReactionsEnabled,
                isChannelPostCommentsEnabled,
                isChannelPostQuickForwardEnabled,
                isChannelPostSummaryButtonEnabled,
                isFilesOriginalNameSavingEnabled,
                isFilePreviewCaptionEnabled,
                isProxyButtonEnabled,
                isSearchPanelEnabled,
                isDialogsCompactModeEnabled,
                isHideKeyboardOnScrollInDialogEnabled,
                isDialogThemesEnabled,
                isCallsConfirmationEnabled,
                isDeleteCloudConfirmationEnabled,
                isSendingGifConfirmationEnabled,
                isSendingStickerConfirmationEnabled,
                isSpeakWithoutHoldEnabled,
                isVideoSpeakWithoutHoldEnabled,
                isAutoOpenForwardingOptionsEnabled,
                isMultiReplyEnabled,
                isCombineMessagesEnabled,
                isColoredRepliesEnabled,
                isMessageTimeSecondsEnabled,
                isMessageBookmarkButtonEnabled,
                isRoundVideoFullscreenButtonEnabled,
                isAiChatPinned,
                isSummarizeUnreadButtonEnabled,
                isAiChatButtonEnabled,
                isTelegramStoriesFabEnabled,
                isMenuThemeToggleEnabled,
                isMenuScanQrEnabled,
                isMenuSavedMessagesEnabled,
                isMenuArchiveEnabled,
                isMenuScrollToEndEnabled,
                aiSummaryDialogTypes,
                aiChatButtonDialogTypes,
                stickersSizeType,
                sentMessageFont,
                roundVideoCameraType,
            )
    }

    private companion object {
        /**
         * The fallback stored in settings when the stickers size key has never been written.
         */
        const val DEFAULT_STICKERS_SIZE_TYPE = "DEFAULT"
    }
}
