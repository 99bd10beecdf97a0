/*
 * Converts the flat block of miscellaneous settings between the network response, the domain model
 * and the network request, one field at a time. Data comes in through mapToDomain when a synced
 * response is read and goes back out through mapToApi when the domain state is sent, so the two
 * functions form a round trip. Neither function keeps state or needs a call order; each builds a
 * new object from the receiver's properties. Every argument is a same-name copy with no
 * conversion, renaming or default value, including the two dialog-type collections and the sticker
 * size, font and camera values.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.OtherStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.OtherStateResponse
import com.dalsaLix.storage.domain.model.sync.OtherState

/**
 * Builds the domain state by passing each response property straight into the constructor argument
 * of the same name, so whatever the response holds reaches the domain unchanged, including null
 * where the types allow it. Because the arguments are named, their order here does not have to
 * match the constructor. A property that exists on both sides but is left out here is not carried
 * across. When a setting is added to the response and the domain model, add it here and in
 * mapToApi below so the two lists stay in step.
 */
fun OtherStateResponse.mapToDomain() =
    OtherState(
        isAccountMuted = isAccountMuted,
        isRevokeEnabledByDefault = isRevokeEnabledByDefault,
        isSilentSendingEnabled = isSilentSendingEnabled,
        isRememberLastDialogEnabled = isRememberLastDialogEnabled,
        isForwardsCounterInChannelsEnabled = isForwardsCounterInChannelsEnabled,
        isChannelBottomPanelVisible = isChannelBottomPanelVisible,
        isChannelWidePostsEnabled = isChannelWidePostsEnabled,
        isChannelPostViewsEnabled = isChannelPostViewsEnabled,
        isChannelPostTimeEnabled = isChannelPostTimeEnabled,
        isChannelPostAuthorEnabled = isChannelPostAuthorEnabled,
        isChannelPostReactionsEnabled = isChannelPostReactionsEnabled,
        isChannelPostCommentsEnabled = isChannelPostCommentsEnabled,
        isChannelPostQuickForwardEnabled = isChannelPostQuickForwardEnabled,
        isChannelPostSummaryButtonEnabled = isChannelPostSummaryButtonEnabled,
        isFilesOriginalNameSavingEnabled = isFilesOriginalNameSavingEnabled,
        isFilePreviewCaptionEnabled = isFilePreviewCaptionEnabled,
        isProxyButtonEnabled = isProxyButtonEnabled,
        isSearchPanelEnabled = isSearchPanelEnabled,
        isDialogsCompactModeEnabled = isDialogsCompactModeEnabled,
        isHideKeyboardOnScrollInDialogEnabled = isHideKeyboardOnScrollInDialogEnabled,
        isDialogThemesEnabled = isDialogThemesEnabled,
        isCallsConfirmationEnabled = isCallsConfirmationEnabled,
        isDeleteCloudConfirmationEnabled = isDeleteCloudConfirmationEnabled,
        isSendingGifConfirmationEnabled = isSendingGifConfirmationEnabled,
        isSendingStickerConfirmationEnabled = isSendingStickerConfirmationEnabled,
        isSpeakWithoutHoldEnabled = isSpeakWithoutHoldEnabled,
        isVideoSpeakWithoutHoldEnabled = isVideoSpeakWithoutHoldEnabled,
        isAutoOpenForwardingOptionsEnabled = isAutoOpenForwardingOptionsEnabled,
        isMultiReplyEnabled = isMultiReplyEnabled,
        isCombineMessagesEnabled = isCombineMessagesEnabled,
        isColoredRepliesEnabled = isColoredRepliesEnabled,
        isMessageTimeSecondsEnabled = isMessageTimeSecondsEnabled,
        isMessageBookmarkButtonEnabled = isMessageBookmarkButtonEnabled,
        isRoundVideoFullscreenButtonEnabled = isRoundVideoFullscreenButtonEnabled,
        isAiChatPinned = isAiChatPinned,
        isSummarizeUnreadButtonEnabled = isSummarizeUnreadButtonEnabled,
        isAiChatButtonEnabled = isAiChatButtonEnabled,
        aiSummaryDialogTypes = aiSummaryDialogTypes,
        aiChatButtonDialogTypes = aiChatButtonDialogTypes,
        isTelegramStoriesFabEnabled = isTelegramStoriesFabEnabled,
        isMenuThemeToggleEnabled = isMenuThemeToggleEnabled,
        isMenuScanQrEnabled = isMenuScanQrEnabled,
        isMenuSavedMessagesEnabled = isMenuSavedMessagesEnabled,
        isMenuArchiveEnabled = isMenuArchiveEnabled,
        isMenuScrollToEndEnabled = isMenuScrollToEndEnabled,
        stickersSizeType = stickersSizeType,
        sentMessageFont = sentMessageFont,
        roundVideoCameraType = roundVideoCameraType
    )

