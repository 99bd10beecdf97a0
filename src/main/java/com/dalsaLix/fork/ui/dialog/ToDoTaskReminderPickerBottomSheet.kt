package com.dalsaLix.fork.ui.dialog

import android.content.Context
import android.os.Bundle
import android.util.TypedValue.COMPLEX_UNIT_DIP
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.extentions.shift
import com.dalsaLix.storage.data.utils.extentions.unsafeLazy
import com.dalsaLix.storage.domain.model.todo.ToDoTaskReminder
import com.dalsaLix.ui.base.mvp.MvpBottomSheet
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.common.setCircleRippleBackground
import com.dalsaLix.utils.extentions.common.setEnabledWithAlpha
import com.dalsaLix.utils.extentions.common.setHorizontalPadding
import com.dalsaLix.utils.extentions.common.setTint
import com.dalsaLix.utils.extentions.common.withMediumTypeface
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.AlertsCreator
import org.telegram.ui.Components.AnimatedTextView
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.NumberPicker

/**
 * reminder, when given, seeds both wheels. shiftInFuture picks the title and whether the offset is
 * added to or subtracted from initialZonedDateTime.
 */
class ToDoTaskReminderPickerBottomSheet(
    context: Context,
    provider: Theme.ResourcesProvider?,
    reminder: ToDoTaskReminder?,
    private val initialZonedDateTime: ZonedDateTime,
    private val shiftInFuture: Boolean,
    private val callback: Callbacks.Callback1<ToDoTaskReminder>,
) : MvpBottomSheet(context = context, needFocus = false, resourcesProvider = provider) {

    /**
     * Each view is created on first access; init and updateColors touch them all, so they exist
     * before onViewReady.
     */
    private val titleTextView by unsafeLazy { initTitleTextView() }

    private val intervalPicker by unsafeLazy { initIntervalPicker() }

    private val unitPicker by unsafeLazy { initUnitPicker() }

    private val selectButton by unsafeLazy { initSelectButton() }

    private val closeButton by unsafeLazy { initCloseButton() }

    /**
     * The unit wheel's value is an index into this list, so its order defines the wheel order.
     */
    private val units = listOf(
        ChronoUnit.MINUTES,
        ChronoUnit.HOURS,
        ChronoUnit.DAYS,
        ChronoUnit.WEEKS,
        ChronoUnit.MONTHS,
        ChronoUnit.YEARS,
    )

    /**
     * Without a reminder the wheels start at 1 day.
     */
    private var selectedInterval: Int = reminder?.interval ?: 1

    private var selectedUnit: ChronoUnit = reminder?.unit ?: DEFAULT_UNIT

    /**
     * Each run refreshes the button and then schedules itself again, forming a loop that only the
     * cancel in dismiss() stops.
     */
    private val updateSelectButtonRunnable = Runnable {
        updateSelectButton()

        delayUpdateSelectButtonUntilNextMinute()
    }

    init {
        setApplyBottomPadding(false)

        // Both wheels get weight 1f and so split the row equally.
        val pickers = LinearLayout(context).apply {
            addView(intervalPicker, LayoutHelper.createLinear(MATCH_PARENT, WRAP_CONTENT, 1f))
            addView(unitPicker, LayoutHelper.createLinear(MATCH_PARENT, WRAP_CONTENT, 1f))
        }

        val linearLayoutContent = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL

            addView(titleTextView, LayoutHelper.createLinear(MATCH_PARENT, WRAP_CONTENT, 16, 16, 16, 0))
            addView(
                /* view = */ pickers,
                /* params = */ LayoutHelper.createLinear(
                    /* width = */ MATCH_PARENT,
                    /* height = */ WRAP_CONTENT,
                    /* weight = */ 1f,
                    /* gravity = */ 0,
                    /* leftMargin = */ 0,
                    /* topMargin = */ 10,
                    /* rightMargin = */ 0,
                    /* bottomMargin = */ 10,
                ),
            )
            addView(selectButton, LayoutHelper.createLinear(MATCH_PARENT, 48, 0, 16, 0, 16, 16))
        }

        val linearLayoutRoot = FrameLayout(context).apply {
            addView(linearLayoutContent)
            // The close button is layered over the content in the top-right corner as a 48dp
            // square.
            addView(closeButton, LayoutHelper.createFrame(48, 48, Gravity.TOP or Gravity.RIGHT, 0, 4, 2, 0))
        }

        updateColors()

        setupListeners()

        setCustomView(linearLayoutRoot)
    }

    override fun onViewReady(savedInstanceState: Bundle?) {
        super.onViewReady(savedInstanceState)

        // Re-applying the range also syncs selectedInterval with the wheel before the button text
        // is computed.
        updateIntervalValuesRange()

        updateSelectButton()

        // Start the infinite loop for updating the select button each minute
        delayUpdateSelectButtonUntilNextMinute()
    }

    override fun dismiss() {
        // Needed to stop the infinite loop of updating the select button each minute
        AndroidUtilities.cancelRunOnUIThread(updateSelectButtonRunnable)

        super.dismiss()
    }

    private fun initTitleTextView(): TextView {
        return TextView(context).apply {
            withMediumTypeface()
            setTextSize(COMPLEX_UNIT_DIP, 20f)

            val titleResId = if (shiftInFuture) {
                R.string.todo_remind_after
            } else R.string.todo_remind_before

            text = forkString(titleResId)
        }
    }

    private fun initIntervalPicker(): NumberPicker {
        return NumberPicker(context, resourcesProvider).apply {
            setItemCount(5)

            // The lower bound is 5 for minutes and 1 for every other unit, with 100 as the top.
            // The range is set before the value is assigned.
            setValuesRange(if (selectedUnit == MIN_UNIT) 5 else 1, 100)

            value = selectedInterval
        }
    }

    private fun initUnitPicker(): NumberPicker {
        return NumberPicker(context, resourcesProvider).apply {
            setItemCount(5)

            setValuesRange(0, units.lastIndex)

            // Labels show only the plural unit word, chosen by the current selectedInterval. They
            // stay stale until refreshWheelDisplay runs after that interval changes.
            setFormatter { index ->
                getUnitPluralString(units[index], selectedInterval, isValueIncludingIntoString = false)
            }

            value = units.indexOf(selectedUnit)
        }
    }

    private fun initSelectButton(): AnimatedTextView {
        return AnimatedTextView(context).apply {
            setHorizontalPadding(34)

            drawable.setAllowCancel(true)
            setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"))
            setGravity(Gravity.CENTER)

            setTextSize(dpToPx(14f).toFloat())
        }
    }

    private fun initCloseButton(): ImageView {
        return ImageView(context).apply {
            setImageResource(R.drawable.fork_ic_bottom_sheet_close)
            scaleType = ImageView.ScaleType.CENTER
        }
    }

    /**
     * All text and button colors come from the schedule date picker palette; the close icon is
     * tinted with the gray dialog text color.
     */
    private fun updateColors() {
        val colors = AlertsCreator.ScheduleDatePickerColors(resourcesProvider)

        titleTextView.setTextColor(colors.textColor)
        intervalPicker.setTextColor(colors.textColor)
        unitPicker.setTextColor(colors.textColor)

        selectButton.setTextColor(colors.buttonTextColor)
        selectButton.background = Theme.AdaptiveRipple.filledRect(colors.buttonBackgroundColor, 6f)

        closeButton.setTint(Theme.key_dialogTextGray4.toThemedColor())
        closeButton.setCircleRippleBackground()

        fixNavigationBar(colors.backgroundColor)
    }

    private fun setupListeners() {
        intervalPicker.setOnValueChangedListener { _, _, newInterval ->
            selectedInterval = newInterval

            // Redraw the unit labels, their plural forms depend on the interval value
            unitPicker.refreshWheelDisplay()

            updateSelectButton()
        }

        unitPicker.setOnValueChangedListener { _, _, newUnitIndex ->
            selectedUnit = units[newUnitIndex]

            // A unit change can move the interval's lower bound, so the range is reset before the
            // button is recomputed.
            updateIntervalValuesRange()

            updateSelectButton()
        }

        selectButton.safeThrottledClick {
            // Finally, return result to the callback and close the picker
            callback.invoke(ToDoTaskReminder(selectedInterval, selectedUnit))
            dismiss()
        }

        closeButton.safeThrottledClick {
            dismiss()
        }
    }

    /**
     * Switching to minutes raises the lower bound from 1 to 5. selectedInterval is then read back
     * from the wheel, which holds the value after the new range. The unit labels are redrawn
     * because their plural forms follow that value.
     */
    private fun updateIntervalValuesRange() {
        intervalPicker.setValuesRange(
            /* from = */ if (selectedUnit == MIN_UNIT) 5 else 1,
            /* to = */ 100,
        )

        selectedInterval = intervalPicker.value
        unitPicker.refreshWheelDisplay()
    }

    /**
     * Applies the offset to initialZonedDateTime; e.g. 10:00 shifted back by 2 hours gives 08:00.
     * The button is enabled only if that moment is not before tooSoonDateTime in the system zone.
     */
    private fun updateSelectButton() {
        val shifted = initialZonedDateTime.shift(
            forward = shiftInFuture,
            amount = selectedInterval.toLong(),
            unit = selectedUnit,
        )

        selectButton.setText(
            LocaleController.formatStringInternal(
                R.string.todo_reminder_create_button_text,
                LocaleController.formatDateTime(shifted.toInstant().epochSecond, true)
            )
        )

        selectButton.setEnabledWithAlpha(!shifted.isBefore(tooSoonDateTime.atZone(ZoneId.systemDefault())))
    }

    private fun delayUpdateSelectButtonUntilNextMinute() {
        val currentTimeMillis = now()

        val currentMinuteMillis = TimeUnit.MINUTES.toMillis(1)

        // The delay runs to the start of the next whole minute. With now() at 125_000 ms, 125_000
        // / 60_000 = 2 and (2 + 1) * 60_000 = 180_000, so the delay is 55_000 ms; exactly on a
        // boundary it is a full minute.
        AndroidUtilities.runOnUIThread(
            updateSelectButtonRunnable,
            /* delayMillis = */ (currentTimeMillis / currentMinuteMillis + 1) * currentMinuteMillis - currentTimeMillis,
        )
    }

    companion object {
        private val DEFAULT_UNIT = ChronoUnit.DAYS

        private val MIN_UNIT = ChronoUnit.MINUTES

        /**
         * The earliest allowed reminder time, read fresh on each access: the current minute plus
         * five, e.g. 14:37:45 gives 14:42.
         */
        val tooSoonDateTime: LocalDateTime
            get() {
                return LocalDateTime.now()
                    .truncatedTo(MIN_UNIT) // Drop seconds and smaller units
                    .plus(5, MIN_UNIT)
            }

        /**
         * Maps one of the six handled units to its plural resource and formats it for value; any
         * other unit throws IllegalArgumentException. With isValueIncludingIntoString the number
         * is prefixed, as in "3 " followed by the word; otherwise only the word is returned.
         */
        fun getUnitPluralString(
            unit: ChronoUnit,
            value: Int,
            isValueIncludingIntoString: Boolean = true,
        ): String {
            val unitPluralRes = when (unit) {
                ChronoUnit.MINUTES -> R.string.plural_todo_reminder_minute

                ChronoUnit.HOURS -> R.string.plural_todo_reminder_hour

                ChronoUnit.DAYS -> R.string.plural_todo_reminder_day

                ChronoUnit.WEEKS -> R.string.plural_todo_reminder_week

                ChronoUnit.MONTHS -> R.string.plural_todo_reminder_month

                ChronoUnit.YEARS -> R.string.plural_todo_reminder_year

                else -> throw IllegalArgumentException("Unsupported unit: $this")
            }

            val unitPluralString = LocaleController.getInternalPluralString(unitPluralRes, value)

            return if (isValueIncludingIntoString) {
                "$value $unitPluralString"
            } else {
                unitPluralString
            }
        }
    }
}
