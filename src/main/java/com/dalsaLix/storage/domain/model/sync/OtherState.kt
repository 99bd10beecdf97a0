/*
 * Holds one snapshot of many sync settings, mostly on/off flags plus two lists of dialog type
 * strings and three string choices, each nullable and null by default. A caller fills the mutable
 * properties one at a time, by constructor arguments or by assigning them later, and then asks
 * isNotValidState whether the snapshot is complete. A null value means "not provided", not "off":
 * false is a real value and counts as present. The IFeatureSyncState interface is the only link to
 * the rest of the program that this file shows, through the single validity check.
 */
package com.dalsaLix.storage.domain.model.sync

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

/**
 * Every property is a var with a null default, so OtherState() with no arguments is legal and
 * yields a snapshot that isNotValidState reports as invalid. Named arguments let a caller set any
 * subset of properties. Values can still change after construction, so a completeness check only
 * holds until the next assignment.
 */
class OtherState(
    var isAccountMuted: Boolean? = null,
    var isRevokeEnabledByDefault: Boolean? = null,
    var isSilentSendingEnabled: Boolean? = null,
    var isRememberLastDialogEnabled: Boolean? = null,
    var isForwardsCounterInChannelsEnabled: Boolean? = null,
    var isChannelBottomPanelVisible: Boolean? = null,
    var isChannelWidePostsEnabled: Boolean? = null,
    var isChannelPostViewsEnabled: Boolean? = null,
    var isChannelPostTimeEnabled: Boolean? = null,
    var isChannelPostAuthorEnabled: Boolean? = null,
    var isChannelPostReactionsEnabled: Boolean? = null,
    var isChannelPostCommentsEnabled: Boolean? = null,
    var isChannelPostQuickForwardEnabled: Boolean? = null,
    var isChannelPostSummaryButtonEnabled: Boolean? = null,
    var isFilesOriginalNameSavingEnabled: Boolean? = null,
    var isFilePreviewCaptionEnabled: Boolean? = null,
    var isProxyButtonEnabled: Boolean? = null,
    var isSearchPanelEnabled: Boolean? = null,
    var isDialogsCompactModeEnabled: Boolean? = null,
    var isHideKeyboardOnScrollInDialogEnabled: Boolean? = null,
    var isDialogThemesEnabled: Boolean? = null,
    // Calls
    var isCallsConfirmationEnabled: Boolean? = null,
    // Dialog
    var isDeleteCloudConfirmationEnabled: Boolean? = null,
    var isSendingGifConfirmationEnabled: Boolean? = null,
    var isSendingStickerConfirmationEnabled: Boolean? = null,
    var isSpeakWithoutHoldEnabled: Boolean? = null,
    var isVideoSpeakWithoutHoldEnabled: Boolean? = null,
    var isAutoOpenForwardingOptionsEnabled: Boolean? = null,
    var isMultiReplyEnabled: Boolean? = null,
    var isCombineMessagesEnabled: Boolean? = null,
    var isColoredRepliesEnabled: Boolean? = null,
    var isMessageTimeSecondsEnabled: Boolean? = null,
    var isMessageBookmarkButtonEnabled: Boolean? = null,
    var isRoundVideoFullscreenButtonEnabled: Boolean? = null,
    // AI Chat
    var isAiChatPinned: Boolean? = null,
    var isSummarizeUnreadButtonEnabled: Boolean? = null,
    var isAiChatButtonEnabled: Boolean? = null,
    var aiSummaryDialogTypes: List<String>? = null,
    var aiChatButtonDialogTypes: List<String>? = null,
    // Menu drawer
    var isTelegramStoriesFabEnabled: Boolean? = null,
    var isMenuThemeToggleEnabled: Boolean? = null,
    var isMenuScanQrEnabled: Boolean? = null,
    var isMenuSavedMessagesEnabled: Boolean? = null,
    var isMenuArchiveEnabled: Boolean? = null,
    var isMenuScrollToEndEnabled: Boolean? = null,
    // Changer State
    var stickersSizeType: String? = null,
    var sentMessageFont: String? = null,
    var roundVideoCameraType: String? = null
) : IFeatureSyncState {
    // Returns true when at least one property is still null, and false only when every constructor
    // property has a value. The comparison checks for null only, so values that are present but
    // empty also pass: an emptyList() for aiSummaryDialogTypes or an empty string for
    // sentMessageFont counts as set. Each new constructor property must also be added to this
    // check; otherwise a snapshot missing that value would still pass as valid.
    override fun isNotValidState(): Boolean {
        // The || chain stops at the first null it meets and returns true, so its order does not
        // change the result. For example, if every property is set except roundVideoCameraType,
        // every earlier test is false and the last one returns true. If every property holds a
        // value, even if every flag is false, the whole expression is false and the state counts
        // as valid.
        return isAccountMuted == null ||
                isRevokeEnabledByDefault == null ||
                isSilentSendingEnabled == null ||
                isRememberLastDialogEnabled == null ||
                isForwardsCounterInChannelsEnabled == null ||
                isChannelBottomPanelVisible == null ||
                isChannelWidePostsEnabled == null ||
                isChannelPostViewsEnabled == null ||
                isChannelPostTimeEnabled == null ||
                isChannelPostAuthorEnabled == null ||
                isChannelPostReactionsEnabled == null ||
                isChannelPostCommentsEnabled == null ||
                isChannelPostQuickForwardEnabled == null ||
                isChannelPostSummaryButtonEnabled == null ||
                isFilesOriginalNameSavingEnabled == null ||
                isFilePreviewCaptionEnabled == null ||
                isProxyButtonEnabled == null ||
                isSearchPanelEnabled == null ||
                isDialogsCompactModeEnabled == null ||
                isHideKeyboardOnScrollInDialogEnabled == null ||
                isDialogThemesEnabled == null ||
                isCallsConfirmationEnabled == null ||
                isDeleteCloudConfirmationEnabled == null ||
                isSendingGifConfirmationEnabled == null ||
                isSendingStickerConfirmationEnabled == null ||
                isSpeakWithoutHoldEnabled == null ||
                isVideoSpeakWithoutHoldEnabled == null ||
                isAutoOpenForwardingOptionsEnabled == null ||
                isMultiReplyEnabled == null ||
                isCombineMessagesEnabled == null ||
                isColoredRepliesEnabled == null ||
                isMessageTimeSecondsEnabled == null ||
                isMessageBookmarkButtonEnabled == null ||
                isRoundVideoFullscreenButtonEnabled == null ||
                isAiChatPinned == null ||
                isSummarizeUnreadButtonEnabled == null ||
                isAiChatButtonEnabled == null ||
                aiSummaryDialogTypes == null ||
                aiChatButtonDialogTypes == null ||
                isTelegramStoriesFabEnabled == null ||
                isMenuThemeToggleEnabled == null ||
                isMenuScanQrEnabled == null ||
                isMenuSavedMessagesEnabled == null ||
                isMenuArchiveEnabled == null ||
                isMenuScrollToEndEnabled == null ||
                stickersSizeType == null ||
                sentMessageFont == null ||
                roundVideoCameraType == null
    }
}
