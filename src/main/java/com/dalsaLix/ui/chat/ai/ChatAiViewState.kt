/*
 * Implements the chat AI view as a Moxy view state that stands between the presenter and the real
 * views. Each interface method wraps its arguments in a matching inner command and passes it to
 * the command queue before delivery. It then forwards the call to every attached view and reports
 * completion, and the strategy named in the command decides whether the queue keeps it. When no
 * view is attached, a method returns right after queueing, and the queue later replays pending
 * commands through their apply methods once a view attaches. The last three overrides come from
 * BaseView and follow the same path.
 */
package com.dalsaLix.ui.chat.ai

import com.dalsaLix.storage.domain.model.ai.AiBotChatAction
import com.dalsaLix.storage.domain.model.ai.AiCreditsAltPaymentData
import com.dalsaLix.storage.domain.model.ai.chat.AiChatPrompt
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.ui.ai.chat.AiChatMessageItem
import com.dalsaLix.ui.ai.chat.MenuItem
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import org.telegram.messenger.MessageObject

/**
 * Presenters hold this object as their view. The inherited views collection holds every currently
 * attached view, which can be more than one, so each call reaches all of them in iteration order.
 */
class `ChatAiView$$State` : MvpViewState<ChatAiView>(), ChatAiView {
    // Summarization
    override fun setMinSummarizeMessagesCount(count: Int) {
        val command = SetMinSummarizeMessagesCountCommand(count)
        // beforeApply runs before the attached-view check, so the command is recorded even when
        // nothing is attached. With OneExecutionStateStrategy this appends it to the end of the
        // queue.
        this.viewCommands.beforeApply(command)
        // With no view attached, the method stops here and afterApply is skipped. The one-shot
        // command therefore stays queued until a view attaches and receives it through apply.
        if (hasNotView()) return
        for (view in views) {
            view.setMinSummarizeMessagesCount(count)
        }

        // For OneExecutionStateStrategy, afterApply removes the command from the queue again, so a
        // view that attaches later is not given this count a second time.
        this.viewCommands.afterApply(command)

    }

    override fun showUnreadMessagesSummaryHint() {
        // The hint command has no arguments. If several hint calls arrive while no view is
        // attached, each is queued separately and all are delivered in order on attach, because
        // OneExecutionStateStrategy does not merge repeated commands.
        val command = ShowUnreadMessagesSummaryHintCommand()
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showUnreadMessagesSummaryHint()
        }

