/*
 * Moxy view state for ChatView: the presenter calls these methods instead of the screen, and each
 * one records a command and forwards it to the attached views. Every override follows one order:
 * build the command, let viewCommands.beforeApply store it under its strategy, stop if no view is
 * attached, call each view, then run afterApply. The two message-loader commands and the two
 * bot-ad commands use AddToEndSingleStrategy and stay stored for every later attach; all the
 * others use OneExecutionStateStrategy and are kept only until delivered.
 */
package com.dalsaLix.ui.chat

import android.text.SpannableStringBuilder
import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.model.translation.TranslationLanguageUiModel
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import org.telegram.messenger.MessageObject

/**
 * The ChatView commands that the presenter sends: each is kept by its strategy and replayed to a
 * view that attaches later (the form that Moxy's annotation processor writes).
 */
class `ChatView$$State` : MvpViewState<ChatView>(), ChatView {

    /**
     * The order of the steps carries the behaviour. beforeApply queues the command first, so when
     * hasNotView() returns early the toast stays queued. afterApply, which for
     * OneExecutionStateStrategy removes the command, runs only after delivery. Example: a toast
     * sent while an MvpFragment host is paused (it detaches its presenters in onPause) is held,
     * then shown once on resume and not again on later resumes.
     */
    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showToast(text) }
        viewCommands.afterApply(command)
    }

    /**
     * An empty message is still queued and delivered; whether anything appears is up to the view,
     * and hosts built on MvpFragment or MvpBottomSheet skip empty text.
     */
    override fun showErrorBulletin(message: String) {
        val command = ShowErrorBulletinCommand(message)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showErrorBulletin(message) }
        viewCommands.afterApply(command)
    }

    /**
     * Show and hide are separate OneExecution entries, so both survive in call order while no view
     * is attached. Example: showLoadingDialog(true, true, d) followed by showLoadingDialog(false,
     * false, null) while detached leaves two queued commands; on attach the spinner opens and is
     * closed at once.
     */
    override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
        val command = ShowLoadingDialogCommand(show, cancellable, disposable)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showLoadingDialog(show, cancellable, disposable) }
        viewCommands.afterApply(command)
    }

    /**
     * A finish sent while detached is not lost: it stays queued and closes the screen as soon as a
     * view attaches. If several views are attached, each one is finished.
     */
    override fun finishScreen() {
        val command = FinishScreenCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.finishScreen() }
        viewCommands.afterApply(command)
    }

    override fun showInfoBulletin(message: String) {
        val command = ShowInfoBulletinCommand(message)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showInfoBulletin(message) }
        viewCommands.afterApply(command)
    }

    /**
     * The map is held by reference inside the command, not copied, so the view receives whatever
     * the map contains when the command finally runs.
     */
    override fun onBookmarksLoaded(messages: Map<Int, List<MessageObject>>) {
        val command = OnBookmarksLoadedCommand(messages)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.onBookmarksLoaded(messages) }
        viewCommands.afterApply(command)
    }

    override fun showBookmarksIntroDialog() {
        val command = ShowBookmarksIntroDialogCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showBookmarksIntroDialog() }
        viewCommands.afterApply(command)
    }

    /**
     * This command has no arguments, so two calls made while detached queue two identical
     * commands, and both are replayed on attach.
     */
    override fun prepareBookmarkMessageHintShow() {
        val command = PrepareBookmarkMessageHintShowCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.prepareBookmarkMessageHintShow() }
        viewCommands.afterApply(command)
    }

    /**
     * The same MutableList instance reaches the view, so edits made by either side after the call
     * are visible to the other.
     */
    override fun onLanguagesLoaded(languages: MutableList<TranslationLanguageUiModel>) {
        val command = OnLanguagesLoadedCommand(languages)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.onLanguagesLoaded(languages) }
        viewCommands.afterApply(command)
    }

    /**
     * A null text is stored and passed on unchanged; the view decides what null means.
     */
    override fun onVoiceToTextCompleted(messageObject: MessageObject, text: String?) {
        val command = OnVoiceToTextCompletedCommand(messageObject, text)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.onVoiceToTextCompleted(messageObject, text) }
        viewCommands.afterApply(command)
    }

    override fun showMessageTranslation(messageObject: MessageObject, keepReply: Boolean) {
        val command = ShowMessageTranslationCommand(messageObject, keepReply)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showMessageTranslation(messageObject, keepReply) }
        viewCommands.afterApply(command)
    }

    /**
     * Because the command is OneExecution, a show followed by a cancel for the same message, both
     * queued while detached, are replayed in call order, so the view ends with the translation
     * cancelled.
     */
    override fun cancelMessageTranslation(messageObject: MessageObject) {
        val command = CancelMessageTranslationCommand(messageObject)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.cancelMessageTranslation(messageObject) }
        viewCommands.afterApply(command)
    }

    override fun onMultiReplyTextPrepared(text: SpannableStringBuilder) {
        val command = OnMultiReplyTextPreparedCommand(text)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.onMultiReplyTextPrepared(text) }
        viewCommands.afterApply(command)
    }

    override fun openTaskEditor(task: ToDoTask) {
        val command = OpenTaskEditorCommand(task)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.openTaskEditor(task) }
        viewCommands.afterApply(command)
    }

    override fun showTaskCreationBulletin(task: ToDoTask) {
        val command = ShowTaskCreationBulletinCommand(task)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showTaskCreationBulletin(task) }
        viewCommands.afterApply(command)
    }

    /**
     * All three arguments are captured in the command at call time, so a deferred delivery uses
     * the index of the call rather than any later position.
     */
    override fun showTaskStatusChangedBulletin(text: String, task: ToDoTask, index: Int) {
        val command = ShowTaskStatusChangedBulletinCommand(text, task, index)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showTaskStatusChangedBulletin(text, task, index) }
        viewCommands.afterApply(command)
    }

    /**
     * An undo bulletin queued while detached is shown once when a view attaches; if no view ever
     * attaches, it stays queued and nothing shows it.
     */
    override fun showUndoBulletinForDeletingTask(text: String, task: ToDoTask) {
        val command = ShowUndoBulletinForDeletingTaskCommand(text, task)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showUndoBulletinForDeletingTask(text, task) }
        viewCommands.afterApply(command)
    }

    /**
     * A hide queued while detached runs on attach after any bulletin command queued before it,
     * since OneExecution keeps call order. isResetDelayedAction is passed through unchanged.
     */
    override fun hideBulletin(isResetDelayedAction: Boolean) {
        val command = HideBulletinCommand(isResetDelayedAction)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.hideBulletin(isResetDelayedAction) }
        viewCommands.afterApply(command)
    }

    override fun showActionModeOptionsHint() {
        val command = ShowActionModeOptionsHintCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showActionModeOptionsHint() }
        viewCommands.afterApply(command)
    }

    /**
     * AddToEndSingleStrategy drops any earlier ShowSingleMessageLoaderCommand before storing this
     * one and never removes it after delivery. Only the latest id is therefore kept, and it is
     * reapplied to every view that attaches later. Show and hide are different commands and do not
     * replace each other: after showSingleMessageLoader(5) and hideSingleMessageLoader(5), both
     * stay stored, and a new view receives the show, then the hide.
     */
    override fun showSingleMessageLoader(messageId: Int) {
        val command = ShowSingleMessageLoaderCommand(messageId)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showSingleMessageLoader(messageId) }
        viewCommands.afterApply(command)
    }

    /**
     * Worked case: show(3), show(4), hide(3) leaves show(4) and hide(3) stored, since show(4)
     * replaced show(3), and a view attaching then gets loader 4 shown and a hide for 3. A second
     * hide also replaces the first: show(4), hide(4), hide(5) replays as show(4), hide(5), so
     * loader 4 stays up.
     */
    override fun hideSingleMessageLoader(messageId: Int) {
        val command = HideSingleMessageLoaderCommand(messageId)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.hideSingleMessageLoader(messageId) }
        viewCommands.afterApply(command)
    }

    override fun showSuccessTextToVoiceBulletin(message: String, actionMessage: String) {
        val command = ShowSuccessTextToVoiceBulletinCommand(message, actionMessage)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showSuccessTextToVoiceBulletin(message, actionMessage) }
        viewCommands.afterApply(command)
    }

    override fun showErrorTextToVoiceBulletin(message: String, actionMessage: String) {
        val command = ShowErrorTextToVoiceBulletinCommand(message, actionMessage)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showErrorTextToVoiceBulletin(message, actionMessage) }
        viewCommands.afterApply(command)
    }

    /**
     * messageResId travels inside the command as a plain int; no string is looked up here, so any
     * lookup happens in the view when the command runs.
     */
    override fun showInfoBulletinWithPremiumUnlock(premiumFeatureData: ForkPremiumFeatureData, messageResId: Int) {
        val command = ShowInfoBulletinWithPremiumUnlockCommand(premiumFeatureData, messageResId)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showInfoBulletinWithPremiumUnlock(premiumFeatureData, messageResId) }
        viewCommands.afterApply(command)
    }

    override fun showErrorBulletinWithPremiumUnlock(premiumFeatureData: ForkPremiumFeatureData, message: String) {
        val command = ShowErrorBulletinWithPremiumUnlockCommand(premiumFeatureData, message)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showErrorBulletinWithPremiumUnlock(premiumFeatureData, message) }
        viewCommands.afterApply(command)
    }

    /**
     * With several views attached, each one receives the call and would open its own update
     * dialog; afterApply removes the command only after all of them have run.
     */
    override fun showAppUpdateDialog() {
        val command = ShowAppUpdateDialogCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showAppUpdateDialog() }
        viewCommands.afterApply(command)
    }

    override fun showForkPremiumRequired(data: ForkPremiumFeatureData) {
        val command = ShowForkPremiumRequiredCommand(data)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showForkPremiumRequired(data) }
        viewCommands.afterApply(command)
    }

    /**
     * type is passed to the view as given and nothing here checks it. Two calls queue two separate
     * commands.
     */
    override fun showPremiumRequired(type: Int) {
        val command = ShowPremiumRequiredCommand(type)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showPremiumRequired(type) }
        viewCommands.afterApply(command)
    }

    override fun showLimitReachedDialog(type: Int) {
        val command = ShowLimitReachedDialogCommand(type)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showLimitReachedDialog(type) }
        viewCommands.afterApply(command)
    }

    /**
     * This is a stored state rather than an event: the command survives delivery and is applied
     * again to each view that attaches, so a recreated screen still hides the ad. Repeated calls
     * keep a single copy.
     */
    override fun setBotAdHidden() {
        val command = SetBotAdHiddenCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.setBotAdHidden() }
        viewCommands.afterApply(command)
    }

    /**
     * This is a separate command from setBotAdHidden, so the two hidden states are stored side by
     * side, and setting one never drops the other.
     */
    override fun setForkBotAdHidden() {
        val command = SetForkBotAdHiddenCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.setForkBotAdHidden() }
        viewCommands.afterApply(command)
    }

    /**
     * Each command class passes its tag (here the method name) and its strategy class to
     * ViewCommand. apply is what replay calls: it re-invokes the method on the given view with the
     * captured arguments.
     */
    inner class ShowToastCommand(val text: String) : ViewCommand<ChatView>("showToast", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.showToast(text)
    }

    inner class ShowErrorBulletinCommand(val message: String) : ViewCommand<ChatView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.showErrorBulletin(message)
    }

    /**
     * disposable may be null, in which case cancelling the spinner disposes nothing.
     */
    inner class ShowLoadingDialogCommand(val show: Boolean, val cancellable: Boolean, val disposable: Disposable?) : ViewCommand<ChatView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.showLoadingDialog(show, cancellable, disposable)
    }

    inner class FinishScreenCommand() : ViewCommand<ChatView>("finishScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.finishScreen()
    }

    inner class ShowInfoBulletinCommand(val message: String) : ViewCommand<ChatView>("showInfoBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.showInfoBulletin(message)
    }

    inner class OnBookmarksLoadedCommand(val messages: Map<Int, List<MessageObject>>) : ViewCommand<ChatView>("onBookmarksLoaded", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.onBookmarksLoaded(messages)
    }

    inner class ShowBookmarksIntroDialogCommand() : ViewCommand<ChatView>("showBookmarksIntroDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.showBookmarksIntroDialog()
    }

    inner class PrepareBookmarkMessageHintShowCommand() : ViewCommand<ChatView>("prepareBookmarkMessageHintShow", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.prepareBookmarkMessageHintShow()
    }

    inner class OnLanguagesLoadedCommand(val languages: MutableList<TranslationLanguageUiModel>) : ViewCommand<ChatView>("onLanguagesLoaded", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.onLanguagesLoaded(languages)
    }

    inner class OnVoiceToTextCompletedCommand(val messageObject: MessageObject, val text: String?) : ViewCommand<ChatView>("onVoiceToTextCompleted", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.onVoiceToTextCompleted(messageObject, text)
    }

    inner class ShowMessageTranslationCommand(val messageObject: MessageObject, val keepReply: Boolean) : ViewCommand<ChatView>("showMessageTranslation", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.showMessageTranslation(messageObject, keepReply)
    }

    inner class CancelMessageTranslationCommand(val messageObject: MessageObject) : ViewCommand<ChatView>("cancelMessageTranslation", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.cancelMessageTranslation(messageObject)
    }

    inner class OnMultiReplyTextPreparedCommand(val text: SpannableStringBuilder) : ViewCommand<ChatView>("onMultiReplyTextPrepared", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.onMultiReplyTextPrepared(text)
    }

    inner class OpenTaskEditorCommand(val task: ToDoTask) : ViewCommand<ChatView>("openTaskEditor", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.openTaskEditor(task)
    }

    inner class ShowTaskCreationBulletinCommand(val task: ToDoTask) : ViewCommand<ChatView>("showTaskCreationBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.showTaskCreationBulletin(task)
    }

    inner class ShowTaskStatusChangedBulletinCommand(val text: String, val task: ToDoTask, val index: Int) : ViewCommand<ChatView>("showTaskStatusChangedBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.showTaskStatusChangedBulletin(text, task, index)
    }

    inner class ShowUndoBulletinForDeletingTaskCommand(val text: String, val task: ToDoTask) : ViewCommand<ChatView>("showUndoBulletinForDeletingTask", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.showUndoBulletinForDeletingTask(text, task)
    }

    inner class HideBulletinCommand(val isResetDelayedAction: Boolean) : ViewCommand<ChatView>("hideBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.hideBulletin(isResetDelayedAction)
    }

    inner class ShowActionModeOptionsHintCommand() : ViewCommand<ChatView>("showActionModeOptionsHint", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.showActionModeOptionsHint()
    }

    /**
     * This class is where the loader's strategy is set; with OneExecutionStateStrategy instead,
     * the loader would reach only the first view that receives it.
     */
    inner class ShowSingleMessageLoaderCommand(val messageId: Int) : ViewCommand<ChatView>("showSingleMessageLoader", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ChatView) = view.showSingleMessageLoader(messageId)
    }

    inner class HideSingleMessageLoaderCommand(val messageId: Int) : ViewCommand<ChatView>("hideSingleMessageLoader", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ChatView) = view.hideSingleMessageLoader(messageId)
    }

    inner class ShowSuccessTextToVoiceBulletinCommand(val message: String, val actionMessage: String) : ViewCommand<ChatView>("showSuccessTextToVoiceBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.showSuccessTextToVoiceBulletin(message, actionMessage)
    }

    inner class ShowErrorTextToVoiceBulletinCommand(val message: String, val actionMessage: String) : ViewCommand<ChatView>("showErrorTextToVoiceBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.showErrorTextToVoiceBulletin(message, actionMessage)
    }

    inner class ShowInfoBulletinWithPremiumUnlockCommand(val premiumFeatureData: ForkPremiumFeatureData, val messageResId: Int) : ViewCommand<ChatView>("showInfoBulletinWithPremiumUnlock", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.showInfoBulletinWithPremiumUnlock(premiumFeatureData, messageResId)
    }

    inner class ShowErrorBulletinWithPremiumUnlockCommand(val premiumFeatureData: ForkPremiumFeatureData, val message: String) : ViewCommand<ChatView>("showErrorBulletinWithPremiumUnlock", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.showErrorBulletinWithPremiumUnlock(premiumFeatureData, message)
    }

    inner class ShowAppUpdateDialogCommand() : ViewCommand<ChatView>("showAppUpdateDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.showAppUpdateDialog()
    }

    inner class ShowForkPremiumRequiredCommand(val data: ForkPremiumFeatureData) : ViewCommand<ChatView>("showForkPremiumRequired", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.showForkPremiumRequired(data)
    }

    inner class ShowPremiumRequiredCommand(val type: Int) : ViewCommand<ChatView>("showPremiumRequired", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.showPremiumRequired(type)
    }

    inner class ShowLimitReachedDialogCommand(val type: Int) : ViewCommand<ChatView>("showLimitReachedDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.showLimitReachedDialog(type)
    }

    /**
     * The command has no arguments, so every stored instance is alike, and AddToEndSingleStrategy
     * still keeps only the newest one.
     */
    inner class SetBotAdHiddenCommand() : ViewCommand<ChatView>("setBotAdHidden", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ChatView) = view.setBotAdHidden()
    }

    inner class SetForkBotAdHiddenCommand() : ViewCommand<ChatView>("setForkBotAdHidden", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ChatView) = view.setForkBotAdHidden()
    }
}
