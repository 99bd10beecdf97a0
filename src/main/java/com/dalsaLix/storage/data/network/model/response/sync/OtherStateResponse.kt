/*
 * Holds a flat set of optional settings flags, two lists of string keys and three string choices,
 * decoded with kotlinx.serialization. Each property is nullable and defaults to null, so a payload
 * may carry any subset of them and the rest stay null. The class has no behaviour of its own;
 * callers read its properties after decoding.
 */
package com.dalsaLix.storage.data.network.model.response.sync

import kotlinx.serialization.Serializable

/**
 * Because every constructor parameter has a default, the generated serializer treats each key as
 * optional: a missing key and an explicit JSON null both end up as null, so readers can't tell
 * them apart. The last three values and the list elements are kept as raw strings, so unexpected
 * values decode without error and must be checked by whoever reads them. It is a plain class
 * rather than a data class, so instances compare by identity and have no generated copy.
 */
@Serializable
class OtherStateResponse(
    val isAccountMuted: Boolean? = null,
    val isRevokeEnabledByDefault: Boolean? = null,
    val isSilentSendingEnabled: Boolean? = null,
    val isRememberLastDialogEnabled: Boolean? = null,
    val isForwardsCounterInChannelsEnabled: Boolean? = null,

    val isChannelBottomPanelVisible: Boolean? = null,
    val isChannelWidePostsEnabled: Boolean? = null,
    val isChannelPostViewsEnabled: Boolean? = null,
    val isChannelPostTimeEnabled: Boolean? = null,
    val isChannelPostAuthorEnabled: Boolean? = null,
    val isChannelPostReactionsEnabled: Boolean? = null,
    val isChannelPostCommentsEnabled: Boolean? = null,
    val isChannelPostQuickForwardEnabled: Boolean? = null,
    val isChannelPostSummaryButtonEnabled: Boolean? = null,

    val isFilesOriginalNameSavingEnabled: Boolean? = null,
    val isFilePreviewCaptionEnabled: Boolean? = null,

    val isProxyButtonEnabled: Boolean? = null,
    val isSearchPanelEnabled: Boolean? = null,
    val isDialogsCompactModeEnabled: Boolean? = null,
    val isHideKeyboardOnScrollInDialogEnabled: Boolean? = null,
    val isDialogThemesEnabled: Boolean? = null,

    val isCallsConfirmationEnabled: Boolean? = null,
    val isDeleteCloudConfirmationEnabled: Boolean? = null,
    val isSendingGifConfirmationEnabled: Boolean? = null,
    val isSendingStickerConfirmationEnabled: Boolean? = null,

    val isSpeakWithoutHoldEnabled: Boolean? = null,
    val isVideoSpeakWithoutHoldEnabled: Boolean? = null,
    val isAutoOpenForwardingOptionsEnabled: Boolean? = null,
    val isMultiReplyEnabled: Boolean? = null,
    val isCombineMessagesEnabled: Boolean? = null,
    val isColoredRepliesEnabled: Boolean? = null,
    val isMessageTimeSecondsEnabled: Boolean? = null,
    val isMessageBookmarkButtonEnabled: Boolean? = null,
    val isRoundVideoFullscreenButtonEnabled: Boolean? = null,

    val isAiChatPinned: Boolean? = null,
    val isSummarizeUnreadButtonEnabled: Boolean? = null,
    val isAiChatButtonEnabled: Boolean? = null,
    val aiSummaryDialogTypes: List<String>? = null,
    val aiChatButtonDialogTypes: List<String>? = null,

    val isTelegramStoriesFabEnabled: Boolean? = null,

    val isMenuThemeToggleEnabled: Boolean? = null,
    val isMenuScanQrEnabled: Boolean? = null,
    val isMenuSavedMessagesEnabled: Boolean? = null,
    val isMenuArchiveEnabled: Boolean? = null,
    val isMenuScrollToEndEnabled: Boolean? = null,

    val stickersSizeType: String? = null,
    val sentMessageFont: String? = null,
    val roundVideoCameraType: String? = null
)
