/*
 * Stores links between opened chat dialogs and own-ad click actions in AdsPreferenceHelper,
 * together with a queue of SUCCESS, UNDO and CANCELLED event records, and sends those events to
 * AdvertisementInteractor one at a time per account. The public callbacks (action succeeded,
 * action undone, dialog deleted, reconciliation) each rewrite the stored state through
 * updateTrackingState and then call drainPendingEvents. Every read and write of that state holds
 * trackingStateLock and passes through sanitizeTrackingState, which drops records that are seven
 * days old or older or that lack required fields. The drainingAccounts set lets at most one
 * delivery chain run per account key. A chain removes each event once it gets a successful result,
 * and stops with the event still stored on a rejection or an error. dialogDeleted notifications
 * reach the tracker only after register or onUserChanged has added it as an observer.
 */
package com.dalsaLix.manager.ads.own

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.interactor.advertisement.AdvertisementInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementClickActionData
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementClickActionType
import com.dalsaLix.storage.domain.model.advertisement.TrackedOwnAdClickActionEventRecord
import com.dalsaLix.storage.domain.model.advertisement.TrackedOwnAdClickActionEventType
import com.dalsaLix.storage.domain.model.advertisement.TrackedOwnAdClickActionRecord
import com.dalsaLix.storage.domain.model.advertisement.TrackedOwnAdClickActionTrackingState
import com.dalsaLix.storage.domain.model.advertisement.msElapsedSince
import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.sentry.SentryLevel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AccountInstance
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.UserConfig
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Tracks whether own ad click actions survive after opening a chat.
 *
 * The tracker keeps associations between chat dialogs and click-action hashes. When a tracked
 * dialog is fully deleted, or is found missing on reconciliation, the click action is reported
 * as cancelled. Pending events are persisted and delivered one by one per account.
 */
