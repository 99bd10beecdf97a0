/*
 * Backs a settings screen where the user picks which kinds of their own messages to delete from
 * one chat and over what date range, then starts the deletion on DeleteOwnMessagesManager.
 * Selected buckets and optional from/to bounds are held in the presenter, and each change
 * re-renders a DeleteOwnMessagesSettingsState. The first-message date is fetched once through
 * TelegramApi and serves as the lower limit for both pickers. Once the run starts, progress
 * arrives as NotificationCenter events and replaces the settings view.
 */
package com.dalsaLix.ui.deleteownmessages.settings

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.manager.TelegramApi
import com.dalsaLix.model.deleteownmessages.DeleteMessageBucket
import com.dalsaLix.model.deleteownmessages.DeleteOwnMessagesProgress
import com.dalsaLix.model.deleteownmessages.DeleteOwnMessagesRequest
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.helper.DeleteOwnMessagesManager
import java.text.DateFormat
import java.util.Date
import java.util.EnumSet
import java.util.Locale
import kotlin.math.max
import moxy.InjectViewState
import org.telegram.messenger.LocaleController
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.tgnet.ConnectionsManager

/**
 * Drives the "delete own messages" settings screen:
 *
 *  - bucket selection (all on by default; `REACTIONS` off by default),
 *  - per-chat period: open "from" (default — the first message date) and open "to"
 *    (default — now),
 *  - starting the run on [com.dalsaLix.utils.helper.DeleteOwnMessagesManager] and
 *    mirroring its global progress.
 */
