/*
 * Shows a bottom sheet for editing a to-do task's date, time, reminder, priority and repeat,
 * acting as the passive view of a Moxy presenter built from the incoming CreateTaskOptions. Clicks
 * and long presses on the five rows go to the presenter. The presenter calls back into the view
 * methods here to open pickers, popups or delete menus, shake a row, or render the rows, and
 * picked values flow back through the presenter's setters. Close requests from back press, outside
 * touch or the close icon all go to presenter.onCloseClick, which may ask for the unsaved-changes
 * dialog. Apply hands the options to the caller's callback.
 */
package com.dalsaLix.ui.todo.schedule

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.dalsaLix.fork.enums.ToDoQuickReminderType
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.ui.dialog.ToDoTaskReminderPickerBottomSheet
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.model.common.OptionsIconItem
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.model.todo.CreateTaskOptions
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.todo.ToDoRepeat
import com.dalsaLix.storage.domain.model.todo.ToDoTaskReminder
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.MvpBottomSheet
import com.dalsaLix.utils.common.DateTimePickerHelper
import com.dalsaLix.utils.dialogs.DialogUtils
import com.dalsaLix.utils.dialogs.makeRedNegativeButton
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.common.setCircleRippleBackground
import com.dalsaLix.utils.extentions.common.setTint
import com.dalsaLix.utils.extentions.common.shake
import com.dalsaLix.utils.extentions.common.withMediumTypeface
import com.dalsaLix.utils.extentions.delegate.resettableLazy
import com.dalsaLix.utils.helper.ToDoHelper
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.telegram.messenger.R
import org.telegram.messenger.databinding.ForkContentTodoScheduleOptionsBinding
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.BottomSheet
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.CustomPopupMenu
import org.telegram.ui.Components.ItemOptions
import moxy.ktx.moxyPresenter

/**
 * options may be null and is passed unchanged to the presenter; applyCallback receives the final
 * options when the presenter calls onApply.
 */
