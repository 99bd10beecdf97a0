/*
 * Drives the chat history export progress sheet from export events on the global
 * NotificationCenter. The presenter registers for four export notifications when the view first
 * attaches and unregisters in onDestroy. Progress events are rendered as InProgress states,
 * completion as a Completed state, failure as a dialog, and cancellation as a bulletin followed by
 * dismissal. Between events it keeps the largest byte count seen and the latest info table, so the
 * completed screen can still show a size and export details. The completed URI and account decide
 * what the "show my data" button opens.
 */
package com.dalsaLix.ui.export.progress

import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.model.export.ChatHistoryExportFormat
import com.dalsaLix.model.export.ChatHistoryExportProgress
import com.dalsaLix.model.export.ChatHistoryExportRequest
import com.dalsaLix.model.export.ChatHistoryExportState
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.helper.ChatHistoryExportHelper
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import moxy.InjectViewState
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.messenger.UserConfig
import org.telegram.ui.ActionBar.Theme

@InjectViewState
class ChatHistoryExportProgressPresenter(
    private val resourceManager: ResourceManager,
) : BasePresenter<ChatHistoryExportProgressView>(), NotificationCenter.NotificationCenterDelegate {

    /**
     * Running maximum of written bytes or upload total across all progress updates, so a smaller
     * later report never lowers the size that renderCompleted shows.
     */
    private var lastTotalBytes: Long = 0L
    private var lastTotalMessages: Int = 0
    /**
     * Latest info table, shared by both render paths; it stays null until a request is available
     * from the helper or a completion event.
     */
    private var lastInfo: ExportInfoTable? = null

    /**
     * Set only on completion; while it is null, onShowMyDataClick opens saved messages for
     * completedAccount instead.
     */
    private var completedUri: Uri? = null
    /**
     * Starts as the account selected when the presenter is created and is replaced only by a
     * completed request's account.
     */
    private var completedAccount: Int = UserConfig.selectedAccount

    override fun onFirstViewAttach() {
        attachObservers()
        // With no export running, a placeholder in COUNT_PASS state with an empty id is rendered,
        // so the sheet shows the counting text rather than an empty layout.
        val current = ChatHistoryExportHelper.currentProgress()
        if (current != null) {
            renderProgress(current)
        } else {
            renderProgress(
                ChatHistoryExportProgress(
                    exportId = "",
                    state = ChatHistoryExportState.COUNT_PASS,
                ),
            )
        }
    }

    override fun onDestroy() {
        detachObservers()
        super.onDestroy()
    }

    fun onBackToAppClick() {
        viewState.dismissSheet()
    }

    fun onStopExportClick() {
        viewState.showStopConfirmation()
    }

    /**
     * The sheet is not dismissed here; that happens in the cancelled branch of
     * didReceivedNotification.
     */
    fun onStopConfirmed() {
        ChatHistoryExportHelper.cancel()
    }

    fun onShowMyDataClick() {
        val uri = completedUri
        if (uri != null) {
            viewState.openExportedContent(uri)
        } else {
            viewState.openSavedMessages(completedAccount)
        }
    }

    /**
     * Payload positions per event: progress at index 0; for completion the request at 0 and the
     * URI at 1; for failure the Throwable at 1.
     */
    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        when (id) {
            NotificationCenter.chatHistoryExportProgress -> {
                // A missing or wrongly typed payload drops this update without rendering anything.
                val progress = args.getOrNull(0) as? ChatHistoryExportProgress ?: return
                renderProgress(progress)
            }

            NotificationCenter.chatHistoryExportCompleted -> {
                val request = args.getOrNull(0) as? ChatHistoryExportRequest
                val uri = args.getOrNull(1) as? Uri
                completedUri = uri
                // Without a request, the earlier account and info table are kept.
                completedAccount = request?.account ?: completedAccount
                if (request != null) lastInfo = buildInfoTable(request)
                renderCompleted(uri)
            }

            NotificationCenter.chatHistoryExportFailed -> {
                val error = args.getOrNull(1) as? Throwable
                // A null error or a null message falls back to the localized unknown-error text.
                val msg = error?.message
                    ?: forkString(R.string.chat_export_history_error_unknown)
                viewState.showFailedDialog(msg)
            }

            NotificationCenter.chatHistoryExportCancelled -> {
                viewState.showInfoBulletin(forkString(R.string.chat_export_history_cancelled))
                viewState.dismissSheet()
            }
        }
    }

    private fun renderProgress(progress: ChatHistoryExportProgress) {
        val high = maxOf(progress.writtenBytes, progress.uploadTotalBytes)
        lastTotalBytes = maxOf(lastTotalBytes, high)
        lastTotalMessages = maxOf(lastTotalMessages, progress.totalMessages)
        // Rebuilt on every update from the helper's current request; when there is none, the
        // earlier table stays.
        ChatHistoryExportHelper.currentRequest()?.let { lastInfo = buildInfoTable(it) }
        val total = progress.totalMessages
        // Messages done for the current state: UPLOADING and COMPLETED count every message as done
        // when a total is known, WAITING_FOR_NETWORK takes the larger of written and loaded, and
        // other states show 0.
        val current = when (progress.state) {
            ChatHistoryExportState.LOADING -> progress.loadedMessages
            ChatHistoryExportState.WRITING -> progress.writtenMessages
            ChatHistoryExportState.UPLOADING -> if (total > 0) total else progress.writtenMessages
            ChatHistoryExportState.WAITING_FOR_NETWORK -> maxOf(progress.writtenMessages, progress.loadedMessages)
            ChatHistoryExportState.COMPLETED -> if (total > 0) total else progress.writtenMessages
            else -> 0
        }
        // A known total gives "current / total", e.g. LOADING with 120 of 500 loaded shows "120 /
        // 500"; with no total, LOADING shows the loading text formatted with the loaded count, and
        // WRITING or UPLOADING show an empty string.
        val counter = if (total > 0) {
            buildSlashCounter(current.toString(), total.toString())
        } else {
            when (progress.state) {
                ChatHistoryExportState.LOADING ->
                    resourceManager.getString(
                        R.string.chat_export_history_progress_loading_unknown,
                        progress.loadedMessages,
                    )
                ChatHistoryExportState.WAITING_FOR_NETWORK ->
                    telegramString(R.string.WaitingForNetwork)
                ChatHistoryExportState.COUNT_PASS ->
                    forkString(R.string.chat_export_history_progress_count)
                else -> ""
            }
        }
        // The byte counter appears only while uploading or waiting, and only once the upload total
        // is known, e.g. "1.5 MB / 4 MB".
        val secondary = if (progress.state == ChatHistoryExportState.UPLOADING ||
            progress.state == ChatHistoryExportState.WAITING_FOR_NETWORK
        ) {
            if (progress.uploadTotalBytes > 0) {
                buildSlashCounter(
                    AndroidUtilities.formatFileSize(progress.uploadBytes),
                    AndroidUtilities.formatFileSize(progress.uploadTotalBytes),
                )
            } else {
                null
            }
        } else {
            null
        }
        val title = when (progress.state) {
            ChatHistoryExportState.UPLOADING ->
                forkString(R.string.chat_export_history_uploading_title)
            ChatHistoryExportState.WAITING_FOR_NETWORK ->
                telegramString(R.string.WaitingForNetwork)
            else -> forkString(R.string.chat_export_history_progress_title)
        }
        // Percent is scaled to 0..1 and clamped, so 150 becomes 1f and -5 becomes 0f.
        val fraction = (progress.getPercent() / 100f).coerceIn(0f, 1f)
        viewState.render(
            ChatHistoryExportProgressUiState.InProgress(
                counterText = counter,
                secondaryCounterText = secondary,
                progressFraction = fraction,
                title = title,
                subtitle = forkString(R.string.chat_export_history_progress_subtitle),
                primaryButtonText =
                    forkString(R.string.chat_export_history_progress_back_to_app),
                info = lastInfo,
            )
        )
    }

    private fun buildInfoTable(request: ChatHistoryExportRequest): ExportInfoTable {
        // Uses the app's locale when set, otherwise the device default.
        val locale = LocaleController.getInstance().currentLocale
            ?: Locale.getDefault()
        val formatter = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT,
            locale,
        )
        // Request dates are Unix seconds, multiplied by 1000 for Date; 0 or less means an open
        // range and uses the oldest or present placeholder.
        val from = if (request.fromDate > 0) {
            formatter.format(Date(request.fromDate * 1000L))
        } else {
            forkString(R.string.chat_export_history_from_placeholder_oldest)
        }
        val to = if (request.toDate > 0) {
            formatter.format(Date(request.toDate * 1000L))
        } else {
            forkString(R.string.chat_export_history_to_placeholder_present)
        }
        // This when is an expression, so it must cover every format; adding a format value
        // requires a label here.
        val formatLabel = when (request.format) {
            ChatHistoryExportFormat.HTML -> "HTML"
            ChatHistoryExportFormat.JSON -> "JSON"
        }
        return ExportInfoTable(
            account = request.account,
            dialogId = request.dialogId,
            chatName = request.chatTitle,
            format = formatLabel,
            fromLabel = from,
            toLabel = to,
        )
    }

    /**
     * Produces "leading / bold" with bold style and theme text colour spanning only the trailing
     * part, e.g. "3 / 10" styles only "10".
     */
    private fun buildSlashCounter(leading: String, bold: String): CharSequence {
        val builder = SpannableStringBuilder()
        builder.append(leading)
        builder.append(" / ")
        val start = builder.length
        builder.append(bold)
        val end = builder.length
        builder.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(
            ForegroundColorSpan(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText)),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        return builder
    }

    private fun renderCompleted(uri: Uri?) {
        val totalSizeText = AndroidUtilities.formatFileSize(lastTotalBytes)
        val raw = resourceManager.getString(
            R.string.chat_export_history_completed_total_size,
            totalSizeText,
        )
        val spanned: CharSequence = run {
            // The formatted size is looked up inside the translated string; if a translation
            // alters it, the plain string is used unstyled.
            val start = raw.indexOf(totalSizeText)
            if (start < 0) return@run raw
            val builder = SpannableStringBuilder(raw)
            builder.setSpan(
                StyleSpan(Typeface.BOLD),
                start,
                start + totalSizeText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            builder.setSpan(
                ForegroundColorSpan(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText)),
                start,
                start + totalSizeText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            builder
        }
        viewState.render(
            ChatHistoryExportProgressUiState.Completed(
                totalSizeText = spanned,
                title = forkString(R.string.chat_export_history_completed_title),
                subtitle = forkString(R.string.chat_export_history_completed_subtitle),
                primaryButtonText =
                    forkString(R.string.chat_export_history_completed_show_my_data),
                info = lastInfo,
            )
        )
    }

    /**
     * Uses the same id array as detachObservers, so every registration has a matching removal.
     */
    private fun attachObservers() {
        NotificationCenter.getGlobalInstance().addObservers(
            this,
            observerIds,
        )
    }

    private fun detachObservers() {
        NotificationCenter.getGlobalInstance().removeObservers(
            this,
            observerIds,
        )
    }

    private companion object {
        val observerIds = intArrayOf(
            NotificationCenter.chatHistoryExportProgress,
            NotificationCenter.chatHistoryExportCompleted,
            NotificationCenter.chatHistoryExportFailed,
            NotificationCenter.chatHistoryExportCancelled,
        )
    }
}
