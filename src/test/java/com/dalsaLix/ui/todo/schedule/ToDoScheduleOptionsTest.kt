package com.dalsaLix.ui.todo.schedule

import com.dalsaLix.model.common.OptionsIconItem
import com.dalsaLix.model.todo.CreateTaskOptions
import com.dalsaLix.storage.domain.model.todo.ToDoPriority
import com.dalsaLix.storage.domain.model.todo.ToDoRepeat
import com.dalsaLix.storage.domain.model.todo.ToDoTaskReminder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.dalsaLix.storage.data.utils.system.AndroidResourceManager
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import com.dalsaLix.fork.ui.dialog.ToDoTaskReminderPickerBottomSheet
import org.robolectric.Robolectric
import org.telegram.ui.Components.NumberPicker
import org.telegram.ui.LaunchActivity
import org.telegram.ui.find
import org.telegram.ui.idle

/** The schedule sheet's rules for a new task: a time needs a date, a reminder both and a moment not yet past. */
@RunWith(RobolectricTestRunner::class)
class ToDoScheduleOptionsTest {

    /** The sheet's view calls as the presenter makes them, by name. */
    private val calls = mutableListOf<Pair<String, Any?>>()
    private val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ToDoScheduleOptionsView::class.java)) { proxy, method, args ->
        when (method.name) {
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args[0]
            "toString" -> "view"
            else -> null.also { calls += method.name to args?.firstOrNull() }
        }
    } as ToDoScheduleOptionsView

    @Suppress("UNCHECKED_CAST")
    private fun lastRows(): List<OptionsIconItem> = calls.last { it.first == "render" }.second as List<OptionsIconItem>

    @Test
    fun aTimeNeedsADateAndAReminderBothAndAMomentNotYetPast() {
        val tomorrow = LocalDate.now().plusDays(1)
        // Built as PresenterModule builds it; the resource manager reads the app's strings (its
        // gateway, still out of the build, is not read).
        val gateway = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TelegramGateway::class.java)) { _, _, _ -> null } as TelegramGateway
        val presenter = ToDoScheduleOptionsPresenter(
            CreateTaskOptions(tomorrow, LocalTime.of(10, 0), null, ToDoPriority.HIGH, null),
            AndroidResourceManager(RuntimeEnvironment.getApplication(), gateway),
        )
        presenter.attachView(view)

        // Two days before tomorrow's task is already past: refused, with the error shown.
        presenter.setToDoTaskReminder(ToDoTaskReminder(2, ChronoUnit.DAYS))
        assertTrue(calls.any { it.first == "showErrorBulletin" })
        assertEquals(false, lastRows()[2].isChecked)
        presenter.setToDoTaskReminder(ToDoTaskReminder(30, ChronoUnit.MINUTES))
        assertEquals(true, lastRows()[2].isChecked)

        // Without its date the time stays but its row is off, the reminder goes, and a tap on the
        // time shakes the date; applying then drops the time.
        presenter.setToDoTaskDate(null)
        assertEquals(listOf(false, true, false), lastRows().subList(0, 3).map { it.isChecked })
        assertEquals(false, lastRows()[1].isEnabled)
        presenter.onSetTimeClick()
        assertEquals("shakeDate", calls.last().first)

        presenter.onApplyClick()
        val applied = calls.single { it.first == "onApply" }.second as CreateTaskOptions
        assertEquals(listOf(null, null, null, ToDoPriority.HIGH, null as ToDoRepeat?),
            with(applied) { listOf(date, time, reminder, priority, repeat) })
    }

    @Test
    fun theReminderPickerOpensOnTheReminderItEdits() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val sheet = ToDoTaskReminderPickerBottomSheet(activity, null, ToDoTaskReminder(30, ChronoUnit.MINUTES), ZonedDateTime.now().plusDays(2), false) {}
        sheet.show()
        idle()
        assertEquals(30, sheet.window!!.decorView.find(NumberPicker::class.java) { true }!!.value)
    }
}