/**
 * Mirrors mapToDomain in the other direction, copying every domain property into the request under
 * the same name with no transformation. The lists in the two functions are identical, so a
 * response mapped to the domain and then back here gives a request whose fields equal the
 * response's. For example, isAccountMuted true stays true, and stickersSizeType keeps whatever
 * value arrived. Keep this list in line with the one above whenever a setting is added, removed or
 * renamed, because a setting that is missing from only one side breaks the round trip for that
 * setting.
 */
fun OtherState.mapToApi() =
    OtherStateRequest(
        isAccountMuted = isAccountMuted,
        isRevokeEnabledByDefault = isRevokeEnabledByDefault,
        isSilentSendingEnabled = isSilentSendingEnabled,
        isRememberLastDialogEnabled = isRememberLastDialogEnabled,
        isForwardsCounterInChannelsEnabled = isForwardsCounterInChannelsEnabled,
        isChannelBottomPanelVisible = isChannelBottomPanelVisible,
        isChannelWidePostsEnabled = isChannelWidePostsEnabled,
        isChannelPostViewsEnabled = isChannelPostViewsEnabled,
        isChannelPostTimeEnabled = isChannelPostTimeEnabled,
        isChannelPostAuthorEnabled = isChannelPostAuthorEnabled,
        isChannelPostReactionsEnabled = isChannelPostReactionsEnabled,
        isChannelPostCommentsEnabled = isChannelPostCommentsEnabled,
        isChannelPostQuickForwardEnabled = isChannelPostQuickForwardEnabled,
        isChannelPostSummaryButtonEnabled = isChannelPostSummaryButtonEnabled,
        isFilesOriginalNameSavingEnabled = isFilesOriginalNameSavingEnabled,
        isFilePreviewCaptionEnabled = isFilePreviewCaptionEnabled,
        isProxyButtonEnabled = isProxyButtonEnabled,
        isSearchPanelEnabled = isSearchPanelEnabled,
        isDialogsCompactModeEnabled = isDialogsCompactModeEnabled,
        isHideKeyboardOnScrollInDialogEnabled = isHideKeyboardOnScrollInDialogEnabled,
        isDialogThemesEnabled = isDialogThemesEnabled,
        isCallsConfirmationEnabled = isCallsConfirmationEnabled,
        isDeleteCloudConfirmationEnabled = isDeleteCloudConfirmationEnabled,
        isSendingGifConfirmationEnabled = isSendingGifConfirmationEnabled,
        isSendingStickerConfirmationEnabled = isSendingStickerConfirmationEnabled,
        isSpeakWithoutHoldEnabled = isSpeakWithoutHoldEnabled,
        isVideoSpeakWithoutHoldEnabled = isVideoSpeakWithoutHoldEnabled,
        isAutoOpenForwardingOptionsEnabled = isAutoOpenForwardingOptionsEnabled,
        isMultiReplyEnabled = isMultiReplyEnabled,
        isCombineMessagesEnabled = isCombineMessagesEnabled,
        isColoredRepliesEnabled = isColoredRepliesEnabled,
        isMessageTimeSecondsEnabled = isMessageTimeSecondsEnabled,
        isMessageBookmarkButtonEnabled = isMessageBookmarkButtonEnabled,
        isRoundVideoFullscreenButtonEnabled = isRoundVideoFullscreenButtonEnabled,
        isAiChatPinned = isAiChatPinned,
        isSummarizeUnreadButtonEnabled = isSummarizeUnreadButtonEnabled,
        isAiChatButtonEnabled = isAiChatButtonEnabled,
        aiSummaryDialogTypes = aiSummaryDialogTypes,
        aiChatButtonDialogTypes = aiChatButtonDialogTypes,
        isTelegramStoriesFabEnabled = isTelegramStoriesFabEnabled,
        isMenuThemeToggleEnabled = isMenuThemeToggleEnabled,
        isMenuScanQrEnabled = isMenuScanQrEnabled,
        isMenuSavedMessagesEnabled = isMenuSavedMessagesEnabled,
        isMenuArchiveEnabled = isMenuArchiveEnabled,
        isMenuScrollToEndEnabled = isMenuScrollToEndEnabled,
        stickersSizeType = stickersSizeType,
        sentMessageFont = sentMessageFont,
        roundVideoCameraType = roundVideoCameraType
    )
