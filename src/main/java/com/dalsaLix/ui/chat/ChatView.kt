/*
 * Commands that the chat's fork presenter sends to the chat screen through Moxy, where each
 * annotation sets how the view state keeps a call. OneExecution calls wait until a view is
 * attached, run once and are then dropped, so a screen that reattaches does not get them again.
 * AddToEndSingle calls keep only their latest instance, and that instance is replayed to any view
 * that attaches later.
 */
package com.dalsaLix.ui.chat

import android.text.SpannableStringBuilder
import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.model.translation.TranslationLanguageUiModel
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import org.telegram.messenger.MessageObject

/**
 * What the chat's fork presenter asks of the chat screen.
 */
interface ChatView : BaseView {

    /** Loaded bookmark messages, grouped by the index of the query that asked for them. */
    @OneExecution
    fun onBookmarksLoaded(messages: Map<Int, List<MessageObject>>)

    @OneExecution
    fun showBookmarksIntroDialog()

    @OneExecution
    fun prepareBookmarkMessageHintShow()

    @OneExecution
    fun onLanguagesLoaded(languages: MutableList<TranslationLanguageUiModel>)

    /**
     * The text may be null. It comes together with the message that the conversion was run for.
     */
    @OneExecution
    fun onVoiceToTextCompleted(messageObject: MessageObject, text: String?)

    @OneExecution
    fun showMessageTranslation(messageObject: MessageObject, keepReply: Boolean)

    @OneExecution
    fun cancelMessageTranslation(messageObject: MessageObject)

    @OneExecution
    fun onMultiReplyTextPrepared(text: SpannableStringBuilder)

    @OneExecution
    fun openTaskEditor(task: ToDoTask)

    @OneExecution
    fun showTaskCreationBulletin(task: ToDoTask)

    /** The task-result handlers' form of [showTaskCreationBulletin]: the bulletin tells of the task itself. */
    fun showSuccessTaskCreated(text: String, task: ToDoTask) = showTaskCreationBulletin(task)

    @OneExecution
    fun showTaskStatusChangedBulletin(text: String, task: ToDoTask, index: Int)

    @OneExecution
    fun showUndoBulletinForDeletingTask(text: String, task: ToDoTask)

    @OneExecution
    fun hideBulletin(isResetDelayedAction: Boolean)

    @OneExecution
    fun showActionModeOptionsHint()

    /**
     * AddToEndSingle keeps only the latest call of this command, so a reattached view gets back
     * only the last message id that was shown. Show and hide are separate commands, and each keeps
     * its own latest call.
     */
    @AddToEndSingle
    fun showSingleMessageLoader(messageId: Int)

    @AddToEndSingle
    fun hideSingleMessageLoader(messageId: Int)

    @OneExecution
    fun showSuccessTextToVoiceBulletin(message: String, actionMessage: String)

    @OneExecution
    fun showErrorTextToVoiceBulletin(message: String, actionMessage: String)

    @OneExecution
    fun showInfoBulletinWithPremiumUnlock(premiumFeatureData: ForkPremiumFeatureData, messageResId: Int)

    @OneExecution
    fun showErrorBulletinWithPremiumUnlock(premiumFeatureData: ForkPremiumFeatureData, message: String)

    @OneExecution
    fun showAppUpdateDialog()

    @OneExecution
    fun showForkPremiumRequired(data: ForkPremiumFeatureData)

    @OneExecution
    fun showPremiumRequired(type: Int)

    @OneExecution
    fun showLimitReachedDialog(type: Int)

    /**
     * AddToEndSingle means that a view attaching after this call is told again that the ad is
     * hidden.
     */
    @AddToEndSingle
    fun setBotAdHidden()

    @AddToEndSingle
    fun setForkBotAdHidden()
}