        this.viewCommands.afterApply(command)
    }

    override fun onSummarizeSelectedMessagesError(summaryMessageId: Int) {
        // The id is kept in the command, so an error raised while detached is still delivered with
        // the same id once a view attaches.
        val command = OnSummarizeSelectedMessagesErrorCommand(summaryMessageId)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.onSummarizeSelectedMessagesError(summaryMessageId)
        }

        this.viewCommands.afterApply(command)
    }

    override fun onSummarizeUnreadMessagesError() {
        val command = OnSummarizeUnreadMessagesErrorCommand()
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.onSummarizeUnreadMessagesError()
        }

        this.viewCommands.afterApply(command)
    }

    override fun showSingleMessageLoader(messageId: Int) {
        val command = ShowSingleMessageLoaderCommand(messageId)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showSingleMessageLoader(messageId)
        }

        this.viewCommands.afterApply(command)
    }

    override fun showSummarySuccessBulletin(message: String, hasAction: Boolean) {
        val command = ShowSummarySuccessBulletinCommand(message, hasAction)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showSummarySuccessBulletin(message, hasAction)
        }

        this.viewCommands.afterApply(command)
    }

    override fun showSummaryErrorBulletin(message: String, hasAction: Boolean) {
        val command = ShowSummaryErrorBulletinCommand(message, hasAction)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showSummaryErrorBulletin(message, hasAction)
        }

        this.viewCommands.afterApply(command)
    }

    override fun showAiCreditsBalanceDialog(
        balance: Float, analyticsOpenSource: AnalyticsEvent.AiBalanceOpenSource,
    ) {
        // The balance is a Float captured at call time. A queued dialog command keeps this number
        // even if renderAiCreditsBalance is called with a newer balance before a view attaches.
        val command = ShowAiCreditsBalanceDialogCommand(balance, analyticsOpenSource)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showAiCreditsBalanceDialog(balance, analyticsOpenSource)
        }

        this.viewCommands.afterApply(command)
    }

    override fun showAiCreditsPurchaseDialog() {
        val command = ShowAiCreditsPurchaseDialogCommand()
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showAiCreditsPurchaseDialog()
        }

        this.viewCommands.afterApply(command)
    }

    override fun showSummaryMessage(
        lastSummarizedMessage: MessageObject, summaryMessage: MessageObject, isLoading: Boolean,
    ) {
        // The two MessageObject references are stored, not copied. A queued command therefore
        // hands the view those same objects in whatever state they are in when it is finally
        // applied.
        val command = ShowSummaryMessageCommand(lastSummarizedMessage, summaryMessage, isLoading)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showSummaryMessage(lastSummarizedMessage, summaryMessage, isLoading)
        }

        this.viewCommands.afterApply(command)
    }

    override fun showLastCachedSummaryMessage(
        lastSummarizedMessageId: Int, lastSummarizedMessageGroupId: Long, summaryMessage: MessageObject,
    ) {
        // This variant identifies the summarized message by an Int id and a Long group id rather
        // than by object. Both are stored unchanged next to the summary message.
        val command = ShowLastCachedSummaryMessageCommand(
            lastSummarizedMessageId, lastSummarizedMessageGroupId, summaryMessage
        )
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showLastCachedSummaryMessage(lastSummarizedMessageId, lastSummarizedMessageGroupId, summaryMessage)
        }

        this.viewCommands.afterApply(command)
    }

    override fun sendCommand(command: String) {
        // This local val shadows the command parameter. From here on, command is the
        // SendCommandCommand, and the string is read back through command.command when forwarding.
        val command = SendCommandCommand(command)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.sendCommand(command.command)
        }

        this.viewCommands.afterApply(command)
    }


    // Chat AI
    override fun setupAiBotActions(actions: List<AiBotChatAction>) {
        // The list reference is stored as passed. If the caller still mutates the list it handed
        // over, a queued command delivers the mutated contents.
        val command = SetupAiBotActionsCommand(actions)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.setupAiBotActions(actions)
        }

        this.viewCommands.afterApply(command)
    }

    override fun startAlternativePaymentFlow(altPaymentData: AiCreditsAltPaymentData) {
        val command = StartAlternativePaymentFlowCommand(altPaymentData)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.startAlternativePaymentFlow(altPaymentData)
        }

        this.viewCommands.afterApply(command)
    }

    override fun showLimitReachedDialog(type: Int) {
        // The Int type is forwarded unchanged; no range or value check is made here.
        val command = ShowLimitReachedDialogCommand(type)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showLimitReachedDialog(type)
        }

        this.viewCommands.afterApply(command)
    }

    override fun showAiChatDialog() {
        val command = ShowAiChatDialogCommand()
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showAiChatDialog()
        }

        this.viewCommands.afterApply(command)
    }

    override fun showAiChatSendAfterFailConfirmationDialog(
        text: String, prompt: AiChatPrompt, replyToMessageObject: MessageObject?,
    ) {
        // All three values are stored, including a null replyToMessageObject. A dialog requested
        // while detached therefore opens with the same text, prompt and reply target when a view
        // attaches.
        val command = ShowAiChatSendAfterFailConfirmationDialogCommand(text, prompt, replyToMessageObject)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showAiChatSendAfterFailConfirmationDialog(text, prompt, replyToMessageObject)
        }

        this.viewCommands.afterApply(command)
    }

    override fun clearAiChatInput() {
        val command = ClearAiChatInputCommand()
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.clearAiChatInput()
        }

        this.viewCommands.afterApply(command)
    }

    override fun renderAiChatItems(
        items: List<AiChatMessageItem>, lastMessageId: Int, isLoading: Boolean, disabledMenuItemIds: List<String>,
    ) {
        // All four arguments travel in one command. Because this uses OneExecutionStateStrategy,
        // several render calls made while detached are all queued, and each is delivered in turn
        // when a view attaches.
        val command = RenderAiChatItemsCommand(items, lastMessageId, isLoading, disabledMenuItemIds)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.renderAiChatItems(items, lastMessageId, isLoading, disabledMenuItemIds)
        }

        this.viewCommands.afterApply(command)
    }

    override fun updateAiChatHistoryLoadingState(isLoading: Boolean) {
        val command = UpdateAiChatHistoryLoadingStateCommand(isLoading)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.updateAiChatHistoryLoadingState(isLoading)
        }

        this.viewCommands.afterApply(command)
    }

    override fun updateAiChatMenuItems(items: List<MenuItem>, historyItem: MenuItem.Option?) {
        // historyItem may be null; it is stored and forwarded without a check.
        val command = UpdateAiChatMenuItemsCommand(items, historyItem)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.updateAiChatMenuItems(items, historyItem)
        }

        this.viewCommands.afterApply(command)
    }

    override fun updateCheckedMenuItems(items: Map<String, String>) {
        // The map is forwarded as given, and an empty map passes through like any other.
        val command = UpdateCheckedMenuItemsCommand(items)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.updateCheckedMenuItems(items)
        }

        this.viewCommands.afterApply(command)
    }

    override fun showAiChatSettingsHint() {
        val command = ShowAiChatSettingsHintCommand()
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showAiChatSettingsHint()
        }

        this.viewCommands.afterApply(command)
    }

    override fun showAiChatAttachHistoryHint() {
        val command = ShowAiChatAttachHistoryHintCommand()
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showAiChatAttachHistoryHint()
        }

        this.viewCommands.afterApply(command)
    }

    override fun showAiChatApplyResponseHint() {
        val command = ShowAiChatApplyResponseHintCommand()
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showAiChatApplyResponseHint()
        }

        this.viewCommands.afterApply(command)
    }

    override fun renderAiCreditsBalance(balance: Float) {
        // ChatAiView declares this method with AddToEndSingleStrategy, so beforeApply drops any
        // earlier queued balance command before appending this one. For example, calls with 10f
        // and then 7.5f while detached leave only 7.5f queued, and the attaching view receives
        // 7.5f.
        val command = RenderAiCreditsBalanceCommand(balance)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            // command.balance holds the same value as the balance parameter.
            view.renderAiCreditsBalance(command.balance)
        }

        // Under AddToEndSingleStrategy, afterApply leaves the command queued, so the latest
        // balance is replayed to every view that attaches afterwards.
        this.viewCommands.afterApply(command)
    }

    override fun renderMessageSummary(messageId: Int, newMessage: MessageObject?) {
        // Only the newest renderMessageSummary survives in the queue, whatever its messageId.
        // After calls for message 5 and then message 9 while detached, only the call for 9 is kept
        // and replayed.
        val command = RenderMessageSummaryCommand(messageId, newMessage)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.renderMessageSummary(messageId, newMessage)
        }

        this.viewCommands.afterApply(command)
    }

    override fun renderSelectedAiPrompt(aiBotAction: AiBotChatAction) {
        // The selected action stays queued after delivery, so a recreated view is handed the last
        // selected prompt again.
        val command = RenderSelectedAiPromptCommand(aiBotAction)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.renderSelectedAiPrompt(aiBotAction)
        }

        this.viewCommands.afterApply(command)
    }

    /**
     * This method is declared in BaseView rather than ChatAiView, yet it is routed through the
     * same queue with a one-shot strategy. A toast requested while detached therefore appears
     * once, when a view attaches.
     */
    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showToast(text)
        }

        this.viewCommands.afterApply(command)
    }

    override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
        // The nullable Disposable is stored in the command and reaches the view as the same
        // reference, including when it is null.
        val command = ShowLoadingDialogCommand(show, cancellable, disposable)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showLoadingDialog(show, cancellable, disposable)
        }

        this.viewCommands.afterApply(command)
    }

    override fun showErrorBulletin(message: String) {
        val command = ShowErrorBulletin1Command(message)
        this.viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showErrorBulletin(message)
        }

        this.viewCommands.afterApply(command)
    }


    /**
     * Each inner command records one call's arguments in vals and replays that call through apply.
     * The string given to ViewCommand is its tag, and the class object names the strategy the
     * queue uses for it.
     */
    inner class SetMinSummarizeMessagesCountCommand(val count: Int) : ViewCommand<ChatAiView>(
        "setMinSummarizeMessagesCount", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.setMinSummarizeMessagesCount(count)
        }
    }

    inner class ShowUnreadMessagesSummaryHintCommand : ViewCommand<ChatAiView>(
        "showUnreadMessagesSummaryHint", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.showUnreadMessagesSummaryHint()
        }
    }

    inner class OnSummarizeSelectedMessagesErrorCommand(val summaryMessageId: Int) : ViewCommand<ChatAiView>(
        "onSummarizeSelectedMessagesError", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.onSummarizeSelectedMessagesError(summaryMessageId)
        }
    }

    inner class OnSummarizeUnreadMessagesErrorCommand : ViewCommand<ChatAiView>(
        "onSummarizeUnreadMessagesError", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.onSummarizeUnreadMessagesError()
        }
    }

    inner class ShowSingleMessageLoaderCommand(val messageId: Int) : ViewCommand<ChatAiView>(
        "showSingleMessageLoader", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.showSingleMessageLoader(messageId)
        }
    }

    inner class ShowSummarySuccessBulletinCommand(val message: String, val hasAction: Boolean) :
        ViewCommand<ChatAiView>(
            "showSummarySuccessBulletin", OneExecutionStateStrategy::class.java
        ) {
        override fun apply(view: ChatAiView) {
            view.showSummarySuccessBulletin(message, hasAction)
        }
    }

    inner class ShowSummaryErrorBulletinCommand(val message: String, val hasAction: Boolean) : ViewCommand<ChatAiView>(
        "showSummaryErrorBulletin", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.showSummaryErrorBulletin(message, hasAction)
        }
    }

    inner class ShowAiCreditsBalanceDialogCommand(
        val balance: Float, val analyticsOpenSource: AnalyticsEvent.AiBalanceOpenSource,
    ) : ViewCommand<ChatAiView>("showAiCreditsBalanceDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatAiView) {
            view.showAiCreditsBalanceDialog(balance, analyticsOpenSource)
        }
    }

    inner class ShowAiCreditsPurchaseDialogCommand : ViewCommand<ChatAiView>(
        "showAiCreditsPurchaseDialog", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.showAiCreditsPurchaseDialog()
        }
    }

    inner class ShowSummaryMessageCommand(
        val lastSummarizedMessage: MessageObject, val summaryMessage: MessageObject, val isLoading: Boolean,
    ) : ViewCommand<ChatAiView>("showSummaryMessage", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatAiView) {
            view.showSummaryMessage(lastSummarizedMessage, summaryMessage, isLoading)
        }
    }

    inner class ShowLastCachedSummaryMessageCommand(
        val lastSummarizedMessageId: Int, val lastSummarizedMessageGroupId: Long, val summaryMessage: MessageObject,
    ) : ViewCommand<ChatAiView>("showLastCachedSummaryMessage", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatAiView) {
            view.showLastCachedSummaryMessage(lastSummarizedMessageId, lastSummarizedMessageGroupId, summaryMessage)
        }
    }

    /**
     * Here command is the constructor property holding the text to send. It is unrelated to the
     * shadowing local val inside sendCommand.
     */
    inner class SendCommandCommand(val command: String) : ViewCommand<ChatAiView>(
        "sendCommand", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.sendCommand(command)
        }
    }

    inner class SetupAiBotActionsCommand(val actions: List<AiBotChatAction>) : ViewCommand<ChatAiView>(
        "setupAiBotActions", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.setupAiBotActions(actions)
        }
    }

    inner class StartAlternativePaymentFlowCommand(val altPaymentData: AiCreditsAltPaymentData) :
        ViewCommand<ChatAiView>("startAlternativePaymentFlow", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatAiView) {
            view.startAlternativePaymentFlow(altPaymentData)
        }
    }

    inner class ShowLimitReachedDialogCommand(val type: Int) : ViewCommand<ChatAiView>(
        "showLimitReachedDialog", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.showLimitReachedDialog(type)
        }
    }

    inner class ShowAiChatDialogCommand : ViewCommand<ChatAiView>(
        "showAiChatDialog", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.showAiChatDialog()
        }
    }

    inner class ShowAiChatSendAfterFailConfirmationDialogCommand(
        val text: String, val prompt: AiChatPrompt, val replyToMessageObject: MessageObject?,
    ) : ViewCommand<ChatAiView>("showAiChatSendAfterFailConfirmationDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatAiView) {
            view.showAiChatSendAfterFailConfirmationDialog(text, prompt, replyToMessageObject)
        }
    }

    inner class ClearAiChatInputCommand : ViewCommand<ChatAiView>(
        "clearAiChatInput", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.clearAiChatInput()
        }
    }

    /**
     * The four values are applied together in a single call. A replay therefore never separates
     * the items from their matching lastMessageId, loading flag and disabled menu ids.
     */
    inner class RenderAiChatItemsCommand(
        val items: List<AiChatMessageItem>,
        val lastMessageId: Int,
        val isLoading: Boolean,
        val disabledMenuItemIds: List<String>,
    ) : ViewCommand<ChatAiView>(
        "renderAiChatItems", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.renderAiChatItems(items, lastMessageId, isLoading, disabledMenuItemIds)
        }
    }

    inner class UpdateAiChatHistoryLoadingStateCommand(val isLoading: Boolean) : ViewCommand<ChatAiView>(
        "updateAiChatHistoryLoadingState", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.updateAiChatHistoryLoadingState(isLoading)
        }
    }

    inner class UpdateAiChatMenuItemsCommand(val items: List<MenuItem>, val historyItem: MenuItem.Option?) :
        ViewCommand<ChatAiView>("updateAiChatMenuItems", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatAiView) {
            view.updateAiChatMenuItems(items, historyItem)
        }
    }

    inner class UpdateCheckedMenuItemsCommand(val items: Map<String, String>) : ViewCommand<ChatAiView>(
        "updateCheckedMenuItems", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.updateCheckedMenuItems(items)
        }
    }

    inner class ShowAiChatSettingsHintCommand : ViewCommand<ChatAiView>(
        "showAiChatSettingsHint", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.showAiChatSettingsHint()
        }
    }

    inner class ShowAiChatAttachHistoryHintCommand : ViewCommand<ChatAiView>(
        "showAiChatAttachHistoryHint", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.showAiChatAttachHistoryHint()
        }
    }

    inner class ShowAiChatApplyResponseHintCommand : ViewCommand<ChatAiView>(
        "showAiChatApplyResponseHint", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.showAiChatApplyResponseHint()
        }
    }

    /**
     * The queue reads the strategy from this constructor argument, not from the interface
     * annotation. To keep the replay behaviour consistent, it has to stay in line with the
     * AddToEndSingleStrategy declared on ChatAiView.renderAiCreditsBalance.
     */
    inner class RenderAiCreditsBalanceCommand(val balance: Float) : ViewCommand<ChatAiView>(
        "renderAiCreditsBalance", AddToEndSingleStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.renderAiCreditsBalance(balance)
        }
    }

    /**
     * newMessage stays nullable, and a null value is stored and replayed like any other.
     */
    inner class RenderMessageSummaryCommand(val messageId: Int, val newMessage: MessageObject?) :
        ViewCommand<ChatAiView>("renderMessageSummary", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ChatAiView) {
            view.renderMessageSummary(messageId, newMessage)
        }
    }

    /**
     * It uses AddToEndSingleStrategy, matching the annotation on renderSelectedAiPrompt, so only
     * the newest selection is kept.
     */
    inner class RenderSelectedAiPromptCommand(val aiBotAction: AiBotChatAction) :
        ViewCommand<ChatAiView>("renderSelectedAiPrompt", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ChatAiView) {
            view.renderSelectedAiPrompt(aiBotAction)
        }
    }

    /**
     * Commands for BaseView methods are declared here too. The queue can therefore order and
     * replay them in one list together with the chat-specific commands.
     */
    inner class ShowToastCommand(val text: String) : ViewCommand<ChatAiView>(
        "showToast", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.showToast(text)
        }
    }

    /**
     * The Disposable is kept under the name actionToCancel, but apply passes the same reference
     * the presenter gave to showLoadingDialog.
     */
    inner class ShowLoadingDialogCommand(val show: Boolean, val cancellable: Boolean, val actionToCancel: Disposable?) :
        ViewCommand<ChatAiView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatAiView) {
            view.showLoadingDialog(show, cancellable, actionToCancel)
        }
    }

    /**
     * The tag string is showErrorBulletin, matching the view method this command calls, while the
     * class name carries a numeric suffix.
     */
    inner class ShowErrorBulletin1Command(val message: String) : ViewCommand<ChatAiView>(
        "showErrorBulletin", OneExecutionStateStrategy::class.java
    ) {
        override fun apply(view: ChatAiView) {
            view.showErrorBulletin(message)
        }
    }
}
