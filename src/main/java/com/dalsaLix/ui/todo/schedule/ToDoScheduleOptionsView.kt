/*
 * Declares the commands that the schedule-options presenter sends to its screen through Moxy,
 * extending BaseView. Each method here is OneExecution and is delivered once to an attached view.
 * The one exception is render, which is AddToEndSingle and is replayed to each view that attaches.
 */
package com.dalsaLix.ui.todo.schedule

import com.dalsaLix.model.common.OptionsIconItem
import com.dalsaLix.model.todo.CreateTaskOptions
import com.dalsaLix.storage.domain.model.todo.ToDoRepeat
import com.dalsaLix.storage.domain.model.todo.ToDoTaskReminder
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

/**
 * What the presenter asks of its screen.
 */
interface ToDoScheduleOptionsView : BaseView {

    @OneExecution
    fun showQuickSetReminderDialog()

    @OneExecution
    fun onApply(options: CreateTaskOptions)

    @OneExecution
    fun showConfirmationCloseDialog()

    @OneExecution
    fun shakeDate()

    @OneExecution
    fun shakeTime()

    @OneExecution
    fun showOptionsForDate()

    @OneExecution
    fun showOptionsForTime()

    @OneExecution
    fun showOptionsForReminder()

    @OneExecution
    fun showOptionsForPriority()

    @OneExecution
    fun showOptionsForRepeat()

    /**
     * The option rows are the only lasting state on this screen. The latest list is kept and
     * redrawn after the view is recreated.
     */
    @AddToEndSingle
    fun render(items: List<OptionsIconItem>)

    @OneExecution
    fun showDatePicker(date: LocalDate)

    @OneExecution
    fun showTimePicker(time: LocalTime)

    @OneExecution
    fun showReminderPicker(initialZonedDateTime: ZonedDateTime, reminder: ToDoTaskReminder?)

    @OneExecution
    fun showPriorityPicker()

    @OneExecution
    fun showRepeatPicker(currentRepeat: ToDoRepeat)
}
