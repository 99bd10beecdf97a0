package com.dalsaLix.ui.todo.schedule

import com.dalsaLix.model.common.OptionsIconItem
import com.dalsaLix.model.todo.CreateTaskOptions
import com.dalsaLix.storage.domain.model.todo.ToDoRepeat
import com.dalsaLix.storage.domain.model.todo.ToDoTaskReminder
import io.reactivex.disposables.Disposable
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * The ToDoScheduleOptionsView commands that the presenter sends: each is kept by its strategy and replayed to a
 * view that attaches later (the form that Moxy's annotation processor writes).
 */
class `ToDoScheduleOptionsView$$State` : MvpViewState<ToDoScheduleOptionsView>(), ToDoScheduleOptionsView {

    /**
     * Every override follows the same steps: build the command, let its strategy queue it, stop if
     * no view is attached, otherwise call each view and let the strategy settle. The order
     * matters, because queuing before the view check is what lets a call made while the screen is
     * detached reach the next view that attaches.
     */
    override fun showToast(text: String) {
        val command = ShowToastCommand(text)
        viewCommands.beforeApply(command)
        // Returning here skips afterApply, so a one-shot command such as this toast stays in the
        // queue. It is then replayed, and removed, when a view attaches.
        if (hasNotView()) return
        views.forEach { it.showToast(text) }
        // For a OneExecutionStateStrategy command, this removes it from the queue, so a view that
        // attaches after this one does not receive it again.
        viewCommands.afterApply(command)
    }

    override fun showErrorBulletin(message: String) {
        val command = ShowErrorBulletinCommand(message)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showErrorBulletin(message) }
        viewCommands.afterApply(command)
    }

    /**
     * The Disposable travels inside the command. A replay after reattach therefore hands the same
     * instance, or null, to the new view.
     */
    override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
        val command = ShowLoadingDialogCommand(show, cancellable, disposable)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showLoadingDialog(show, cancellable, disposable) }
        viewCommands.afterApply(command)
    }

    /**
     * If no view is attached, the close request waits in the queue and is applied once, to the
     * first view that attaches.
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

    override fun showQuickSetReminderDialog() {
        val command = ShowQuickSetReminderDialogCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showQuickSetReminderDialog() }
        viewCommands.afterApply(command)
    }

    /**
     * The chosen CreateTaskOptions are delivered once. A view that attaches after delivery does
     * not receive them again.
     */
    override fun onApply(options: CreateTaskOptions) {
        val command = OnApplyCommand(options)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.onApply(options) }
        viewCommands.afterApply(command)
    }

    override fun showConfirmationCloseDialog() {
        val command = ShowConfirmationCloseDialogCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showConfirmationCloseDialog() }
        viewCommands.afterApply(command)
    }

    /**
     * Shake requests are one-shot as well. If one is sent while the screen is detached, the shake
     * runs once on the next attached view, not on every reattach.
     */
    override fun shakeDate() {
        val command = ShakeDateCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.shakeDate() }
        viewCommands.afterApply(command)
    }

    override fun shakeTime() {
        val command = ShakeTimeCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.shakeTime() }
        viewCommands.afterApply(command)
    }

    override fun showOptionsForDate() {
        val command = ShowOptionsForDateCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showOptionsForDate() }
        viewCommands.afterApply(command)
    }

    override fun showOptionsForTime() {
        val command = ShowOptionsForTimeCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showOptionsForTime() }
        viewCommands.afterApply(command)
    }

    override fun showOptionsForReminder() {
        val command = ShowOptionsForReminderCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showOptionsForReminder() }
        viewCommands.afterApply(command)
    }

    override fun showOptionsForPriority() {
        val command = ShowOptionsForPriorityCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showOptionsForPriority() }
        viewCommands.afterApply(command)
    }

    override fun showOptionsForRepeat() {
        val command = ShowOptionsForRepeatCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showOptionsForRepeat() }
        viewCommands.afterApply(command)
    }

    /**
     * Unlike its neighbours, this command is not removed by afterApply. AddToEndSingleStrategy
     * drops any earlier RenderCommand and keeps this one at the end of the queue, so each newly
     * attached view is redrawn with the latest list. For example, after render(a) and then
     * render(b), only b is replayed.
     */
    override fun render(items: List<OptionsIconItem>) {
        val command = RenderCommand(items)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.render(items) }
        viewCommands.afterApply(command)
    }

    /**
     * The date is captured in the command when the call is made. A delayed delivery therefore
     * opens the picker on that date, not on a later one.
     */
    override fun showDatePicker(date: LocalDate) {
        val command = ShowDatePickerCommand(date)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showDatePicker(date) }
        viewCommands.afterApply(command)
    }

    override fun showTimePicker(time: LocalTime) {
        val command = ShowTimePickerCommand(time)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showTimePicker(time) }
        viewCommands.afterApply(command)
    }

    /**
     * The reminder may be null. It is stored as given, next to the start time, and handed
     * unchanged to each view.
     */
    override fun showReminderPicker(initialZonedDateTime: ZonedDateTime, reminder: ToDoTaskReminder?) {
        val command = ShowReminderPickerCommand(initialZonedDateTime, reminder)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showReminderPicker(initialZonedDateTime, reminder) }
        viewCommands.afterApply(command)
    }

    override fun showPriorityPicker() {
        val command = ShowPriorityPickerCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showPriorityPicker() }
        viewCommands.afterApply(command)
    }

    override fun showRepeatPicker(currentRepeat: ToDoRepeat) {
        val command = ShowRepeatPickerCommand(currentRepeat)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showRepeatPicker(currentRepeat) }
        viewCommands.afterApply(command)
    }

    /**
     * Each inner class holds the arguments of one call and repeats that call on a given view
     * through apply. The string is the method's name, and the strategy class tells viewCommands
     * how to keep the command.
     */
    inner class ShowToastCommand(val text: String) : ViewCommand<ToDoScheduleOptionsView>("showToast", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.showToast(text)
    }

    inner class ShowErrorBulletinCommand(val message: String) : ViewCommand<ToDoScheduleOptionsView>("showErrorBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.showErrorBulletin(message)
    }

    /**
     * The show and cancellable flags and the Disposable are stored exactly as passed in. A
     * replayed command therefore repeats the original call value for value.
     */
    inner class ShowLoadingDialogCommand(val show: Boolean, val cancellable: Boolean, val disposable: Disposable?) : ViewCommand<ToDoScheduleOptionsView>("showLoadingDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.showLoadingDialog(show, cancellable, disposable)
    }

    inner class FinishScreenCommand() : ViewCommand<ToDoScheduleOptionsView>("finishScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.finishScreen()
    }

    inner class ShowInfoBulletinCommand(val message: String) : ViewCommand<ToDoScheduleOptionsView>("showInfoBulletin", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.showInfoBulletin(message)
    }

    inner class ShowQuickSetReminderDialogCommand() : ViewCommand<ToDoScheduleOptionsView>("showQuickSetReminderDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.showQuickSetReminderDialog()
    }

    inner class OnApplyCommand(val options: CreateTaskOptions) : ViewCommand<ToDoScheduleOptionsView>("onApply", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.onApply(options)
    }

    inner class ShowConfirmationCloseDialogCommand() : ViewCommand<ToDoScheduleOptionsView>("showConfirmationCloseDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.showConfirmationCloseDialog()
    }

    inner class ShakeDateCommand() : ViewCommand<ToDoScheduleOptionsView>("shakeDate", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.shakeDate()
    }

    inner class ShakeTimeCommand() : ViewCommand<ToDoScheduleOptionsView>("shakeTime", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.shakeTime()
    }

    inner class ShowOptionsForDateCommand() : ViewCommand<ToDoScheduleOptionsView>("showOptionsForDate", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.showOptionsForDate()
    }

    inner class ShowOptionsForTimeCommand() : ViewCommand<ToDoScheduleOptionsView>("showOptionsForTime", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.showOptionsForTime()
    }

    inner class ShowOptionsForReminderCommand() : ViewCommand<ToDoScheduleOptionsView>("showOptionsForReminder", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.showOptionsForReminder()
    }

    inner class ShowOptionsForPriorityCommand() : ViewCommand<ToDoScheduleOptionsView>("showOptionsForPriority", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.showOptionsForPriority()
    }

    inner class ShowOptionsForRepeatCommand() : ViewCommand<ToDoScheduleOptionsView>("showOptionsForRepeat", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.showOptionsForRepeat()
    }

    /**
     * This is the only command here declared with AddToEndSingleStrategy, which replaces an
     * earlier queued command of the same class rather than adding another.
     */
    inner class RenderCommand(val items: List<OptionsIconItem>) : ViewCommand<ToDoScheduleOptionsView>("render", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.render(items)
    }

    inner class ShowDatePickerCommand(val date: LocalDate) : ViewCommand<ToDoScheduleOptionsView>("showDatePicker", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.showDatePicker(date)
    }

    inner class ShowTimePickerCommand(val time: LocalTime) : ViewCommand<ToDoScheduleOptionsView>("showTimePicker", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.showTimePicker(time)
    }

    /**
     * Both values are kept for the replay. The start time is required, while the reminder may be
     * null.
     */
    inner class ShowReminderPickerCommand(val initialZonedDateTime: ZonedDateTime, val reminder: ToDoTaskReminder?) : ViewCommand<ToDoScheduleOptionsView>("showReminderPicker", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.showReminderPicker(initialZonedDateTime, reminder)
    }

    inner class ShowPriorityPickerCommand() : ViewCommand<ToDoScheduleOptionsView>("showPriorityPicker", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.showPriorityPicker()
    }

    inner class ShowRepeatPickerCommand(val currentRepeat: ToDoRepeat) : ViewCommand<ToDoScheduleOptionsView>("showRepeatPicker", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ToDoScheduleOptionsView) = view.showRepeatPicker(currentRepeat)
    }
}
