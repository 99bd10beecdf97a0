/*
 * Defines the calls a presenter uses to drive chat message summarization, the AI chat panel, AI
 * credit balance and payment dialogs, and hints. Through Moxy, these calls reach a view-state
 * proxy that queues them as commands. By default a command is delivered once to the attached
 * views, or held until a view attaches, and then dropped. Three rendering methods instead keep
 * their latest call so it is replayed to every view that attaches later.
 */
package com.dalsaLix.ui.chat.ai

import com.dalsaLix.storage.domain.model.ai.AiBotChatAction
import com.dalsaLix.storage.domain.model.ai.AiCreditsAltPaymentData
import com.dalsaLix.storage.domain.model.ai.chat.AiChatPrompt
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.ui.ai.chat.AiChatMessageItem
import com.dalsaLix.ui.ai.chat.MenuItem
import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.StateStrategyType
import org.telegram.messenger.MessageObject

/**
 * Interface-level default for every method without its own annotation: the call runs once, waits
 * in the queue if no view is attached, and is removed after its first delivery, so a recreated
 * view does not see it again.
 */
@StateStrategyType(OneExecutionStateStrategy::class)
interface ChatAiView : BaseView {
    // Summarization
    fun setMinSummarizeMessagesCount(count: Int)
    fun showUnreadMessagesSummaryHint()
    fun onSummarizeSelectedMessagesError(summaryMessageId: Int)
    fun onSummarizeUnreadMessagesError()
    fun showSingleMessageLoader(messageId: Int)
    fun showSummarySuccessBulletin(message: String, hasAction: Boolean)
    fun showSummaryErrorBulletin(message: String, hasAction: Boolean)
    fun showAiCreditsBalanceDialog(balance: Float, analyticsOpenSource: AnalyticsEvent.AiBalanceOpenSource)
    fun showAiCreditsPurchaseDialog()
    fun showSummaryMessage(lastSummarizedMessage: MessageObject, summaryMessage: MessageObject, isLoading: Boolean)
    fun showLastCachedSummaryMessage(lastSummarizedMessageId: Int, lastSummarizedMessageGroupId: Long, summaryMessage: MessageObject)

    fun sendCommand(command: String)

    // Chat AI
    fun setupAiBotActions(actions: List<AiBotChatAction>)
    fun startAlternativePaymentFlow(altPaymentData: AiCreditsAltPaymentData)
    fun showLimitReachedDialog(type: Int)
    fun showAiChatDialog()
    fun showAiChatSendAfterFailConfirmationDialog(
        text: String, prompt: AiChatPrompt, replyToMessageObject: MessageObject?
    )

    fun clearAiChatInput()
    fun renderAiChatItems(
        items: List<AiChatMessageItem>, lastMessageId: Int, isLoading: Boolean, disabledMenuItemIds: List<String>
    )

    fun updateAiChatHistoryLoadingState(isLoading: Boolean)
    fun updateAiChatMenuItems(items: List<MenuItem>, historyItem: MenuItem.Option?)
    fun updateCheckedMenuItems(items: Map<String, String>)
    fun showAiChatSettingsHint()
    fun showAiChatAttachHistoryHint()
    fun showAiChatApplyResponseHint()
    /**
     * The latest call stays queued after delivery and is replayed on each attach, so a recreated
     * screen shows the current balance without a new presenter call.
     */
    @StateStrategyType(AddToEndSingleStrategy::class)
    fun renderAiCreditsBalance(balance: Float)

    @StateStrategyType(AddToEndSingleStrategy::class)
    fun renderMessageSummary(messageId: Int, newMessage: MessageObject?)

    @StateStrategyType(AddToEndSingleStrategy::class)
    fun renderSelectedAiPrompt(aiBotAction: AiBotChatAction)
}
