package com.dalsaLix.ui.ai.chat

/**
 * Forwards to the AI presenter's settings hint check.
 */
class CheckSettingsHintAction(
    private val sheet: AiChatBottomSheet,
) : () -> Unit {

    /**
     * The presenter is read on every call, so this follows the sheet's current chatActivity.
     */
    override fun invoke() {
        sheet.chatActivity.aiPresenter.checkAiChatSettingsHint()
    }
}
