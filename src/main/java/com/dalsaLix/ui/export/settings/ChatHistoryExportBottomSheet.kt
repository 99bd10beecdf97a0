/*
 * Shows a bottom sheet of settings for exporting a chat's history (format, destination, folder,
 * date range) and passes every user action to a Moxy presenter that Koin builds from the
 * constructor arguments. The presenter calls back through the view interface: render() refreshes
 * the row values, and the show and launch methods open pickers whose results go back to presenter
 * setters. A folder picked through the system document-tree screen comes back through the host
 * fragment's activity result, which must then call onSafDirectoryPicked. Starting the export
 * closes this sheet and opens the progress sheet.
 */
package com.dalsaLix.ui.export.settings

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.app.DatePickerDialog
import android.widget.LinearLayout
import android.widget.TextView
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.utils.FileSavingHelper
import com.dalsaLix.model.export.ChatHistoryExportDestination
import com.dalsaLix.model.export.ChatHistoryExportFormat
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.ui.base.mvp.MvpBottomSheet
import com.dalsaLix.ui.export.progress.ChatHistoryExportProgressBottomSheet
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.common.toast
import com.dalsaLix.utils.extentions.common.withMediumTypeface
import com.dalsaLix.utils.extentions.delegate.resettableLazy
import java.util.Calendar
import moxy.ktx.moxyPresenter
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.messenger.databinding.ForkContentChatExportSettingsBinding
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.RadioColorCell
import org.telegram.ui.Components.ItemOptions

/**
 * The sheet needs the fragment's activity when it is built and throws IllegalStateException if
 * there is none; every later use of the activity checks it again for null.
 */
