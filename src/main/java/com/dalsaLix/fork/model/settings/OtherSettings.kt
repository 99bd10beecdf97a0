package com.dalsaLix.fork.model.settings

import com.dalsaLix.fork.enums.AiDialogType
import com.dalsaLix.fork.enums.RoundVideoCameraType
import com.dalsaLix.fork.enums.SentMessageFontType
import com.dalsaLix.fork.model.settings.base.ISettings

/**
 * The account's other switches of the app: chats, channels, confirmations, AI buttons and menu
 * items. Each setter returns a changed copy.
 */
data class OtherSettings(
    val isSyncEnabled: Boolean,
    val isAccountMuted: Boolean,
    val isRevokeEnabledByDefault: Boolean,
    val isSilentSendingEnabled: Boolean,
    val isRememberLastDialogEnabled: Boolean,
    val isForwardsCounterInChannelsEnabled: Boolean,
    val isChannelBottomPanelVisible: Boolean,
    val isChannelWidePostsEnabled: Boolean,
    val isChannelPostViewsEnabled: Boolean,
    val isChannelPostTimeEnabled: Boolean,
    val isChannelPostAuthorEnabled: Boolean,
    val isChannelPostReactionsEnabled: Boolean,
    val isChannelPostCommentsEnabled: Boolean,
    val isChannelPostQuickForwardEnabled: Boolean,
    val isChannelPostSummaryButtonEnabled: Boolean,
    val isFilesOriginalNameSavingEnabled: Boolean,
    val isFilePreviewCaptionEnabled: Boolean,
    val isProxyButtonEnabled: Boolean,
    val isSearchPanelEnabled: Boolean,
    val isDialogsCompactModeEnabled: Boolean,
    val isHideKeyboardOnScrollInDialogEnabled: Boolean,
    val isDialogThemesEnabled: Boolean,
    val isCallsConfirmationEnabled: Boolean,
    val isDeleteCloudConfirmationEnabled: Boolean,
    val isSendingGifConfirmationEnabled: Boolean,
    val isSendingStickerConfirmationEnabled: Boolean,
    val isSpeakWithoutHoldEnabled: Boolean,
    val isVideoSpeakWithoutHoldEnabled: Boolean,
    val isAutoOpenForwardingOptionsEnabled: Boolean,
    val isMultiReplyEnabled: Boolean,
    val isCombineMessagesEnabled: Boolean,
    val isColoredRepliesEnabled: Boolean,
    val isMessageTimeSecondsEnabled: Boolean,
    val isMessageBookmarkButtonEnabled: Boolean,
    val isRoundVideoFullscreenButtonEnabled: Boolean,
    val isAiChatPinned: Boolean,
    val isSummarizeUnreadButtonEnabled: Boolean,
    val isAiChatButtonEnabled: Boolean,
    val isTelegramStoriesFabEnabled: Boolean,
    val isMenuThemeToggleEnabled: Boolean,
    val isMenuScanQrEnabled: Boolean,
    val isMenuSavedMessagesEnabled: Boolean,
    val isMenuArchiveEnabled: Boolean,
    val isMenuScrollToEndEnabled: Boolean,
    val aiSummaryDialogTypes: Set<AiDialogType>,
    val aiChatButtonDialogTypes: Set<AiDialogType>,
    val stickersSizeType: String,
    val sentMessageFont: SentMessageFontType,
    val roundVideoCameraType: RoundVideoCameraType,
    val appVersionRequiredUpdate: String = "",
) : ISettings {

    fun setAppVersionRequiredUpdate(value: String) = copy(appVersionRequiredUpdate = value)

    fun setSyncEnabled(value: Boolean) = copy(isSyncEnabled = value)
    fun toggleSyncEnabled() = setSyncEnabled(!isSyncEnabled)

    fun setAccountMuted(value: Boolean) = copy(isAccountMuted = value)
    fun toggleAccountMuted() = setAccountMuted(!isAccountMuted)

    fun setRevokeEnabledByDefault(value: Boolean) = copy(isRevokeEnabledByDefault = value)
    fun toggleRevokeEnabledByDefault() = setRevokeEnabledByDefault(!isRevokeEnabledByDefault)

    fun setSilentSendingEnabled(value: Boolean) = copy(isSilentSendingEnabled = value)
    fun toggleSilentSendingEnabled() = setSilentSendingEnabled(!isSilentSendingEnabled)

    fun setRememberLastDialogEnabled(value: Boolean) = copy(isRememberLastDialogEnabled = value)
    fun toggleRememberLastDialogEnabled() = setRememberLastDialogEnabled(!isRememberLastDialogEnabled)

    fun setForwardsCounterInChannelsEnabled(value: Boolean) = copy(isForwardsCounterInChannelsEnabled = value)
    fun toggleForwardsCounterInChannelsEnabled() = setForwardsCounterInChannelsEnabled(!isForwardsCounterInChannelsEnabled)

    fun setChannelBottomPanelVisible(value: Boolean) = copy(isChannelBottomPanelVisible = value)
    fun toggleChannelBottomPanelVisible() = setChannelBottomPanelVisible(!isChannelBottomPanelVisible)

    fun setChannelWidePostsEnabled(value: Boolean) = copy(isChannelWidePostsEnabled = value)
    fun toggleChannelWidePostsEnabled() = setChannelWidePostsEnabled(!isChannelWidePostsEnabled)

    fun setChannelPostViewsEnabled(value: Boolean) = copy(isChannelPostViewsEnabled = value)
    fun toggleChannelPostViewsEnabled() = setChannelPostViewsEnabled(!isChannelPostViewsEnabled)

    fun setChannelPostTimeEnabled(value: Boolean) = copy(isChannelPostTimeEnabled = value)
    fun toggleChannelPostTimeEnabled() = setChannelPostTimeEnabled(!isChannelPostTimeEnabled)

    fun setChannelPostAuthorEnabled(value: Boolean) = copy(isChannelPostAuthorEnabled = value)
    fun toggleChannelPostAuthorEnabled() = setChannelPostAuthorEnabled(!isChannelPostAuthorEnabled)

    fun setChannelPostReactionsEnabled(value: Boolean) = copy(isChannelPostReactionsEnabled = value)
    fun toggleChannelPostReactionsEnabled() = setChannelPostReactionsEnabled(!isChannelPostReactionsEnabled)

    fun setChannelPostCommentsEnabled(value: Boolean) = copy(isChannelPostCommentsEnabled = value)
    fun toggleChannelPostCommentsEnabled() = setChannelPostCommentsEnabled(!isChannelPostCommentsEnabled)

    fun setChannelPostQuickForwardEnabled(value: Boolean) = copy(isChannelPostQuickForwardEnabled = value)
    fun toggleChannelPostQuickForwardEnabled() = setChannelPostQuickForwardEnabled(!isChannelPostQuickForwardEnabled)

    fun setChannelPostSummaryButtonEnabled(value: Boolean) = copy(isChannelPostSummaryButtonEnabled = value)
    fun toggleChannelPostSummaryButtonEnabled() = setChannelPostSummaryButtonEnabled(!isChannelPostSummaryButtonEnabled)

    // The channel post info switches (views, forwards, time, author, reactions, comments), as one group.
    private val channelPostInfo
        get() = listOf(isChannelPostViewsEnabled, isForwardsCounterInChannelsEnabled, isChannelPostTimeEnabled,
            isChannelPostAuthorEnabled, isChannelPostReactionsEnabled, isChannelPostCommentsEnabled)
    val isAnyChannelPostInfoEnabled get() = channelPostInfo.any { it }
    val enabledChannelPostInfoCount get() = channelPostInfo.count { it }
    val totalChannelPostInfoCount get() = channelPostInfo.size

    // Enables all info switches when none is enabled, otherwise disables all of them
    fun toggleAllChannelPostInfoEnabled() = (!isAnyChannelPostInfoEnabled).let {
        copy(isChannelPostViewsEnabled = it, isForwardsCounterInChannelsEnabled = it, isChannelPostTimeEnabled = it,
            isChannelPostAuthorEnabled = it, isChannelPostReactionsEnabled = it, isChannelPostCommentsEnabled = it)
    }

    // The channel post buttons (bookmark, quick forward, summary), as one group.
    private val channelPostButtons
        get() = listOf(isMessageBookmarkButtonEnabled, isChannelPostQuickForwardEnabled, isChannelPostSummaryButtonEnabled)
    val isAnyChannelPostButtonEnabled get() = channelPostButtons.any { it }
    val enabledChannelPostButtonsCount get() = channelPostButtons.count { it }
    val totalChannelPostButtonsCount get() = channelPostButtons.size

    // Enables all buttons when none is enabled, otherwise disables all of them
    fun toggleAllChannelPostButtonsEnabled() = (!isAnyChannelPostButtonEnabled).let {
        copy(isMessageBookmarkButtonEnabled = it, isChannelPostQuickForwardEnabled = it, isChannelPostSummaryButtonEnabled = it)
    }

    fun setFilesOriginalNameSavingEnabled(value: Boolean) = copy(isFilesOriginalNameSavingEnabled = value)
    fun toggleFilesOriginalNameSavingEnabled() = setFilesOriginalNameSavingEnabled(!isFilesOriginalNameSavingEnabled)

    fun setFilePreviewCaptionEnabled(value: Boolean) = copy(isFilePreviewCaptionEnabled = value)
    fun toggleFilePreviewCaptionEnabled() = setFilePreviewCaptionEnabled(!isFilePreviewCaptionEnabled)

    fun setProxyButtonEnabled(value: Boolean) = copy(isProxyButtonEnabled = value)
    fun toggleProxyButtonEnabled() = setProxyButtonEnabled(!isProxyButtonEnabled)

    fun setSearchPanelEnabled(value: Boolean) = copy(isSearchPanelEnabled = value)
    fun toggleSearchPanelEnabled() = setSearchPanelEnabled(!isSearchPanelEnabled)

    fun setDialogsCompactModeEnabled(value: Boolean) = copy(isDialogsCompactModeEnabled = value)
    fun toggleDialogsCompactModeEnabled() = setDialogsCompactModeEnabled(!isDialogsCompactModeEnabled)

    fun setHideKeyboardOnScrollInDialogEnabled(value: Boolean) = copy(isHideKeyboardOnScrollInDialogEnabled = value)
    fun toggleHideKeyboardOnScrollInDialogEnabled() = setHideKeyboardOnScrollInDialogEnabled(!isHideKeyboardOnScrollInDialogEnabled)

    fun setDialogThemesEnabled(value: Boolean) = copy(isDialogThemesEnabled = value)
    fun toggleDialogThemesEnabled() = setDialogThemesEnabled(!isDialogThemesEnabled)

    fun setCallsConfirmationEnabled(value: Boolean) = copy(isCallsConfirmationEnabled = value)
    fun toggleCallsConfirmationEnabled() = setCallsConfirmationEnabled(!isCallsConfirmationEnabled)

    fun setDeleteCloudConfirmationEnabled(value: Boolean) = copy(isDeleteCloudConfirmationEnabled = value)
    fun toggleDeleteCloudConfirmationEnabled() = setDeleteCloudConfirmationEnabled(!isDeleteCloudConfirmationEnabled)

    fun setSendingGifConfirmationEnabled(value: Boolean) = copy(isSendingGifConfirmationEnabled = value)
    fun toggleSendingGifConfirmationEnabled() = setSendingGifConfirmationEnabled(!isSendingGifConfirmationEnabled)

    fun setSendingStickerConfirmationEnabled(value: Boolean) = copy(isSendingStickerConfirmationEnabled = value)
    fun toggleSendingStickerConfirmationEnabled() = setSendingStickerConfirmationEnabled(!isSendingStickerConfirmationEnabled)

    fun setSpeakWithoutHoldEnabled(value: Boolean) = copy(isSpeakWithoutHoldEnabled = value)
    fun toggleSpeakWithoutHoldEnabled() = setSpeakWithoutHoldEnabled(!isSpeakWithoutHoldEnabled)

    fun setVideoSpeakWithoutHoldEnabled(value: Boolean) = copy(isVideoSpeakWithoutHoldEnabled = value)
    fun toggleVideoSpeakWithoutHoldEnabled() = setVideoSpeakWithoutHoldEnabled(!isVideoSpeakWithoutHoldEnabled)

    fun setAutoOpenForwardingOptionsEnabled(value: Boolean) = copy(isAutoOpenForwardingOptionsEnabled = value)
    fun toggleAutoOpenForwardingOptionsEnabled() = setAutoOpenForwardingOptionsEnabled(!isAutoOpenForwardingOptionsEnabled)

    fun setMultiReplyEnabled(value: Boolean) = copy(isMultiReplyEnabled = value)
    fun toggleMultiReplyEnabled() = setMultiReplyEnabled(!isMultiReplyEnabled)

    fun setCombineMessagesEnabled(value: Boolean) = copy(isCombineMessagesEnabled = value)
    fun toggleCombineMessagesEnabled() = setCombineMessagesEnabled(!isCombineMessagesEnabled)

    fun setColoredRepliesEnabled(value: Boolean) = copy(isColoredRepliesEnabled = value)
    fun toggleColoredRepliesEnabled() = setColoredRepliesEnabled(!isColoredRepliesEnabled)

    fun setMessageTimeSecondsEnabled(value: Boolean) = copy(isMessageTimeSecondsEnabled = value)
    fun toggleMessageTimeSecondsEnabled() = setMessageTimeSecondsEnabled(!isMessageTimeSecondsEnabled)

    fun setMessageBookmarkButtonEnabled(value: Boolean) = copy(isMessageBookmarkButtonEnabled = value)
    fun toggleMessageBookmarkButtonEnabled() = setMessageBookmarkButtonEnabled(!isMessageBookmarkButtonEnabled)

    fun setRoundVideoFullscreenButtonEnabled(value: Boolean) = copy(isRoundVideoFullscreenButtonEnabled = value)
    fun toggleRoundVideoFullscreenButtonEnabled() = setRoundVideoFullscreenButtonEnabled(!isRoundVideoFullscreenButtonEnabled)

    fun setAiChatPinned(value: Boolean) = copy(isAiChatPinned = value)
    fun toggleAiChatPinned() = setAiChatPinned(!isAiChatPinned)

    fun setSummarizeUnreadButtonEnabled(value: Boolean) = copy(isSummarizeUnreadButtonEnabled = value)
    fun toggleSummarizeUnreadButtonEnabled() = setSummarizeUnreadButtonEnabled(!isSummarizeUnreadButtonEnabled)

    fun setAiChatButtonEnabled(value: Boolean) = copy(isAiChatButtonEnabled = value)
    fun toggleAiChatButtonEnabled() = setAiChatButtonEnabled(!isAiChatButtonEnabled)

    fun setTelegramStoriesFabEnabled(value: Boolean) = copy(isTelegramStoriesFabEnabled = value)
    fun toggleTelegramStoriesFabEnabled() = setTelegramStoriesFabEnabled(!isTelegramStoriesFabEnabled)

    fun setMenuThemeToggleEnabled(value: Boolean) = copy(isMenuThemeToggleEnabled = value)
    fun toggleMenuThemeToggleEnabled() = setMenuThemeToggleEnabled(!isMenuThemeToggleEnabled)

    fun setMenuScanQrEnabled(value: Boolean) = copy(isMenuScanQrEnabled = value)
    fun toggleMenuScanQrEnabled() = setMenuScanQrEnabled(!isMenuScanQrEnabled)

    fun setMenuSavedMessagesEnabled(value: Boolean) = copy(isMenuSavedMessagesEnabled = value)
    fun toggleMenuSavedMessagesEnabled() = setMenuSavedMessagesEnabled(!isMenuSavedMessagesEnabled)

    fun setMenuArchiveEnabled(value: Boolean) = copy(isMenuArchiveEnabled = value)
    fun toggleMenuArchiveEnabled() = setMenuArchiveEnabled(!isMenuArchiveEnabled)

    fun setMenuScrollToEndEnabled(value: Boolean) = copy(isMenuScrollToEndEnabled = value)
    fun toggleMenuScrollToEndEnabled() = setMenuScrollToEndEnabled(!isMenuScrollToEndEnabled)

    fun setAiSummaryDialogTypes(value: Set<AiDialogType>) = copy(aiSummaryDialogTypes = value)
    fun toggleAiSummaryDialogType(type: AiDialogType) =
        setAiSummaryDialogTypes(if (type in aiSummaryDialogTypes) aiSummaryDialogTypes - type else aiSummaryDialogTypes + type)

    fun setAiChatButtonDialogTypes(value: Set<AiDialogType>) = copy(aiChatButtonDialogTypes = value)
    fun toggleAiChatButtonDialogType(type: AiDialogType) =
        setAiChatButtonDialogTypes(if (type in aiChatButtonDialogTypes) aiChatButtonDialogTypes - type else aiChatButtonDialogTypes + type)

    fun setStickersSizeType(value: String) = copy(stickersSizeType = value)

    fun setSentMessageFont(value: SentMessageFontType) = copy(sentMessageFont = value)

    fun setRoundVideoCameraType(value: RoundVideoCameraType) = copy(roundVideoCameraType = value)
}
