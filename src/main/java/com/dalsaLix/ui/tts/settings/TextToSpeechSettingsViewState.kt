/*
 * Implements the Moxy view state for the text-to-speech settings view, recording each view call as
 * a command object before forwarding it. Every override hands the command to the queue, returns
 * early if no view is attached so the command waits for replay, and otherwise calls each attached
 * view before letting the queue update its state. Retention depends on the strategy: updateList
 * keeps only its latest copy for replay, while pickers, prompts, navigation, toasts, dialogs and
 * bulletins run once and are then dropped. The presenter calls these methods through viewState.
 */
package com.dalsaLix.ui.tts.settings

import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.model.tts.TextToSpeechStyle
import com.dalsaLix.storage.domain.model.tts.TextToSpeechProviderSource
import io.reactivex.disposables.Disposable
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `TextToSpeechSettingsView$$State` : MvpViewState<TextToSpeechSettingsView>(), TextToSpeechSettingsView {
    /**
     * beforeApply places the command in the queue by its strategy; afterApply runs only once the
     * command has reached attached views, so an early return leaves it waiting for the next
     * attach.
     */
    override fun updateList() {
        val updateListCommand = UpdateListCommand()
        viewCommands.beforeApply(updateListCommand)
        if (hasNotView()) return
        // The non-null assertions depend on hasNotView having returned false just above.
        for (view in views!!) {
            view!!.updateList()
        }
        viewCommands.afterApply(updateListCommand)
    }

    override fun showProviderPicker(
        items: List<TextToSpeechProviderSource>,
        selectedItem: TextToSpeechProviderSource,
        isPremium: Boolean
    ) {
        val showProviderPickerCommand = ShowProviderPickerCommand(items, selectedItem, isPremium)
        viewCommands.beforeApply(showProviderPickerCommand)
        if (hasNotView()) return
        for (view in views!!) {
            view!!.showProviderPicker(items, selectedItem, isPremium)
        }
        viewCommands.afterApply(showProviderPickerCommand)
    }

    override fun showForkPremiumRequired(forkPremiumFeature: ForkPremiumFeatureData) {
        val showForkPremiumRequiredCommand = ShowForkPremiumRequiredCommand(forkPremiumFeature)
        viewCommands.beforeApply(showForkPremiumRequiredCommand)
        if (hasNotView()) return
        for (view in views!!) {
            view!!.showForkPremiumRequired(forkPremiumFeature)
        }
        viewCommands.afterApply(showForkPremiumRequiredCommand)
    }

    /**
     * Navigation is delivered once; if no view is attached, it stays queued until one attaches and
     * is then removed, so re-attaching does not open the style screen again.
     */
    override fun openTextToSpeechStyleSettings(textToSpeechStyle: TextToSpeechStyle) {
        val openTextToSpeechStyleSettingsCommand = OpenTextToSpeechStyleSettingsCommand(textToSpeechStyle)
        viewCommands.beforeApply(openTextToSpeechStyleSettingsCommand)
        if (hasNotView()) return
        for (view in views!!) {
            view!!.openTextToSpeechStyleSettings(textToSpeechStyle)
        }
        viewCommands.afterApply(openTextToSpeechStyleSettingsCommand)
    }

    override fun showToast(text: String) {
        val showToastCommand = ShowToastCommand(text)
        viewCommands.beforeApply(showToastCommand)
        if (hasNotView()) return
        for (view in views!!) {
            view!!.showToast(text)
        }
        viewCommands.afterApply(showToastCommand)
    }

    /**
     * show, cancellable and the optional Disposable are forwarded unchanged, including a null
     * disposable.
     */
    override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
        val showLoadingDialogCommand = ShowLoadingDialogCommand(show, cancellable, disposable)
        viewCommands.beforeApply(showLoadingDialogCommand)
        if (hasNotView()) return
        for (view in views!!) {
            view!!.showLoadingDialog(show, cancellable, disposable)
        }
        viewCommands.afterApply(showLoadingDialogCommand)
    }

    override fun showErrorBulletin(message: String) {
        val showErrorBulletinCommand = ShowErrorBulletin1Command(message)
        viewCommands.beforeApply(showErrorBulletinCommand)
        if (hasNotView()) return
        for (view in views!!) {
            view!!.showErrorBulletin(message)
        }
        viewCommands.afterApply(showErrorBulletinCommand)
    }

    /**
     * AddToEndSingleStrategy keeps only the newest updateList in the queue, so a view that
     * attaches late redraws once instead of once per earlier call.
     */
    inner class UpdateListCommand : ViewCommand<TextToSpeechSettingsView>(
        "updateList",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(mvpView: TextToSpeechSettingsView) {
            mvpView.updateList()
        }
    }

    /**
     * Stores the arguments so a queued picker can be shown later with the same items, selection
     * and premium flag; after it is shown, the one-execution strategy removes it, so a re-attached
     * view does not reopen it.
     */
    inner class ShowProviderPickerCommand(
        @JvmField val items: List<TextToSpeechProviderSource>,
        @JvmField val selectedItem: TextToSpeechProviderSource,
        @JvmField val isPremium: Boolean
    ) : ViewCommand<TextToSpeechSettingsView>(
        "showProviderPicker",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: TextToSpeechSettingsView) {
            mvpView.showProviderPicker(items, selectedItem, isPremium)
        }
    }

    inner class ShowForkPremiumRequiredCommand(@JvmField val forkPremiumFeature: ForkPremiumFeatureData) :
        ViewCommand<TextToSpeechSettingsView>(
            "showForkPremiumRequired",
            OneExecutionStateStrategy::class.java
        ) {
        override fun apply(mvpView: TextToSpeechSettingsView) {
            mvpView.showForkPremiumRequired(forkPremiumFeature)
        }
    }

    inner class OpenTextToSpeechStyleSettingsCommand(@JvmField val textToSpeechStyle: TextToSpeechStyle) :
        ViewCommand<TextToSpeechSettingsView>(
            "openTextToSpeechStyleSettings",
            OneExecutionStateStrategy::class.java
        ) {
        override fun apply(mvpView: TextToSpeechSettingsView) {
            mvpView.openTextToSpeechStyleSettings(textToSpeechStyle)
        }
    }

    inner class ShowToastCommand(@JvmField val text: String) : ViewCommand<TextToSpeechSettingsView>(
        "showToast",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: TextToSpeechSettingsView) {
            mvpView.showToast(text)
        }
    }

    /**
     * The Disposable is kept as actionToCancel and handed to the view as the same value it
     * received.
     */
    inner class ShowLoadingDialogCommand(
        @JvmField val show: Boolean,
        @JvmField val cancellable: Boolean,
        @JvmField val actionToCancel: Disposable?
    ) : ViewCommand<TextToSpeechSettingsView>(
        "showLoadingDialog",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: TextToSpeechSettingsView) {
            mvpView.showLoadingDialog(show, cancellable, actionToCancel)
        }
    }

    /**
     * Carries the text already resolved by the caller, so a delayed delivery shows the same
     * message.
     */
    inner class ShowErrorBulletin1Command(@JvmField val message: String) :
        ViewCommand<TextToSpeechSettingsView>(
            "showErrorBulletin",
            OneExecutionStateStrategy::class.java
        ) {
        override fun apply(mvpView: TextToSpeechSettingsView) {
            mvpView.showErrorBulletin(message)
        }
    }
}