class ChatHistoryExportBottomSheet(
    private val fragment: BaseFragment,
    private val account: Int,
    private val dialogId: Long,
    private val topicId: Long,
    private val chatTitle: String,
    private val chatMinDate: Int,
    private val source: AnalyticsEvent.ChatHistoryExport.Source
): MvpBottomSheet(fragment.parentActivity ?: throw IllegalStateException(), true), ChatHistoryExportView {

    /**
     * The presenter is made through Koin with the chat's account, dialog, topic, title, earliest
     * date and analytics source, so each sheet gets a presenter bound to that one chat.
     */
    private val presenter by moxyPresenter {
        inject<ChatHistoryExportPresenter> {
            parametersOf(account, dialogId, topicId, chatTitle, chatMinDate, source)
        }.value
    }

    /**
     * The binding is inflated on first use, which happens in onCreateView; being resettable, a
     * later access can inflate a fresh one.
     */
    private val binding by resettableLazy {
        ForkContentChatExportSettingsBinding.inflate(LayoutInflater.from(fragment.parentActivity))
    }

    /**
     * Labels and listeners are set up before the root is returned, so every row is ready before
     * the presenter can render into it.
     */
    override fun onCreateView(savedInstanceState: Bundle?): View {
        setupViews()
        setupListeners()

        return binding.root
    }

    /**
     * Only the rows that depend on state are updated here; the path row is hidden entirely with
     * GONE when the state says so, rather than shown empty.
     */
    override fun render(state: ChatHistoryExportSettingsState) {
        with(binding.rowFormat) { setValue(state.formatValue) }
        with(binding.rowSaveTo) { setValue(state.saveToValue) }
        with(binding.rowPath) {
            setVisibility(if (state.pathVisible) View.VISIBLE else View.GONE)
            setValue(state.pathValue)
        }
        with(binding.rowFrom) { setValue(state.fromValue) }
        with(binding.rowTo) { setValue(state.toValue) }
    }

    override fun showFormatPicker(current: ChatHistoryExportFormat) {
        val options = listOf(
            ChatHistoryExportFormat.HTML to forkString(R.string.chat_export_history_format_html_full),
            ChatHistoryExportFormat.JSON to forkString(R.string.chat_export_history_format_json_full),
        )

        showRadioPicker(
            title = forkString(R.string.chat_export_history_format_choose_title),
            options = options,
            selected = current,
        ) { selected ->
            presenter.setFormat(selected as ChatHistoryExportFormat)
        }
    }

    /**
     * Any destination other than SavedMessages is shown as DeviceDownloads, so the picker always
     * has one of its two options marked.
     */
    override fun showSaveToPicker(current: ChatHistoryExportDestination) {
        val options = listOf(
            ChatHistoryExportDestination.SavedMessages to forkString(R.string.chat_export_history_destination_saved),
            ChatHistoryExportDestination.DeviceDownloads to forkString(R.string.chat_export_history_save_to_device_storage),
        )

        showRadioPicker(
            title = forkString(R.string.chat_export_history_destination_section),
            options = options,
            selected = if (current == ChatHistoryExportDestination.SavedMessages) {
                ChatHistoryExportDestination.SavedMessages
            } else {
                ChatHistoryExportDestination.DeviceDownloads
            },
        ) { selected ->
            presenter.setDestination(selected as ChatHistoryExportDestination)
        }
    }

    /**
     * Opens the system folder picker asking for read, write, persistable and prefix grants on the
     * chosen tree; its result goes to the fragment under the export request code, not to this
     * sheet.
     */
    override fun launchSafPicker() {
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
                )
                putExtra("android.provider.extra.PROMPT", forkString(R.string.chat_export_history_destination_choose))
            }
            fragment.startActivityForResult(
                intent,
                IdFabric.RequestCode.CHAT_HISTORY_EXPORT_DIRECTORY,
            )
        } catch (_: Exception) {
            // Any failure to start the picker, such as no activity handling the intent, ends in a
            // toast instead of a crash.
            toast(forkString(R.string.chat_export_history_error_saf_invalid))
        }
    }

    override fun showFromDatePicker(selectedDate: Int, minDate: Int, maxDate: Int) {
        showDatePicker(
            selectedDate = selectedDate,
            isFrom = true,
            minDate = minDate,
            maxDate = maxDate,
            onDatePicked = presenter::setFromDate,
        )
    }

    override fun showToDatePicker(selectedDate: Int, minDate: Int, maxDate: Int) {
        showDatePicker(
            selectedDate = selectedDate,
            isFrom = false,
            minDate = minDate,
            maxDate = maxDate,
            onDatePicked = presenter::setToDate,
        )
    }

    /**
     * The reset menus come from long presses on the From and To rows, so a date can be cleared
     * without opening the date picker.
     */
    override fun showFromDateResetMenu() {
        showResetMenu(binding.rowFrom) { presenter.resetFromDate() }
    }

    override fun showToDateResetMenu() {
        showResetMenu(binding.rowTo) { presenter.resetToDate() }
    }

    override fun requestStoragePermission() {
        fragment.parentActivity?.requestPermissions(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            4,
        )
    }

    /**
     * This sheet is dismissed before the progress sheet is shown, so the two sheets never appear
     * together.
     */
    override fun openProgressSheet() {
        dismiss()
        ChatHistoryExportProgressBottomSheet(fragment).show()
    }

    /**
     * A folder that FileSavingHelper rejects produces only a toast, and the presenter never gets
     * that URI.
     */
    fun onSafDirectoryPicked(uri: Uri) {
        if (!FileSavingHelper.isDirectoryAvailableForSaving(uri)) {
            toast(forkString(R.string.chat_export_history_error_saf_invalid))
            return
        }
        presenter.applySafUri(uri)
    }

    private fun setupViews() {
        with(binding) {
            textTitle.text = forkString(R.string.chat_export_history_settings_title)
            textTitle.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText))
            textTitle.withMediumTypeface()

            rowFormat.setTitle(forkString(R.string.chat_export_history_format_section))

            rowSaveTo.setTitle(forkString(R.string.chat_export_history_destination_section))

            rowPath.setTitle(forkString(R.string.chat_export_history_path_title))

            rowData.setTitle(forkString(R.string.chat_export_history_data_title))
            // The data row has a fixed value and gets no click listener, so it only shows
            // information.
            rowData.setValue(forkString(R.string.chat_export_history_data_value))

            rowFrom.setTitle(forkString(R.string.chat_export_history_from_title))
            rowTo.setTitle(forkString(R.string.chat_export_history_to_title))
            // The To row is the last of the rows, so its divider is hidden.
            rowTo.setDividerVisible(false)

            buttonExport.setText(forkString(R.string.chat_export_history_start_button))
            buttonExport.applyColors()
        }
    }

    private fun setupListeners() {
        with(binding) {
            rowFormat.safeThrottledClick { presenter.onFormatRowClick() }
            rowSaveTo.safeThrottledClick { presenter.onSaveToRowClick() }
            rowPath.safeThrottledClick { presenter.onPathRowClick() }

            rowFrom.safeThrottledClick { presenter.onFromRowClick() }
            rowTo.safeThrottledClick { presenter.onToRowClick() }

            // Returning true consumes the long press, so the normal click handler does not also
            // run after it.
            rowFrom.setOnLongClickListener {
                presenter.onFromRowLongClick()
                true
            }
            rowTo.setOnLongClickListener {
                presenter.onToRowLongClick()
                true
            }

            buttonExport.safeThrottledClick { presenter.onExportClick() }
        }
    }

    /**
     * Builds a single-choice dialog from value and label pairs; the option equal to the selected
     * value is shown as checked, and none is if selected is null or matches nothing. It does
     * nothing if the activity is gone.
     */
    private fun <T : Any> showRadioPicker(
        title: String,
        options: List<Pair<T, String>>,
        selected: T?,
        onSelected: (T) -> Unit
    ) {
        val activity = fragment.parentActivity ?: return
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
        val container = LinearLayout(activity)
        container.orientation = LinearLayout.VERTICAL
        builder.setView(container)
        builder.setNegativeButton(telegramString(R.string.Cancel), null)
        // The dialog is created before the cells so that each cell's click listener can dismiss it
        // and then report its value.
        val dialog = builder.create()

        options.forEach { (value, label) ->
            val cell = RadioColorCell(activity).apply {
                setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0)
                setCheckColor(
                    Theme.key_radioBackground.toThemedColor(),
                    Theme.key_dialogRadioBackgroundChecked.toThemedColor()
                )
                setTextAndValue(label, value == selected)
                setOnClickListener {
                    dialog.dismiss()
                    onSelected(value)
                }
            }
            container.addView(cell)
        }

        showDialog(dialog)
    }

    /**
     * Opens a one-item delete menu anchored to the long-pressed row, with no scrim and no dimming,
     * so the sheet stays fully visible while it is open.
     */
    private fun showResetMenu(anchor: View, onReset: () -> Unit) {
        val options = ItemOptions.makeOptions(container, anchor)
        options
            .add(
                R.drawable.msg_delete,
                forkString(R.string.chat_export_history_reset_date),
                true,
            ) {
                onReset()
            }
            .setDrawScrim(false)
            .setDimAlpha(0)
        options.show()
    }

    /**
     * Dates here are Unix seconds. The picker opens on the selected date, clamped to the allowed
     * range, and reports the chosen day back as seconds.
     */
    private fun showDatePicker(
        selectedDate: Int,
        isFrom: Boolean,
        minDate: Int,
        maxDate: Int,
        onDatePicked: (Int) -> Unit
    ) {
        val activity = fragment.parentActivity ?: return
        // A minDate of 0 or less gives a lower bound of 0, and a minDate above maxDate is lowered
        // to maxDate so coerceIn never gets reversed bounds. For example, selected 0, min 1000,
        // max 5000 gives 1000.
        val safeSelected = selectedDate.coerceIn(
            minDate.takeIf { it > 0 }?.coerceAtMost(maxDate) ?: 0,
            maxDate
        )
        val calendar = Calendar.getInstance().apply {
            // Calendar works in milliseconds, so seconds are multiplied by 1000 and widened to
            // Long first to avoid Int overflow.
            timeInMillis = safeSelected.toLong() * 1000
        }

        val dialog = DatePickerDialog(
            activity,
            Theme.getDayNightDateDialogAlertTheme(),
            { _, year, month, dayOfMonth ->
                // Lower bound starts at the beginning of the day, upper bound ends at its last second
                val selected = Calendar.getInstance().apply {
                    set(
                        year,
                        month,
                        dayOfMonth,
                        if (isFrom) 0 else 23,
                        if (isFrom) 0 else 59,
                        if (isFrom) 0 else 59,
                    )
                }
                // The chosen time is in the device's default time zone and is turned back into
                // seconds, for example 00:00:00 for a From date and 23:59:59 for a To date on the
                // same day.
                onDatePicked((selected.timeInMillis / 1000L).toInt())
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH),
        )

        // A lower limit is set only when minDate is positive, while the upper limit from maxDate
        // is always applied.
        if (minDate > 0) {
            dialog.datePicker.minDate = minDate.toLong() * 1000
        }
        dialog.datePicker.maxDate = maxDate.toLong() * 1000
        dialog.show()
    }
}