class ToDoScheduleOptionsBottomSheet(
    options: CreateTaskOptions?,
    private val fragment: BaseFragment,
    private val applyCallback: Callbacks.Callback1<CreateTaskOptions>,
) : MvpBottomSheet(fragment.parentActivity, true), ToDoScheduleOptionsView {

    /**
     * Holds the priority or repeat popup while it is open, so that dismiss() and the selection
     * handlers can close it; it is null when no popup is showing.
     */
    private var popupMenu: CustomPopupMenu? = null

    /**
     * The presenter is resolved from Koin with options as its parameter, and moxyPresenter manages
     * its lifetime.
     */
    private val presenter by moxyPresenter {
        inject<ToDoScheduleOptionsPresenter> { parametersOf(options) }.value
    }
    private val resourceManager: ResourceManager by inject()

    /**
     * Non-null while the unsaved-changes dialog is on screen; showConfirmationCloseDialog checks
     * it so that a second dialog is never stacked.
     */
    private var confirmationExitDialog: Dialog? = null

    /**
     * Inflated on first access, which is in onCreateView, using the parent activity's inflater.
     */
    private val binding by resettableLazy { ForkContentTodoScheduleOptionsBinding.inflate(LayoutInflater.from(fragment.parentActivity)) }

    /**
     * Turns off the system's cancel, outside-touch and swipe dismissal, so that closing goes
     * through the overridden callbacks below and the presenter.
     */
    init {
        setApplyBottomPadding(false)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setCanDismissWithTouchOutside(false)
        setCanDismissWithSwipe(false)
    }

    override fun showQuickSetReminderDialog() {
        val context = fragment.parentActivity ?: return
        BottomSheet.Builder(context, false, resourcesProvider)
            .setTitle(forkString(R.string.todo_remind_before), true)
            .setItems(ToDoQuickReminderType.entries.map { it.title }.toTypedArray()) { _, which ->
                // The last entry opens the custom reminder picker
                if (which == ToDoQuickReminderType.entries.size - 1) {
                    presenter.onSetCustomReminderClick()
                } else {
                    // Any entry other than the last becomes a reminder built from that entry's own
                    // interval and unit, and the entry is also passed as the reminder type.
                    presenter.setToDoTaskReminder(
                        newToDoTaskReminder = ToDoQuickReminderType.entries[which].run {
                            ToDoTaskReminder(interval, unit)
                        },
                        reminderType = ToDoQuickReminderType.entries[which]
                    )
                }
            }
            .create()
            .show()
    }

    override fun onBackPressed() {
        presenter.onCloseClick()
    }

    override fun onDismissWithTouchOutside() {
        presenter.onCloseClick()
    }

    /**
     * Also closes any open priority or repeat popup so it does not outlive the sheet. Every
     * dismissal logs the closed event, whether it follows apply, discard or anything else.
     */
    override fun dismiss() {
        super.dismiss()
        popupMenu?.dismiss()
        popupMenu = null
        AnalyticsManager.trackEvent(AnalyticsEvent.TodoCreateTaskOptionsClosed)
    }

    /**
     * Colors, listeners and texts are set up on the binding before its root is returned as the
     * sheet content.
     */
    override fun onCreateView(savedInstanceState: Bundle?): View {
        setupColors()
        setupListeners()
        setupViews()
        return binding.root
    }

    override fun onApply(options: CreateTaskOptions) {
        applyCallback.invoke(options)
    }

    /**
     * The negative button, labelled Apply, runs presenter.onApplyClick, while the positive Discard
     * button dismisses the sheet without applying.
     */
    override fun showConfirmationCloseDialog() {
        if (confirmationExitDialog != null) return

        val dialog = DialogUtils.createDialog(
            context = context,
            model = DialogModel(
                title = forkString(R.string.common_unsaved_changes_alert_title),
                message = forkString(R.string.task_options_unsaved_changes_alert_message),
                positiveButtonText = forkString(R.string.common_discard),
                negativeButtonText = forkString(R.string.common_apply),
            ),
            onNegative = { presenter.onApplyClick() },
            onSuccess = { dismiss() },
        )
        confirmationExitDialog = dialog

        dialog.run {
            showDialog(this)
            makeRedNegativeButton()
            // Clearing the field when the dialog closes lets a later close request show the dialog
            // again.
            setOnDismissListener {
                confirmationExitDialog = null
            }
        }
    }

    override fun shakeDate() {
        binding.viewDate.shake(true)
    }

    override fun shakeTime() {
        binding.viewTime.shake(true)
    }

    /**
     * A short click asks the presenter to open that row's picker, and a long press asks for its
     * delete menu; each long-press listener returns true to consume the event.
     */
    private fun setupListeners() = with(binding) {
        buttonApply.safeThrottledClick { presenter.onApplyClick() }
        viewDate.safeThrottledClick { presenter.onSetDateClick() }
        viewTime.safeThrottledClick { presenter.onSetTimeClick() }
        viewReminder.safeThrottledClick { presenter.onSetReminderClick() }
        viewPriority.safeThrottledClick { presenter.onSetPriorityClick() }
        viewRepeat.safeThrottledClick { presenter.onSetRepeatClick() }

        viewDate.setOnLongClickListener {
            presenter.onShowDateOptionsClick()
            true
        }
        viewTime.setOnLongClickListener {
            presenter.onShowTimeOptionsClick()
            true
        }
        viewReminder.setOnLongClickListener {
            presenter.onShowReminderOptionsClick()
            true
        }
        viewPriority.setOnLongClickListener {
            presenter.onSetPriorityOptionsClick()
            true
        }
        viewRepeat.setOnLongClickListener {
            presenter.onSetRepeatOptionsClick()
            true
        }
    }

    /**
     * The menu's single Delete action clears the date by passing null to the presenter; the four
     * methods below do the same for their own fields.
     */
    override fun showOptionsForDate() {
        showToDoTaskMenu(binding.viewDate) {
            presenter.setToDoTaskDate(null)
        }
    }

    override fun showOptionsForTime() {
        showToDoTaskMenu(binding.viewTime) {
            presenter.setToDoTaskTime(null)
        }
    }

    override fun showOptionsForReminder() {
        showToDoTaskMenu(binding.viewReminder) {
            presenter.setToDoTaskReminder(null)
        }
    }

    override fun showOptionsForPriority() {
        showToDoTaskMenu(binding.viewPriority) {
            presenter.setToDoTaskPriority(null)
        }
    }

    override fun showOptionsForRepeat() {
        showToDoTaskMenu(binding.viewRepeat) {
            presenter.setToDoTaskRepeat(null)
        }
    }

    /**
     * Relies on a fixed order: index 0 is date, 1 time, 2 reminder, 3 priority and 4 repeat, so a
     * list with fewer than five items throws. Each item also decides whether its row's long-press
     * delete menu can be reached.
     */
    override fun render(items: List<OptionsIconItem>) {
        binding.apply {
            viewDate.apply {
                setupViewData(items[0])
                isLongClickable = items[0].isLongClickable
            }
            viewTime.apply {
                setupViewData(items[1])
                isLongClickable = items[1].isLongClickable
            }
            viewReminder.apply {
                setupViewData(items[2])
                isLongClickable = items[2].isLongClickable
            }
            viewPriority.apply {
                setupViewData(items[3])
                isLongClickable = items[3].isLongClickable
            }
            viewRepeat.apply {
                setupViewData(items[4])
                isLongClickable = items[4].isLongClickable
            }
        }
    }

    /**
     * The picker opens on the given date, and the chosen date is sent to the presenter.
     */
    override fun showDatePicker(date: LocalDate) {
        DateTimePickerHelper.showDatePicker(
            context = fragment.parentActivity,
            date = date,
        ) { presenter.setToDoTaskDate(it) }
    }

    override fun showTimePicker(time: LocalTime) {
        DateTimePickerHelper.showTimePicker(
            context = fragment.parentActivity,
            time = time,
        ) { presenter.setToDoTaskTime(it) }
    }

    /**
     * Whatever the picker returns is saved with reminder type CUSTOM, even if it matches a quick
     * preset.
     */
    override fun showReminderPicker(initialZonedDateTime: ZonedDateTime, reminder: ToDoTaskReminder?) {
        ToDoTaskReminderPickerBottomSheet(
            fragment.parentActivity,
            null,
            reminder,
            initialZonedDateTime,
            false,
        ) { value ->
            presenter.setToDoTaskReminder(
                newToDoTaskReminder = value,
                reminderType = ToDoQuickReminderType.CUSTOM,
            )
        }.show()
    }

    /**
     * Anchored to the row's value view with a margin of 32. Choosing a priority saves it, closes
     * the popup and drops the reference; a dismiss without a choice only drops the reference.
     */
    override fun showPriorityPicker() {
        popupMenu = ToDoHelper.showToDoPriorityPopup(
            resourcesProvider = resourcesProvider,
            context = context,
            resourceManager = resourceManager,
            anchor = binding.viewPriority.valueView,
            container = binding.viewPriority,
            margin = 32,
            onPriorityClick = {
                presenter.setToDoTaskPriority(it)
                popupMenu?.dismiss()
                popupMenu = null
            },
            onPriorityMenuDismissListener = {
                popupMenu = null
            },
        )
    }

    /**
     * Works the same way as the priority popup, but it is seeded with the current repeat value.
     */
    override fun showRepeatPicker(currentRepeat: ToDoRepeat) {
        popupMenu = ToDoHelper.showToDoRepeatPopup(
            resourcesProvider = resourcesProvider,
            context = context,
            anchor = binding.viewRepeat.valueView,
            container = binding.viewRepeat,
            margin = 32,
            currentRepeat = currentRepeat,
            onRepeatClick = {
                presenter.setToDoTaskRepeat(it)
                popupMenu?.dismiss()
                popupMenu = null
            },
            onRepeatMenuDismissListener = {
                popupMenu = null
            },
        )
    }

    /**
     * The title takes the themed black text color and a medium typeface, and the apply button gets
     * its own colors.
     */
    private fun setupColors() = with(binding) {
        textTitle.apply {
            setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText))
            withMediumTypeface()
        }

        buttonApply.applyColors()
    }

    /**
     * The close icon goes to presenter.onCloseClick, just like back press, so unsaved changes are
     * checked in one place. Each row gets a right value margin of 16.
     */
    private fun setupViews() = with(binding) {
        textTitle.text = resourceManager.getString(R.string.schedule_todo_options_title)
        buttonApply.text = resourceManager.getString(R.string.schedule_todo_options_button_apply)
        imageCloseIcon.apply {
            setImageResource(R.drawable.fork_ic_bottom_sheet_close)
            setTint(Theme.getColor(Theme.key_dialogTextGray4))
            setCircleRippleBackground()
            safeThrottledClick {
                presenter.onCloseClick()
            }
        }

        viewDate.setupValueRightMargin(16)
        viewTime.setupValueRightMargin(16)
        viewReminder.setupValueRightMargin(16)
        viewPriority.setupValueRightMargin(16)
        viewRepeat.setupValueRightMargin(16)
    }

    /**
     * Shows a one-item Delete menu over the anchor row. With no scrim and zero dim, the sheet
     * stays fully visible behind the menu.
     */
    private fun showToDoTaskMenu(anchor: View, onDelete: () -> Unit) {
        ItemOptions.makeOptions(container, anchor)
            .add(R.drawable.msg_delete, telegramString(R.string.Delete), true) { onDelete() }
            .setOnTopOfScrim()
            .setDrawScrim(false)
            .setDimAlpha(0)
            .show()
    }

    /**
     * Swipe dismissal is refused here as well as in init.
     */
    override fun canDismissWithSwipe(): Boolean {
        return false
    }

    override fun canDismissWithTouchOutside(): Boolean {
        return true
    }

    override fun onAttachedBackPressed(): Boolean {
        return false
    }

    /**
     * Only reorders the arguments into the constructor's order.
     */
    companion object {
        fun newInstance(fragment: BaseFragment, options: CreateTaskOptions?, applyCallback: Callbacks.Callback1<CreateTaskOptions>): ToDoScheduleOptionsBottomSheet =
            ToDoScheduleOptionsBottomSheet(options, fragment, applyCallback)
    }
}
