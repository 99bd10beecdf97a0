package com.dalsaLix.utils.common

import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.app.TimePickerDialog
import android.app.TimePickerDialog.OnTimeSetListener
import android.content.Context
import android.widget.DatePicker
import android.widget.TimePicker

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.data.utils.extentions.now

import java.time.LocalDate
import java.time.LocalTime
import java.time.Month

import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme

/**
 * Helper to handle time and date
 */
object DateTimePickerHelper {
    /**
     * Show time picker dialog
     *
     *
     *
     * @param context current context
     * @param time initial time
     * @param callback callback. Call it when specified time was set by the user
     */
    @JvmStatic
    fun showTimePicker(
        context: Context,
        time: LocalTime,
        callback: Callbacks.Callback1<LocalTime>,
    ): TimePickerDialog {
        val timePickerListener =
            OnTimeSetListener { view: TimePicker?, hourOfDay: Int, minute: Int ->
                callback.invoke(LocalTime.of(hourOfDay, minute))
            }
        // The final true selects a 24-hour clock, giving hours 0..23 as LocalTime.of expects.
        val timePickerDialog = TimePickerDialog(
            context, Theme.getDayNightTimeDialogAlertTheme(),
            timePickerListener, time.hour, time.minute, true
        )
        timePickerDialog.setTitle(forkString(R.string.todo_select_time))
        timePickerDialog.show()
        return timePickerDialog
    }

    /**
     * Show date picker dialog
     *
     *
     *
     * @param context  current context
     * @param date     initial date
     * @param callback callback. Call it when specified date was set by the user
     */
    @JvmStatic
    fun showDatePicker(
        context: Context,
        date: LocalDate,
        callback: Callbacks.Callback1<LocalDate>,
    ): DatePickerDialog {
        val datePickerListener =
            OnDateSetListener { view: DatePicker?, year: Int, month: Int, dayOfMonth: Int ->
                callback.invoke(
                    LocalDate.of(year, Month.entries[month], dayOfMonth),
                )
            }
        val datePickerDialog = DatePickerDialog(
            context, Theme.getDayNightDateDialogAlertTheme(), datePickerListener,
            date.year, date.month.ordinal, date.dayOfMonth
        )
        // Days before now() cannot be selected.
        datePickerDialog.datePicker.minDate = now()
        datePickerDialog.setTitle(forkString(R.string.todo_select_date))
        datePickerDialog.show()
        // The dialog is already showing; it is returned so the caller can dismiss it.
        return datePickerDialog
    }
}