@InjectViewState
class DeleteOwnMessagesPresenter(
    private val account: Int,
    private val dialogId: Long,
    private val chatTitle: String,
    private val chatCreationDate: Int,
    private val isPrivate: Boolean,
    private val resourceManager: ResourceManager,
    private val telegramApi: TelegramApi,
    private val schedulersProvider: SchedulersProvider,
) : BasePresenter<DeleteOwnMessagesView>(), NotificationCenter.NotificationCenterDelegate {

    /** `null` values mean "no bound" — delete since the beginning / up to now. */
    private var fromDate: Int? = null
    private var toDate: Int? = null
    /**
     * Mutable selection edited by onBucketToggled; it is copied with toSet into the request, so
     * later toggles do not change a run already started.
     */
    private val enabledBuckets: EnumSet<DeleteMessageBucket> =
        EnumSet.complementOf(EnumSet.of(DeleteMessageBucket.REACTIONS))

    /**
     * A creation date of zero or below falls back to the floor constant, which stays the picker
     * minimum until fetchFirstMessageDate replaces it.
     */
    private var firstMessageDate: Int = chatCreationDate.takeIf { it > 0 } ?: SETTINGS_FLOOR_EPOCH_SECONDS

    /**
     * Observers are registered first so progress events arrive in either branch; while a run is
     * active the presenter shows its progress and skips both the settings render and the date
     * fetch.
     */
    override fun onFirstViewAttach() {
        NotificationCenter.getGlobalInstance().addObservers(this, observerIds)

        val progress = DeleteOwnMessagesManager.currentProgress()
        if (DeleteOwnMessagesManager.isRunning() && progress != null) {
            viewState.renderProgress(progress)
            return
        }
        renderState()
        fetchFirstMessageDate()
    }

    override fun onDestroy() {
        NotificationCenter.getGlobalInstance().removeObservers(this, observerIds)
        super.onDestroy()
    }

    /**
     * Only the progress event is handled, and only when its first argument is a
     * DeleteOwnMessagesProgress; anything else is dropped.
     */
    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any) {
        if (id != NotificationCenter.deleteOwnMessagesProgress) return
        (args.getOrNull(0) as? DeleteOwnMessagesProgress)?.let(viewState::renderProgress)
    }

    fun onBucketToggled(bucket: DeleteMessageBucket, checked: Boolean) {
        if (checked) enabledBuckets.add(bucket) else enabledBuckets.remove(bucket)
        // The hint appears only when REACTIONS is switched on, not when it is switched off.
        if (bucket == DeleteMessageBucket.REACTIONS && checked) viewState.showReactionsHint()
        renderState()
    }

    /** Long-press on a period row offers a reset menu when a bound is set. */
    fun onPeriodLongClick() {
        if (fromDate == null && toDate == null) return
        viewState.showPeriodResetMenu()
    }

    fun resetPeriod() {
        fromDate = null
        toDate = null
        renderState()
    }

    fun onFromRowClick() {
        val now = currentTimeSeconds()
        // The "from" picker cannot go past the chosen end or now; with toDate 2000 and now 1500,
        // max is 1500.
        val max = toDate?.coerceAtMost(now) ?: now
        viewState.showFromDatePicker(selected = fromDate ?: firstMessageDate, min = firstMessageDate, max = max)
    }

    fun onToRowClick() {
        val now = currentTimeSeconds()
        // The "to" picker starts at the later of the first-message date and the chosen start.
        val min = max(firstMessageDate, fromDate ?: 0)
        viewState.showToDatePicker(selected = toDate ?: now, min = min, max = now)
    }

    fun setFromDate(epochSeconds: Int) {
        // Clamps the pick to the first-message date, so firstMessageDate 1000 and a pick of 900
        // store 1000; a result of zero or below clears the bound.
        fromDate = epochSeconds.coerceAtLeast(firstMessageDate).takeIf { it > 0 }
        renderState()
    }

    fun setToDate(epochSeconds: Int) {
        val min = max(firstMessageDate, fromDate ?: 0)
        // Clamps like setFromDate, but also to the current start, so fromDate 3000 and a pick of
        // 2500 store 3000.
        toDate = epochSeconds.coerceAtLeast(min).takeIf { it > 0 }
        renderState()
    }

    fun onDeleteClick() {
        if (enabledBuckets.isEmpty()) return
        // An empty period leaves the run with nothing to do — reject up front.
        val now = currentTimeSeconds()
        // Zero stands for an open bound, so the empty-range check runs only when both ends are
        // set; from 1000 and to 1000 is rejected.
        val lowerEpochSeconds = fromDate ?: 0
        val upperEpochSeconds = toDate?.coerceAtMost(now) ?: 0
        if (lowerEpochSeconds > 0 && upperEpochSeconds > 0 && lowerEpochSeconds >= upperEpochSeconds) {
            viewState.showErrorBulletin(forkString(R.string.delete_own_messages_result_empty))
            return
        }
        viewState.showConfirmDialog()
    }

    fun onDeleteConfirmed() {
        // Checks again at confirm time, so a run that is already active or an emptied selection
        // starts nothing.
        if (DeleteOwnMessagesManager.isRunning() || enabledBuckets.isEmpty()) return
        val request = DeleteOwnMessagesRequest(
            account = account,
            dialogId = dialogId,
            chatTitle = chatTitle,
            chatCreationDate = chatCreationDate,
            isPrivate = isPrivate,
            fromDate = fromDate ?: 0,
            toDate = toDate?.coerceAtMost(currentTimeSeconds()) ?: 0,
            buckets = enabledBuckets.toSet(),
        )
        // A false result from start shows the failure bulletin; on success the view switches at
        // once to the SCANNING phase, before any progress event arrives.
        if (DeleteOwnMessagesManager.start(request)) {
            viewState.renderProgress(DeleteOwnMessagesProgress(DeleteOwnMessagesProgress.Phase.SCANNING))
        } else {
            viewState.showErrorBulletin(forkString(R.string.delete_own_messages_progress_failed))
        }
    }

    /**
     * The result is delivered on the UI scheduler and re-renders; on error it is only logged and
     * firstMessageDate keeps its fallback.
     */
    private fun fetchFirstMessageDate() =
        telegramApi.getFirstChatMessageDate(dialogId, account)
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { date ->
                    firstMessageDate = date
                    renderState()
                },
                { it.timberErr() },
            )
            .autoDispose()

    /**
     * Both date rows and the enabled state of the delete button are rebuilt from current fields on
     * every change.
     */
    private fun renderState() {
        val creationDate = displayCreationDate()
        viewState.render(
            DeleteOwnMessagesSettingsState(
                creationDateRowVisible = creationDate > 0,
                creationDateValue = if (creationDate > 0) formatDate(creationDate) else "",
                periodValue = periodLabel(),
                deleteEnabled = enabledBuckets.isNotEmpty(),
            ),
        )
    }

    /**
     * The creation-date label: falls back to the first-message date, and treats
     * [SETTINGS_FLOOR_EPOCH_SECONDS] as unknown (returns 0).
     */
    private fun displayCreationDate(): Int =
        when {
            chatCreationDate > 0 -> chatCreationDate
            // Once fetched, the first-message date is shown in place of a missing creation date;
            // while it is still the floor value, the row is hidden.
            firstMessageDate != SETTINGS_FLOOR_EPOCH_SECONDS -> firstMessageDate
            else -> 0
        }

    private fun periodLabel(): String {
        if (fromDate == null && toDate == null)
            return forkString(R.string.delete_own_messages_period_all_time)

        val startLabel = fromDate?.let(::formatDate)
            ?: forkString(R.string.delete_own_messages_period_oldest)
        val endLabel = toDate?.let(::formatDate)
            ?: forkString(R.string.delete_own_messages_period_present)

        // With only fromDate set, the label reads "<date> – " followed by the present string.
        return "$startLabel – $endLabel"
    }

    private fun formatDate(epochSeconds: Int): String {
        // The app's LocaleController locale is preferred, and the system default is used when it
        // is null.
        val locale = LocaleController.getInstance().currentLocale ?: Locale.getDefault()
        return DateFormat
            .getDateInstance(DateFormat.LONG, locale)
            .format(Date(epochSeconds * 1000L))
    }

    /**
     * Every "now" bound here comes from this account's ConnectionsManager time in seconds, not the
     * device clock.
     */
    private fun currentTimeSeconds(): Int = ConnectionsManager.getInstance(account).currentTime

    private companion object {
        /** Default first-message date used while the real one is unknown. */
        const val SETTINGS_FLOOR_EPOCH_SECONDS: Int = 1376438400

        /**
         * The same array is used to add and to remove the observer, so both cover the same events.
         */
        val observerIds = intArrayOf(NotificationCenter.deleteOwnMessagesProgress)
    }
}
