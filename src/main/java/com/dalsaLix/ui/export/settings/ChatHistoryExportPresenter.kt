/*
 * Keeps the user's export choices in mutable fields and, after every change, pushes a fully
 * formatted snapshot to the view through renderState. Picker clicks ask the view for dialogs whose
 * bounds come from the first-message date, the other chosen bound and the account's connection
 * clock. The view then reports the pick back through the setters, which clamp before storing. On
 * first attach the presenter either jumps to the progress sheet for an export already in progress,
 * or tracks the open event, renders and starts the async first-message-date probe. Export
 * validates the range, builds a request with 0 for each open bound and hands it to the helper.
 */
package com.dalsaLix.ui.export.settings

import android.net.Uri
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.manager.TelegramApi
import com.dalsaLix.model.export.ChatHistoryExportDestination
import com.dalsaLix.model.export.ChatHistoryExportFormat
import com.dalsaLix.model.export.ChatHistoryExportRequest
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.helper.ChatHistoryExportHelper
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import moxy.InjectViewState
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.tgnet.ConnectionsManager

/**
 * Settings screen for chat history export. Holds user-input state (format,
 * destination, path, date range) in-memory, validates against the current
 * dialog's first-message date and current time, and orchestrates the
 * "Export" tap through [ChatHistoryExportHelper].
 */
