/*
 * Records each call on the text-to-speech style settings view as a Moxy command and forwards it to
 * every attached view, so a view that attaches later can be brought up to date. Each method builds
 * a command and hands it to viewCommands.beforeApply, which queues it according to the command's
 * strategy. It then replays the call on all attached views and lets afterApply trim the queue.
 * List and global-state commands use AddToEndSingleStrategy and keep only the latest of their
 * kind, while dialogs, toasts, pickers and bulletins use OneExecutionStateStrategy and are dropped
 * once delivered.
 */
package com.dalsaLix.ui.tts.settings.style

import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.model.state.GlobalState
import com.dalsaLix.storage.domain.model.tts.TextToSpeechProviderSource

import io.reactivex.disposables.Disposable

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * The view calls are sent through this class, so queuing and replay happen without the presenter
 * knowing whether a view is currently attached.
 */
class `TextToSpeechStyleSettingsView$$State` :
    MvpViewState<TextToSpeechStyleSettingsView>(),
    TextToSpeechStyleSettingsView {
    /**
     * Every override follows the same order: build the command, queue it, return early when no
     * view is attached, otherwise call each view and then run afterApply. Queuing comes before the
     * view check, which is what lets a call made while detached still reach the view once it
     * attaches.
     */
    override fun updateList() {
        val command = UpdateListCommand()
        viewCommands.beforeApply(command)

        // With no view attached, the command stays queued and afterApply is skipped. Even a
        // one-execution command is therefore kept until a view attaches and the queue is replayed.
        if (hasNotView()) {
            return
        }

        views.forEach { it.updateList() }

        // afterApply is where one-execution commands are removed from the queue. Without it, they
        // would run again on the next attach.
        viewCommands.afterApply(command)
    }

    override fun showGlobalState(state: GlobalState) {
        val command = ShowGlobalStateCommand(state)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showGlobalState(state) }

        viewCommands.afterApply(command)
    }

    override fun resetGlobalState() {
        val command = ResetGlobalStateCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.resetGlobalState() }

        viewCommands.afterApply(command)
    }

    override fun showForkPremiumRequired(data: ForkPremiumFeatureData) {
        val command = ShowForkPremiumRequiredCommand(data)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showForkPremiumRequired(data) }

        viewCommands.afterApply(command)
    }

    override fun showChangeProviderBulletin(description: String, action: String) {
        val command = ShowChangeProviderBulletinCommand(description, action)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showChangeProviderBulletin(description, action) }

        viewCommands.afterApply(command)
    }

    /**
     * All three arguments travel together in one command, so a view that attaches late gets the
     * picker exactly as it was requested.
     */
    override fun showProviderPicker(
        items: List<TextToSpeechProviderSource>,
        selectedItem: TextToSpeechProviderSource,
        isPremium: Boolean,
    ) {
        val command = ShowProviderPickerCommand(items, selectedItem, isPremium)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showProviderPicker(items, selectedItem, isPremium) }

        viewCommands.afterApply(command)
    }

    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showToast(text) }

        viewCommands.afterApply(command)
    }

    /**
     * The Disposable is stored in the command as actionToCancel, so a queued loading-dialog
     * command holds that reference until it is delivered.
     */
    override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
        val command = ShowLoadingDialogCommand(show, cancellable, disposable)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showLoadingDialog(show, cancellable, disposable) }

        viewCommands.afterApply(command)
    }

    override fun showErrorBulletin(message: String) {
        val command = ShowErrorBulletin1Command(message)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showErrorBulletin(message) }

        viewCommands.afterApply(command)
    }

    /**
     * AddToEndSingleStrategy removes any older queued command of the same kind when a new one is
     * added, so at most one list refresh waits for a view.
     */
    inner class UpdateListCommand :
        ViewCommand<TextToSpeechStyleSettingsView>(
            "updateList",
            AddToEndSingleStrategy::class.java,
        ) {
        override fun apply(view: TextToSpeechStyleSettingsView) {
            view.updateList()
        }
    }

    /**
     * Only the most recently queued state is replayed to a view that attaches later; earlier ones
     * are discarded.
     */
    inner class ShowGlobalStateCommand(val state: GlobalState) :
        ViewCommand<TextToSpeechStyleSettingsView>(
            "showGlobalState",
            AddToEndSingleStrategy::class.java,
        ) {
        override fun apply(view: TextToSpeechStyleSettingsView) {
            view.showGlobalState(state)
        }
    }

    /**
     * This is a different command type from ShowGlobalStateCommand, so a queued reset does not
     * replace a queued show, and both keep their call order.
     */
    inner class ResetGlobalStateCommand :
        ViewCommand<TextToSpeechStyleSettingsView>(
            "resetGlobalState",
            AddToEndSingleStrategy::class.java,
        ) {
        override fun apply(view: TextToSpeechStyleSettingsView) {
            view.resetGlobalState()
        }
    }

    /**
     * Under OneExecutionStateStrategy, the command is removed after it runs on a view, so the
     * premium prompt appears once rather than on every reattach.
     */
    inner class ShowForkPremiumRequiredCommand(
        val forkPremiumFeature: ForkPremiumFeatureData,
    ) :
        ViewCommand<TextToSpeechStyleSettingsView>(
            "showForkPremiumRequired",
            OneExecutionStateStrategy::class.java,
        ) {
        override fun apply(view: TextToSpeechStyleSettingsView) {
            view.showForkPremiumRequired(forkPremiumFeature)
        }
    }

    inner class ShowChangeProviderBulletinCommand(val description: String, val action: String) :
        ViewCommand<TextToSpeechStyleSettingsView>(
            "showChangeProviderBulletin",
            OneExecutionStateStrategy::class.java,
        ) {
        override fun apply(view: TextToSpeechStyleSettingsView) {
            view.showChangeProviderBulletin(description, action)
        }
    }

    inner class ShowProviderPickerCommand(
        val items: List<TextToSpeechProviderSource>,
        val selectedItem: TextToSpeechProviderSource,
        val isPremium: Boolean,
    ) :
        ViewCommand<TextToSpeechStyleSettingsView>(
            "showProviderPicker",
            OneExecutionStateStrategy::class.java,
        ) {
        override fun apply(view: TextToSpeechStyleSettingsView) {
            view.showProviderPicker(items, selectedItem, isPremium)
        }
    }

    inner class ShowToastCommand(val text: String) :
        ViewCommand<TextToSpeechStyleSettingsView>(
            "showToast",
            OneExecutionStateStrategy::class.java,
        ) {
        override fun apply(view: TextToSpeechStyleSettingsView) {
            view.showToast(text)
        }
    }

    inner class ShowLoadingDialogCommand(
        val show: Boolean,
        val cancellable: Boolean,
        val actionToCancel: Disposable?,
    ) :
        ViewCommand<TextToSpeechStyleSettingsView>(
            "showLoadingDialog",
            OneExecutionStateStrategy::class.java,
        ) {
        override fun apply(view: TextToSpeechStyleSettingsView) {
            view.showLoadingDialog(show, cancellable, actionToCancel)
        }
    }

    inner class ShowErrorBulletin1Command(val message: String) :
        ViewCommand<TextToSpeechStyleSettingsView>(
            "showErrorBulletin",
            OneExecutionStateStrategy::class.java,
        ) {
        override fun apply(view: TextToSpeechStyleSettingsView) {
            view.showErrorBulletin(message)
        }
    }
}