internal class OwnAdClickActionCancelTracker :
    NotificationCenter.NotificationCenterDelegate,
    KoinComponent {

    /**
     * When set, this takes precedence over the Koin-injected helper in
     * resolvedAdsPreferenceHelper; the two overrides below work the same way for the interactor
     * and the schedulers provider.
     */
    private var adsPreferenceHelperOverride: AdsPreferenceHelper? = null

    private var advertisementInteractorOverride: AdvertisementInteractor? = null

    private var schedulersProviderOverride: SchedulersProvider? = null

    /**
     * Koin's inject delegate is lazy, so each dependency is looked up on first access rather than
     * when the tracker is constructed.
     */
    private val injectedAdvertisementInteractor by inject<AdvertisementInteractor>()
    private val injectedAdsPreferenceHelper by inject<AdsPreferenceHelper>()
    private val injectedSchedulersProvider by inject<SchedulersProvider>()

    /**
     * Every clock read in this class goes through this provider, both for record creation times
     * and for the seven-day retention checks.
     */
    private var currentTimeProvider = Callbacks.ReturnableCallback<Long> { now() }

    /**
     * Every event gets a fresh random UUID string. sanitizeTrackingState deduplicates events by
     * this id and delivery removes them by it, so ids must differ per event.
     */
    private var eventIdProvider = Callbacks.ReturnableCallback<String> { UUID.randomUUID().toString() }

    /**
     * register, unregister and reconcileTrackedActions all act on the account this returns.
     */
    private var selectedAccountProvider = Callbacks.ReturnableCallback<Int> { UserConfig.selectedAccount }

    /**
     * The pair (account index, client user id) scopes every association and event. Records only
     * match when both values are equal, so an index now used by a different user does not match
     * older records.
     */
    private var accountUserIdProvider = Callbacks.ReturnableCallback1<Int, Long> { account ->
        AccountInstance.getInstance(account).userConfig.clientUserId
    }

    private var notificationCenterProvider = Callbacks.ReturnableCallback1<Int, NotificationCenter> { account ->
        NotificationCenter.getInstance(account)
    }

    /**
     * reconcileTrackedActions uses this to decide whether a tracked dialog still exists in the
     * account's messages controller.
     */
    private var hasDialogProvider = Callbacks.ReturnableCallback2<Int, Long, Boolean> { account, dialogId ->
        AccountInstance.getInstance(account).messagesController.hasDialog(dialogId)
    }

    /**
     * This resolves on every access: the override if one is set, otherwise the injected instance.
     */
    private val resolvedAdvertisementInteractor: AdvertisementInteractor
        get() = advertisementInteractorOverride ?: injectedAdvertisementInteractor

    private val resolvedAdsPreferenceHelper: AdsPreferenceHelper
        get() = adsPreferenceHelperOverride ?: injectedAdsPreferenceHelper

    private val resolvedSchedulersProvider: SchedulersProvider
        get() = schedulersProviderOverride ?: injectedSchedulersProvider

    /**
     * Delivery subscriptions are attached here through autoDispose, and unregister clears them.
     */
    private val subscriptions = CompositeDisposable()
    internal val taggedTimber = TaggedTimber("Ads ClickAction Cancel")
    /**
     * Holds the account keys (see accountKey) that have a delivery chain in progress. add is
     * atomic, so concurrent drainPendingEvents calls start at most one chain per key.
     */
    internal val drainingAccounts = ConcurrentHashMap.newKeySet<String>()
    /**
     * Every read, sanitize and write cycle on the stored state is serialized on this lock, so one
     * caller's transform cannot be overwritten by another caller's write.
     */
    private val trackingStateLock = Any()

    /**
     * Only dialogDeleted is handled. When a whole dialog is deleted and it has an association for
     * this account and its current user, that association is replaced by a CANCELLED event and
     * draining starts. Topic deletions, untracked dialogs and other notification ids return
     * without changes.
     */
    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        when (id) {
            NotificationCenter.dialogDeleted -> {
                val deletion = parseFullDialogDeletion(args) ?: return
                val userId = accountUserIdProvider(account)

                // The match comes from a sanitized snapshot, so an association that has expired is
                // not found and no event is produced.
                val record = readTrackingState()
                    .associations
                    .firstOrNull { it.belongsTo(account, userId) && it.dialogId == deletion }
                    ?: return

                val now = currentTimeProvider()

                updateTrackingState { state ->
                    val nextAssociations = state.associations.filterNot { it.targetKey() == record.targetKey() }
                    val nextEvent = buildEventRecord(
                        association = record,
                        eventType = TrackedOwnAdClickActionEventType.CANCELLED,
                        createdAtMs = now
                    )

                    state.copy(
                        associations = nextAssociations,
                        events = state.events + nextEvent
                    )
                }

                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} dialogDeleted observed | dialogId:$deletion " +
                            "hash:${record.clickActionHash} account:$account"
                    )
                }
                // This runs after the state is written, so the delivery chain sees the new
                // CANCELLED event.
                drainPendingEvents(account, userId)
            }
        }
    }

    /**
     * Moves the dialogDeleted observer from the previous account's NotificationCenter to the newly
     * selected one, then drains that account's queue and checks its tracked dialogs.
     */
    fun onUserChanged(previousUserIndex: Int) {
        val newUserIndex = selectedAccountProvider()
        val userId = accountUserIdProvider(newUserIndex)
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} user changed | previousUserIndex:$previousUserIndex " +
                    "newUserIndex:$newUserIndex"
            )
        }

        notificationCenterProvider(previousUserIndex).removeObserver(this, NotificationCenter.dialogDeleted)
        notificationCenterProvider(newUserIndex).addObserver(this, NotificationCenter.dialogDeleted)

        // Draining first lets events already queued for this account start before reconciliation
        // appends new CANCELLED events; a chain that is still running picks those up later,
        // because it re-reads the queue after each event.
        drainPendingEvents(newUserIndex, userId)
        reconcileTrackedActions()
    }

    /**
     * For the selected account and user, each association whose dialog the messages controller no
     * longer has becomes a CANCELLED event. Associations are read once up front. Each missing
     * dialog then gets its own locked update and its own drain call, and a drain call made while a
     * chain is running returns immediately.
     */
    fun reconcileTrackedActions() {
        val account = selectedAccountProvider()
        val userId = accountUserIdProvider(account)
        readTrackingState()
            .associations
            .asSequence()
            .filter { it.belongsTo(account, userId) }
            .filterNot { hasDialogProvider(account, it.dialogId) }
            .forEach { record ->
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} reconcileTrackedActions() | missing dialog tracked as cancelled | " +
                            "dialogId:${record.dialogId} hash:${record.clickActionHash} account:$account"
                    )
                }
                val now = currentTimeProvider()

                updateTrackingState { state ->
                    val nextAssociations = state.associations.filterNot { it.targetKey() == record.targetKey() }
                    val nextEvent = buildEventRecord(
                        association = record,
                        eventType = TrackedOwnAdClickActionEventType.CANCELLED,
                        createdAtMs = now
                    )

                    state.copy(
                        associations = nextAssociations,
                        events = state.events + nextEvent
                    )
                }

                drainPendingEvents(record.accountIndex, record.accountUserId)
            }
    }


    /**
     * Rebuilds click-action data from a stored event. An unrecognised raw type is logged, reported
     * to Sentry and returned as null, which makes deliverPendingEvent remove the event and move on
     * to the next one.
     */
    private fun TrackedOwnAdClickActionEventRecord.toClickActionData(): AdvertisementClickActionData? {
        val clickActionType = AdvertisementClickActionType.fromRawValue(clickActionTypeRaw)

        if (clickActionType == null) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.e(
                    "${taggedTimber.tagPrefix} invalid click action type in tracked event | " +
                        "eventId:$eventId type:$clickActionTypeRaw"
                )
            }

            SentryHelper.captureIssue(
                type = "own_ad_click_action_event_invalid_type",
                message = "Tracked own ad click action event has an unknown type and is dropped",
                tags = mapOf(
                    "action_type" to clickActionTypeRaw,
                    "event_type" to eventType.name.lowercase(Locale.ROOT)
                )
            )

            return null
        }

        return AdvertisementClickActionData(
            url = clickActionUrl,
            type = clickActionType,
            undoTimeout = undoTimeout,
            hash = clickActionHash
        )
    }

    /**
     * Records that a click action completed in a dialog. Any earlier association for the same
     * account, user and dialog is replaced by the new one, and a SUCCESS event is queued that
     * carries msElapsedSince of the ad's adReceivedAtMs and the current time.
     */
    fun onActionSucceeded(
        accountIndex: Int,
        accountUserId: Long,
        viewKey: String,
        clickAction: AdvertisementClickActionData,
        dialogId: Long
    ) {
        val createdAtMs = currentTimeProvider()
        val association = buildAssociationRecord(
            accountIndex = accountIndex,
            accountUserId = accountUserId,
            dialogId = dialogId,
            viewKey = viewKey,
            clickAction = clickAction,
            createdAtMs = createdAtMs
        )

        // Filtering by targetKey before appending keeps at most one association per dialog. For
        // example, a second success in dialog 77 for account 0 and user 42 replaces the record
        // keyed 0_42_77.
        updateTrackingState { state ->
            val nextAssociations = state.associations
                .filterNot { it.targetKey() == association.targetKey() } + association

            val nextEvent = buildEventRecord(
                association = association,
                eventType = TrackedOwnAdClickActionEventType.SUCCESS,
                createdAtMs = createdAtMs,
                msElapsed = msElapsedSince(clickAction.adReceivedAtMs, createdAtMs)
            )

            state.copy(
                associations = nextAssociations,
                events = state.events + nextEvent
            )
        }

        drainPendingEvents(accountIndex, accountUserId)
    }

    /**
     * Sends one queued event and, on success, continues with the next event for the same account.
     * An event whose request cannot be built is removed and skipped. A rejected result or an error
     * leaves the event stored and removes the account key, which ends the chain until the next
     * drainPendingEvents call.
     */
    private fun deliverPendingEvent(event: TrackedOwnAdClickActionEventRecord, accountKey: String) {
        val request = trackingRequest(event)
        if (request == null) {
            updateTrackingState { state ->
                state.copy(events = state.events.filterNot { it.eventId == event.eventId })
            }
            drainNextPendingEvent(event.accountIndex, event.accountUserId, accountKey)
            return
        }

        // Results are handled on the UI scheduler, so the follow-up state update and the next
        // delivery also start there.
        request
            .observeOn(resolvedSchedulersProvider.ui())
            .subscribe(
                { result ->
                    if (StorageGateway.isLogsEnabled()) {
                        taggedTimber.timber.d(
                            "${taggedTimber.tagPrefix} deliverPendingEvent() | result:$result " +
                                "event:${event.eventType} dialogId:${event.dialogId} " +
                                "hash:${event.clickActionHash} account:${event.accountIndex}"
                        )
                    }

                    if (result.isSuccess()) {
                        updateTrackingState { state ->
                            state.copy(events = state.events.filterNot { it.eventId == event.eventId })
                        }
                        drainNextPendingEvent(event.accountIndex, event.accountUserId, accountKey)
                    } else {
                        OwnAdTrackingIssues.reportIfRejected(
                            type = "own_ad_click_action_event_rejected",
                            result = result,
                            tags = mapOf(
                                "event_type" to event.eventType.name.lowercase(Locale.ROOT),
                                "action_type" to event.clickActionTypeRaw
                            )
                        )

                        // The event stays at the head of this account's queue. Removing the key
                        // lets a later drain try it again first.
                        drainingAccounts.remove(accountKey)
                    }
                },
                { error ->
                    timberErr(error)
                    if (StorageGateway.isLogsEnabled()) {
                        taggedTimber.timber.e(
                            error,
                            "${taggedTimber.tagPrefix} deliverPendingEvent() | error:${error.message} " +
                                "event:${event.eventType} dialogId:${event.dialogId} " +
                                "hash:${event.clickActionHash} account:${event.accountIndex}"
                        )
                    }

                    drainingAccounts.remove(accountKey)
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * Records that a click action was undone. The stored association for the dialog is preferred,
     * so the UNDO event carries the hash, view key and URL saved at success time; only when none
     * exists is one built from the arguments. The association is then removed, so a later deletion
     * of that dialog produces no CANCELLED event.
     */
    fun onActionUndone(
        accountIndex: Int,
        accountUserId: Long,
        viewKey: String,
        clickAction: AdvertisementClickActionData,
        dialogId: Long
    ) {
        val createdAtMs = currentTimeProvider()

        // Here the lookup and the removal happen inside the same locked update.
        updateTrackingState { state ->
            val association = state.associations.firstOrNull {
                it.belongsTo(accountIndex, accountUserId) && it.dialogId == dialogId
            } ?: buildAssociationRecord(
                accountIndex = accountIndex,
                accountUserId = accountUserId,
                dialogId = dialogId,
                viewKey = viewKey,
                clickAction = clickAction,
                createdAtMs = createdAtMs
            )

            val nextAssociations = state.associations.filterNot { it.targetKey() == association.targetKey() }
            val nextEvent = buildEventRecord(
                association = association,
                eventType = TrackedOwnAdClickActionEventType.UNDO,
                createdAtMs = createdAtMs
            )

            state.copy(
                associations = nextAssociations,
                events = state.events + nextEvent
            )
        }

        drainPendingEvents(accountIndex, accountUserId)
    }

    /**
     * Starts observing dialog deletions for the selected account, resumes delivery of events
     * persisted earlier, and turns associations whose dialogs have disappeared in the meantime
     * into CANCELLED events.
     */
    fun register() {
        val account = selectedAccountProvider()
        val userId = accountUserIdProvider(account)
        notificationCenterProvider(account).addObserver(this, NotificationCenter.dialogDeleted)
        drainPendingEvents(account, userId)
        reconcileTrackedActions()
    }

    /**
     * Stops observing, disposes in-flight delivery subscriptions and empties drainingAccounts. A
     * disposed subscription never runs its callbacks, so without the clear its key would stay in
     * the set and block every later drain for that account.
     */
    fun unregister() {
        val account = selectedAccountProvider()
        notificationCenterProvider(account).removeObserver(this, NotificationCenter.dialogDeleted)
        subscriptions.clear()
        drainingAccounts.clear()
    }


    // Returns the dialog id only when the whole dialog was deleted (second argument absent or zero).
    private fun parseFullDialogDeletion(args: Array<out Any?>): Long? {
        // Example: arguments (123L, 0) or just (123L) yield 123, (123L, 5) yields null, and a
        // first argument that is not a number yields null.
        val dialogId = (args.getOrNull(0) as? Number)?.toLong() ?: return null
        val topicId = (args.getOrNull(1) as? Number)?.toLong() ?: 0L
        return if (topicId == 0L) {
            dialogId
        } else {
            null
        }
    }

    /**
     * Copies the click action's hash, URL, raw type and undo timeout into the record, so that
     * events can later be rebuilt from stored fields alone.
     */
    private fun buildAssociationRecord(
        accountIndex: Int,
        accountUserId: Long,
        dialogId: Long,
        viewKey: String,
        clickAction: AdvertisementClickActionData,
        createdAtMs: Long
    ): TrackedOwnAdClickActionRecord {
        return TrackedOwnAdClickActionRecord(
            accountIndex = accountIndex,
            accountUserId = accountUserId,
            dialogId = dialogId,
            viewKey = viewKey,
            clickActionHash = clickAction.hash,
            clickActionUrl = clickAction.url,
            clickActionTypeRaw = clickAction.type.rawValue,
            undoTimeout = clickAction.undoTimeout,
            createdAtMs = createdAtMs
        )
    }

    /**
     * Each call draws a new event id. Only onActionSucceeded passes msElapsed; the UNDO and
     * CANCELLED events keep it null.
     */
    private fun buildEventRecord(
        association: TrackedOwnAdClickActionRecord,
        eventType: TrackedOwnAdClickActionEventType,
        createdAtMs: Long,
        msElapsed: Long? = null
    ): TrackedOwnAdClickActionEventRecord {
        return TrackedOwnAdClickActionEventRecord(
            eventId = eventIdProvider(),
            accountIndex = association.accountIndex,
            accountUserId = association.accountUserId,
            dialogId = association.dialogId,
            viewKey = association.viewKey,
            clickActionHash = association.clickActionHash,
            clickActionUrl = association.clickActionUrl,
            clickActionTypeRaw = association.clickActionTypeRaw,
            undoTimeout = association.undoTimeout,
            eventType = eventType,
            createdAtMs = createdAtMs,
            msElapsed = msElapsed
        )
    }

    /**
     * Events are only ever appended, so the first match in list order is the oldest queued event
     * for this account. An empty queue releases the account key and ends the chain.
     */
    private fun drainNextPendingEvent(accountIndex: Int, accountUserId: Long, accountKey: String) {
        val event = readTrackingState()
            .events
            .firstOrNull { it.belongsTo(accountIndex, accountUserId) }

        if (event == null) {
            drainingAccounts.remove(accountKey)
            return
        }

        deliverPendingEvent(event, accountKey)
    }

    /**
     * This is the entry point for delivery. It returns at once if a chain is already running for
     * this account key, because that chain re-reads the queue after each event.
     */
    private fun drainPendingEvents(accountIndex: Int, accountUserId: Long) {
        val accountKey = accountKey(accountIndex, accountUserId)
        if (!drainingAccounts.add(accountKey)) {
            return
        }

        drainNextPendingEvent(accountIndex, accountUserId, accountKey)
    }

    /**
     * Maps an event to its interactor call. SUCCESS and UNDO need a known click-action type and
     * return null without one, while CANCELLED sends only the hash.
     */
    private fun trackingRequest(
        event: TrackedOwnAdClickActionEventRecord
    ): Observable<Result<Boolean>>? {
        return when (event.eventType) {
            TrackedOwnAdClickActionEventType.SUCCESS -> {
                val clickAction = event.toClickActionData() ?: return null
                resolvedAdvertisementInteractor.trackClickAction(
                    viewKey = event.viewKey,
                    clickAction = clickAction,
                    msElapsed = event.msElapsed
                )
            }

            TrackedOwnAdClickActionEventType.UNDO -> {
                val clickAction = event.toClickActionData() ?: return null
                resolvedAdvertisementInteractor.trackClickActionUndo(
                    viewKey = event.viewKey,
                    clickAction = clickAction
                )
            }

            TrackedOwnAdClickActionEventType.CANCELLED -> {
                resolvedAdvertisementInteractor.trackClickActionCancelled(
                    hash = event.clickActionHash
                )
            }
        }
    }

    /**
     * Returns the sanitized stored state and writes it back when sanitizing changed something, so
     * expired or invalid records are purged on any read and the same expired events are not
     * reported again.
     */
    private fun readTrackingState(): TrackedOwnAdClickActionTrackingState {
        return synchronized(trackingStateLock) {
            val current = resolvedAdsPreferenceHelper.trackedOwnAdClickActionTrackingState
            val normalized = sanitizeTrackingState(current)

            if (normalized != current) {
                resolvedAdsPreferenceHelper.trackedOwnAdClickActionTrackingState = normalized
            }

            normalized
        }
    }

    /**
     * Runs transform on the sanitized state and then sanitizes the result, all under one lock.
     * Preferences are written only when a step changed something, and the value returned is what
     * was stored.
     */
    private fun updateTrackingState(
        transform: (TrackedOwnAdClickActionTrackingState) -> TrackedOwnAdClickActionTrackingState
    ): TrackedOwnAdClickActionTrackingState {
        return synchronized(trackingStateLock) {
            val current = resolvedAdsPreferenceHelper.trackedOwnAdClickActionTrackingState
            val normalizedCurrent = sanitizeTrackingState(current)

            if (normalizedCurrent != current) {
                resolvedAdsPreferenceHelper.trackedOwnAdClickActionTrackingState = normalizedCurrent
            }

            // Sanitizing the transform's output drops any new record with blank fields or a
            // non-positive user id, and removes duplicates.
            val updated = sanitizeTrackingState(transform(normalizedCurrent))

            if (updated != normalizedCurrent) {
                resolvedAdsPreferenceHelper.trackedOwnAdClickActionTrackingState = updated
            }

            updated
        }
    }

    /**
     * Keeps associations and events younger than seven days that have their required fields, one
     * association per targetKey and one event per eventId. For a duplicate key, associateBy keeps
     * the last record, placed where the first one was.
     */
    private fun sanitizeTrackingState(
        state: TrackedOwnAdClickActionTrackingState
    ): TrackedOwnAdClickActionTrackingState {
        val associations = state.associations
            .filter { isAssociationRetainable(it) }
            .filter { isAssociationValid(it) }
            .associateBy { it.targetKey() }
            .values
            .toList()

        // Only age feeds the expiry report. Events that fail isEventValid are dropped without a
        // report.
        val (retainableEvents, expiredEvents) = state.events.partition { isEventRetainable(it) }

        if (expiredEvents.isNotEmpty()) {
            reportExpiredEvents(expiredEvents)
        }

        val events = retainableEvents
            .filter { isEventValid(it) }
            .associateBy { it.eventId }
            .values
            .toList()

        return TrackedOwnAdClickActionTrackingState(
            associations = associations,
            events = events
        )
    }

    /**
     * Sends one warning for the whole batch, tagged with the count and the sorted distinct event
     * types, for example count 3 with event_types cancelled,success.
     */
    private fun reportExpiredEvents(events: List<TrackedOwnAdClickActionEventRecord>) {
        SentryHelper.captureIssue(
            type = "own_ad_click_action_event_expired",
            message = "Own ad click action events expired undelivered",
            tags = mapOf(
                "count" to events.size.toString(),
                "event_types" to events
                    .map { it.eventType.name.lowercase(Locale.ROOT) }
                    .distinct()
                    .sorted()
                    .joinToString(",")
            ),
            level = SentryLevel.WARNING
        )
    }

    /**
     * The comparison is strict, so a record exactly 604800000 ms (seven days) old is dropped. A
     * createdAtMs in the future gives a negative age, so that record is kept.
     */
    private fun isAssociationRetainable(record: TrackedOwnAdClickActionRecord): Boolean {
        val now = currentTimeProvider()
        return ((now - record.createdAtMs) < TRACKING_TTL_MS)
    }

    /**
     * dialogId and accountIndex are not checked here. A user id of zero or less, or any blank text
     * field, makes the record invalid.
     */
    private fun isAssociationValid(record: TrackedOwnAdClickActionRecord): Boolean {
        return record.accountUserId > 0L &&
            record.viewKey.isNotBlank() &&
            record.clickActionHash.isNotBlank() &&
            record.clickActionUrl.isNotBlank() &&
            record.clickActionTypeRaw.isNotBlank()
    }

    /**
     * Uses the same seven-day rule as associations, measured from the event's own creation time.
     */
    private fun isEventRetainable(event: TrackedOwnAdClickActionEventRecord): Boolean {
        val now = currentTimeProvider()
        return ((now - event.createdAtMs) < TRACKING_TTL_MS)
    }

    /**
     * Requires the same fields as an association, plus a non-blank event id.
     */
    private fun isEventValid(event: TrackedOwnAdClickActionEventRecord): Boolean {
        return event.eventId.isNotBlank() &&
            event.accountUserId > 0L &&
            event.viewKey.isNotBlank() &&
            event.clickActionHash.isNotBlank() &&
            event.clickActionUrl.isNotBlank() &&
            event.clickActionTypeRaw.isNotBlank()
    }

    private fun TrackedOwnAdClickActionRecord.belongsTo(accountIndex: Int, accountUserId: Long): Boolean {
        return this.accountIndex == accountIndex && this.accountUserId == accountUserId
    }

    /**
     * Example: account 0, user 42 and dialog -1001 give 0_42_-1001. This key is what keeps
     * associations to one per dialog.
     */
    private fun TrackedOwnAdClickActionRecord.targetKey(): String {
        return "${accountKey(accountIndex, accountUserId)}_$dialogId"
    }

    private fun TrackedOwnAdClickActionEventRecord.belongsTo(accountIndex: Int, accountUserId: Long): Boolean {
        return this.accountIndex == accountIndex && this.accountUserId == accountUserId
    }

    /**
     * Example: index 1 and user 555 give 1_555. drainingAccounts is keyed by this value.
     */
    private fun accountKey(accountIndex: Int, accountUserId: Long): String {
        return "${accountIndex}_$accountUserId"
    }

    companion object {
        /**
         * One retention window covers both associations and events.
         */
        private val TRACKING_TTL_MS = TimeUnit.DAYS.toMillis(7L)
    }
}