@InjectViewState
class ChatHistoryExportPresenter(
    private val account: Int,
    private val dialogId: Long,
    private val topicId: Long,
    private val chatTitle: String,
    private val chatMinDate: Int,
    private val source: AnalyticsEvent.ChatHistoryExport.Source,
    private val resourceManager: ResourceManager,
    private val telegramApi: TelegramApi,
    private val schedulersProvider: SchedulersProvider
) : BasePresenter<ChatHistoryExportView>() {

    private var format: ChatHistoryExportFormat = ChatHistoryExportFormat.HTML
    private var destination: ChatHistoryExportDestination = ChatHistoryExportDestination.SavedMessages
    /**
     * Set only together with a DeviceSafTree destination and cleared by setDestination for any
     * other destination.
     */
    private var safUri: Uri? = null
    /**
     * Null means an open bound: it renders as a placeholder and is sent to the request as 0.
     */
    private var fromDate: Int? = null
    private var toDate: Int? = null

    /**
     * First message in the dialog. Populated lazily for the regular-chat case;
     * until then a fixed fallback epoch is used as the lower bound.
     */
    private var firstMessageDate: Int = 1376438400

    override fun onFirstViewAttach() {
        // With an export already in progress, analytics, rendering and the date probe are all
        // skipped.
        if (ChatHistoryExportHelper.isRunning()) {
            viewState.openProgressSheet()
            return
        }
        AnalyticsManager.trackEvent(AnalyticsEvent.ChatHistoryExport.Opened(source = source))
        renderState()
        fetchFirstMessageDate()
    }

    fun onFormatRowClick() {
        viewState.showFormatPicker(selected = format)
    }

    fun onSaveToRowClick() {
        viewState.showSaveToPicker(selected = destination)
    }

    fun onPathRowClick() {
        viewState.launchSafPicker()
    }

    fun onFromRowClick() {
        val now = currentTimeSeconds()
        // The upper bound is the earlier of now and any chosen end date; for example, now 1000 and
        // toDate 800 give a maximum of 800, and with no toDate both values are 1000.
        val capped = min(now, toDate ?: now)
        viewState.showFromDatePicker(current = fromDate ?: capped, minDate = firstMessageDate, maxDate = capped)
    }

    fun onToRowClick() {
        val now = currentTimeSeconds()
        // The end can't be picked before the chosen start or before the dialog's first message.
        val minDate = max(firstMessageDate, fromDate ?: 0)
        viewState.showToDatePicker(current = toDate ?: now, minDate = minDate, maxDate = now)
    }

    fun onFromRowLongClick() {
        if (fromDate != null) viewState.showFromDateResetMenu()
    }

    fun onToRowLongClick() {
        if (toDate != null) viewState.showToDateResetMenu()
    }

    fun resetFromDate() {
        fromDate = null
        renderState()
    }

    fun resetToDate() {
        toDate = null
        renderState()
    }

    fun onExportClick() {
        if (ChatHistoryExportHelper.isRunning()) {
            viewState.showErrorBulletin(forkString(R.string.chat_export_history_already_running))
            return
        }

        val now = currentTimeSeconds()
        val from = fromDate ?: 0
        // A stored end later than now is pulled back to now; an unset end becomes 0.
        val to = toDate?.coerceAtMost(now) ?: 0
        // The check runs only when both bounds are set; from 500 and to 500 is rejected, while
        // from 500 with to 0 passes as an open end.
        if (from > 0 && to > 0 && from >= to) {
            viewState.showErrorBulletin(forkString(R.string.chat_export_history_error_no_messages))
            return
        }

        // Returns without starting the export while the legacy permission is still needed for
        // Downloads.
        if (destination == ChatHistoryExportDestination.DeviceDownloads &&
            ChatHistoryExportHelper.needsLegacyStoragePermission()
        ) {
            viewState.requestStoragePermission()
            return
        }

        val request = ChatHistoryExportRequest(
            account = account,
            dialogId = dialogId,
            topicId = topicId,
            chatTitle = chatTitle,
            fromDate = from,
            toDate = to,
            format = format,
            destination = destination,
            source = source
        )

        val started = ChatHistoryExportHelper.start(request)
        if (started == null) {
            // Another export is already running.
            viewState.showErrorBulletin(forkString(R.string.chat_export_history_already_running))
            return
        }
        viewState.openProgressSheet()
    }

    fun setFormat(value: ChatHistoryExportFormat) {
        format = value
        renderState()
    }

    fun setDestination(value: ChatHistoryExportDestination) {
        destination = value
        // Switching away from a SAF tree forgets the previously picked tree URI.
        if (value !is ChatHistoryExportDestination.DeviceSafTree) safUri = null
        renderState()
    }

    fun applySafUri(uri: Uri) {
        safUri = uri
        // Picking a tree also switches the destination, so the path row shows it without a
        // separate destination choice.
        destination = ChatHistoryExportDestination.DeviceSafTree(uri)
        renderState()
    }

    fun setFromDate(epochSeconds: Int) {
        // Dates earlier than the first message are raised to it, and a non-positive result is
        // stored as null, an open bound; the order against toDate is checked only in
        // onExportClick.
        val candidate = epochSeconds.coerceAtLeast(firstMessageDate)
        fromDate = candidate.takeIf { it > 0 }
        renderState()
    }

    fun setToDate(epochSeconds: Int) {
        // The lower bound follows the start date; with firstMessageDate 100, fromDate 300 and
        // input 200, the stored value is 300.
        val lower = max(firstMessageDate, fromDate ?: 0)
        val candidate = epochSeconds.coerceAtLeast(lower)
        toDate = candidate.takeIf { it > 0 }
        renderState()
    }

    private fun fetchFirstMessageDate() {
        if (topicId != 0L) return // Forum / topic dialogs: skip min-date probe.
        // The date arrives on the UI thread, where the pickers read it; on error it is only logged
        // and the fallback bound stays.
        val disposable = telegramApi.getFirstChatMessageDate(dialogId, account)
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { date -> firstMessageDate = date },
                { ex -> timberErr(ex) }
            )
        autoDispose(disposable)
    }

    private fun renderState() {
        viewState.render(
            ChatHistoryExportSettingsState(
                formatValue = formatLabel(format),
                saveToValue = saveToLabel(destination),
                pathVisible = destination !is ChatHistoryExportDestination.SavedMessages,
                pathValue = pathLabel(destination),
                fromValue = fromDate?.let { formatDate(it) }
                    ?: forkString(R.string.chat_export_history_from_placeholder_oldest),
                toValue = toDate?.let { formatDate(it) }
                    ?: forkString(R.string.chat_export_history_to_placeholder_present)
            )
        )
    }

    private fun formatLabel(value: ChatHistoryExportFormat): String = when (value) {
        ChatHistoryExportFormat.HTML -> forkString(R.string.chat_export_history_format_html_full)
        ChatHistoryExportFormat.JSON -> forkString(R.string.chat_export_history_format_json_full)
    }

    private fun saveToLabel(value: ChatHistoryExportDestination): String =
        if (value == ChatHistoryExportDestination.SavedMessages) {
            forkString(R.string.chat_export_history_destination_saved)
        } else {
            forkString(R.string.chat_export_history_save_to_device_storage)
        }

    private fun pathLabel(value: ChatHistoryExportDestination): String {
        if (value is ChatHistoryExportDestination.DeviceSafTree) {
            // The tree's last path segment has the form volume:relative/path, as in
            // primary:Download/Export, which becomes /Download/Export; a segment without a colon
            // is shown as is, and a null or empty segment falls back to the whole URI string.
            val doc = value.treeUri.lastPathSegment
            if (!doc.isNullOrEmpty()) {
                val colon = doc.indexOf(':')
                return if (colon >= 0) "/" + doc.substring(colon + 1) else doc
            }
            return value.treeUri.toString()
        }
        // Any destination other than a SAF tree shows the default Downloads label.
        return forkString(R.string.chat_export_history_path_default_downloads)
    }

    private fun formatDate(epochSeconds: Int): String {
        val locale = LocaleController.getInstance().currentLocale ?: Locale.getDefault()
        // Medium date with short time in the app's locale, or the system default; seconds become
        // milliseconds as a Long so the multiplication can't overflow Int.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)
            .format(Date(epochSeconds.toLong() * 1000))
    }

    /**
     * The account's connection time is used, so every bound and check shares one clock.
     */
    private fun currentTimeSeconds(): Int =
        ConnectionsManager.getInstance(account).currentTime
}
