/*
 * Keeps stop-word message filters for the selected account and uses them to hide matching messages
 * behind spoilers. Filter rows come from MessagesFiltersDao. Reactive subscriptions publish the
 * current account's filters to a subject, build per-user Aho-Corasick tries from enabled filters,
 * and mirror revealed spoilers into memory. Edits through updateFilter and deleteFilter write to
 * the DAO, then push a MessagesFiltersState to sync, and onSyncStateLoaded merges remote state
 * back into the DAO. onCreate must succeed, with a nonzero account id, before any of this runs,
 * and onUserChanged tears everything down and starts again for the new account.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.staticCurrentAccount
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.extensions.toArrayList
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.gateway.TelegramControllersGateway
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.model.messages_filter.MessagesFilterExtended
import com.dalsaLix.storage.data.locale.db.dao.main.MessagesFiltersDao
import com.dalsaLix.storage.data.locale.db.dao.main.RevealedStopWordSpoilersDao
import com.dalsaLix.storage.data.mapper.messages_filter.mapToDb
import com.dalsaLix.storage.data.mapper.messages_filter.mapToDomain
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.data.utils.extentions.isZero
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.messages_filter.MessagesFilter
import com.dalsaLix.storage.domain.model.messages_filter.RevealedStopWordSpoilerData
import com.dalsaLix.storage.domain.model.messages_filter.SuggestedMessagesFilter
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.messages_filter.MessagesFiltersState
import com.dalsaLix.storage.domain.model.sync.messages_filter.SuggestedFilterState
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.utils.dialogs.DialogUtils
import com.dalsaLix.utils.dialogs.makeRedPositiveButton

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import org.ahocorasick.trie.Trie
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AccountInstance
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.MessagesController
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.tgnet.TLRPC.Message
import org.telegram.tgnet.TLRPC.MessageEntity
import org.telegram.tgnet.TLRPC.TL_messageEntityCustomEmoji
import org.telegram.tgnet.TLRPC.TL_messageEntityMention
import org.telegram.tgnet.TLRPC.TL_messageEntitySpoiler
import org.telegram.tgnet.TLRPC.TL_messageEntityUrl
import org.telegram.ui.LaunchActivity

/**
 * A singleton that gets its dependencies through Koin and listens to premium notifications, so all
 * state below is shared process-wide across callers.
 */
object MessagesFiltrationHelper : KoinComponent, NotificationCenter.NotificationCenterDelegate {
    /**
     * Starts as an empty list and is replaced on every DAO emission in
     * subscribeToCurrentUserFilters; onUserChanged resets it to empty so the previous account's
     * filters are not shown.
     */
    val currentUserMessagesFiltersSubject = BehaviorSubject.createDefault<List<MessagesFilterExtended>>(
        emptyList()
    )
    /**
     * The last state pushed to or accepted from sync; it lets pushSyncState and onSyncStateLoaded
     * skip equal states and is handed back when a loaded sync state has no filter data.
     */
    private var lastSyncedMessagesFiltersState: MessagesFiltersState? = null

    private val messagesFiltersDao: MessagesFiltersDao by inject()
    private val preferenceHelper: PreferenceHelper by inject()
    private val resourceManager: ResourceManager by inject()
    private val revealedSpoilersDao: RevealedStopWordSpoilersDao by inject()
    private val schedulersProvider: SchedulersProvider by inject()
    private val telegramControllersGateway: TelegramControllersGateway by inject()
    private val telegramGateway: TelegramGateway by inject()

    private val subscriptions = CompositeDisposable()
    private val notificationIds = intArrayOf(
        NotificationCenter.forkPremiumActivated,
        NotificationCenter.forkPremiumChecked,
    )
    /**
     * Read on every access, so it follows account switches, but each subscription captures the
     * value current when it was built.
     */
    private val userId: Long
        get() = telegramGateway.getSelectedAccountId()

    /**
     * Reveal events are not written one by one; subscribeToRevealedMessagesSubject batches them
     * before inserting.
     */
    private val revealedMessagesSubject = PublishSubject.create<RevealedStopWordSpoilerData>()

    /**
     * Prevents onCreate from subscribing twice; it stays false when onCreate bails out, so a later
     * call can retry.
     */
    private val isInitialized = AtomicBoolean(false)
    /**
     * Custom filter ids deleted locally in this process; onSyncStateLoaded drops remote custom
     * filters with these ids so a remote state that does not yet reflect the deletion cannot
     * reinsert them.
     */
    private val recentlyDeletedFiltersIds = arrayListOf<String>()

    @JvmStatic
    val shouldAskBeforeSpoilerReveal: Boolean
        get() = preferenceHelper.shouldAskBeforeSpoilerReveal

    /**
     * Keyed by Telegram user id and replaced as a whole on each enabled-filters emission; a
     * concurrent map because hasStopWords reads it from callers outside the subscription.
     */
    private val trieFiltrationDataByUsers = ConcurrentHashMap<Long, List<TrieFiltrationData>>()
    /**
     * Copy-on-write, so the loop in hasStopWords iterates a snapshot while the subscription clears
     * and refills the list.
     */
    private val revealedSpoilersMessages = CopyOnWriteArrayList<RevealedStopWordSpoilerData>()

    /**
     * Every line of the raw resource, blank lines included, becomes one entry; both the stream and
     * the reader are closed by use even if reading throws.
     */
    private fun readRawTextFileWords(resId: Int): List<String> {
        val words = arrayListOf<String>()
        resourceManager.getRaw(resId).use { inputStream ->
            inputStream.bufferedReader().use { reader ->
                words.addAll(reader.lineSequence())
            }
        }
        return words
    }

    private val notificationCenter: NotificationCenter
        get() = telegramControllersGateway.getNotificationCenter()

    /**
     * Needs a selected account: with a zero userId it returns without marking itself initialized.
     * Observer registration is posted to the UI thread, while the subscriptions start immediately.
     */
    @JvmStatic
    fun onCreate() {
        if (isInitialized.get()) return
        if (userId.isZero()) return
        isInitialized.set(true)
        subscribeToMessagesFiltersUpdates()
        AndroidUtilities.runOnUIThread {
            notificationCenter.addObservers(this, notificationIds)
        }
    }

    @JvmStatic
    fun onDestroy() {
        // clear() disposes current subscriptions but, unlike dispose(), leaves the
        // CompositeDisposable usable for the next onCreate.
        subscriptions.clear()
        // Removes observers from the notification center of the account selected now, not
        // necessarily the one used at registration.
        notificationCenter.removeObservers(this, notificationIds)
        isInitialized.set(false)
    }

    @JvmStatic
    fun onUserChanged(currentAccount: Int) {
        // Observers are removed from the old account's center, identified by the passed index,
        // because the getter would already resolve to the new account.
        subscriptions.clear()
        telegramControllersGateway.getNotificationCenter(currentAccount)
            .removeObservers(this, notificationIds)
        currentUserMessagesFiltersSubject.onNext(emptyList())
        lastSyncedMessagesFiltersState = null
        isInitialized.set(false)
        // Re-subscribes using userId, so telegramGateway must already report the new account here
        // or onCreate will bind to the old one or bail out on zero.
        onCreate()
    }

    @JvmStatic
    fun resetShouldAskBeforeSpoilerReveal() {
        // Makes the confirmation dialog in showStopWordSpoilerRevealAlertDialog appear again on
        // the next reveal.
        preferenceHelper.shouldAskBeforeSpoilerReveal = true
    }

    /**
     * Unknown ids return silently. Custom filters are deleted from the DAO, while suggested
     * filters are only disabled, so their row stays and can be re-enabled.
     */
    fun deleteFilter(messagesFilterId: String) {
        val messagesFilters = currentUserMessagesFiltersSubject.value ?: return
        val messagesFilter = messagesFilters.find {
            it.messagesFilter.id == messagesFilterId
        }?.messagesFilter ?: return
        if (messagesFilter.isCustom) {
            // Recorded before the delete so a sync load that arrives during or after the delete
            // cannot restore this filter.
            recentlyDeletedFiltersIds.add(messagesFilterId)
            messagesFiltersDao.rxDeleteById(messagesFilterId)
                .subscribeOn(schedulersProvider.io())
                .observeOn(schedulersProvider.ui())
                .subscribe(
                    {
                        // The subject may still hold the deleted filter until the DAO flowable
                        // re-emits, so it is filtered out explicitly before pushing.
                        pushSyncState(
                            currentUserMessagesFiltersSubject.value.orEmpty().map {
                                it.messagesFilter
                            }.filterNot { it.id == messagesFilterId }
                        )
                    },
                    { throwable ->
                        timberErr(throwable)
                    }
                )
                .autoDispose(subscriptions)
        } else {
            // Goes through updateFilter, which also pushes the new enabled flag to sync.
            updateFilter(messagesFilter.copy(isEnabled = false))
        }
    }

    /**
     * Writes the filter under the current userId. On success it rebuilds the list as it will look
     * after the write and pushes that to sync, without waiting for the DAO flowable.
     */
    fun updateFilter(updatedMessagesFilter: MessagesFilter) {
        messagesFiltersDao.rxInsert(
            updatedMessagesFilter.mapToDb(
                dbId = userId
            )
        )
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
            .subscribe(
                {
                    val currentFilters = currentUserMessagesFiltersSubject.value.orEmpty().map {
                        it.messagesFilter
                    }
                    pushSyncState(
                        if (currentFilters.any { it.id == updatedMessagesFilter.id }) {
                            currentFilters.map {
                                if (it.id == updatedMessagesFilter.id) updatedMessagesFilter else it
                            }
                        } else {
                            currentFilters + updatedMessagesFilter
                        }
                    )
                },
                { throwable ->
                    timberErr(throwable)
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * Consecutive duplicate reveals are dropped, then events are collected in 500 ms windows on
     * the computation scheduler. Empty windows are skipped, each batch is deduplicated, and it is
     * inserted in one DAO call. Three taps on the same message within a window therefore become a
     * one-item batch. userId is read at insert time, and an insert error ends the whole pipeline.
     */
    private fun subscribeToRevealedMessagesSubject() {
        revealedMessagesSubject
            .hide()
            .distinctUntilChanged()
            .buffer(
                500,
                TimeUnit.MILLISECONDS,
                schedulersProvider.computation()
            )
            .distinctUntilChanged()
            .filter {
                it.isNotEmpty()
            }
            .map {
                it.distinct()
            }
            .distinctUntilChanged()
            .flatMapCompletable { newMessages ->
                val revealedSpoilersDb = newMessages.map { data ->
                    data.mapToDb(dbId = userId)
                }
                revealedSpoilersDao.rxInsert(
                    revealedSpoilersDb
                ).subscribeOn(schedulersProvider.io())
            }
            .subscribeOn(schedulersProvider.io())
            .subscribe(
                {},
                { throwable ->
                    timberErr(throwable)
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * A null loaded state keeps the last known filter data in the outgoing SyncState, and an
     * unchanged state is ignored. Otherwise remote enabled flags and custom filters are merged
     * with local suggested filters and written to the DAO; the subject then updates through the
     * DAO flowable.
     */
    fun onSyncStateLoaded(loadedMessagesFiltersState: MessagesFiltersState?, missingSyncState: SyncState) {
        if (loadedMessagesFiltersState == null) {
            // New sync state doesn't have messages filter data, use one we have currently
            missingSyncState.messagesFiltersState = lastSyncedMessagesFiltersState
            return
        }
        if (lastSyncedMessagesFiltersState == loadedMessagesFiltersState) return

        // creationTime is taken from the local copy of each filter, so a remote custom filter not
        // yet known locally gets null.
        val currentUserMessagesFilters = currentUserMessagesFiltersSubject.value ?: emptyList()
        // Copy current creationTimes to upsert
        val currentCreationTimes = currentUserMessagesFilters.associate { extended ->
            extended.messagesFilter.id to extended.messagesFilter.creationTime
        }
        // Suggested filters come from the current list. If none are present yet, for example
        // before the first DAO emission, they are rebuilt from resources so remote enabled flags
        // still have filters to land on.
        val suggestedFilters = currentUserMessagesFilters.filterNot { extended ->
            extended.messagesFilter.isCustom
        }.ifEmpty {
            getSuggestedFilters().map { filter ->
                MessagesFilterExtended.fromMessagesFilter(filter)
            }
        }.map { extended ->
            extended.messagesFilter
        }

        // A remote flag wins and a missing one keeps the local flag. Remote custom filters are
        // appended after the suggested ones, and each row is mapped with its index in this
        // combined list.
        val upsertMessagesFilters = suggestedFilters.map { suggestedFilter ->
            val newEnabledStatus = loadedMessagesFiltersState
                .suggestedFilterStates
                .find { filterState -> filterState.filterId == suggestedFilter.id }
                ?.isEnabled ?: suggestedFilter.isEnabled
            suggestedFilter.copy(isEnabled = newEnabledStatus)
        }.toMutableList().also { filters ->
            filters.addAll(
                loadedMessagesFiltersState.customFilters.filterNot { filter ->
                    filter.id in recentlyDeletedFiltersIds
                }.map { filter ->
                    filter.copy(
                        creationTime = currentCreationTimes[filter.id]
                    )
                }
            )
        }.mapIndexed { index, messagesFilter ->
            messagesFilter.mapToDb(userId, index)
        }

        messagesFiltersDao.rxInsert(upsertMessagesFilters)
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
            .subscribe(
                {
                    // Set only after a successful insert, so a failed write lets the same remote
                    // state be applied again.
                    lastSyncedMessagesFiltersState = loadedMessagesFiltersState
                },
                { throwable ->
                    timberErr(throwable)
                }
            )
            .autoDispose(subscriptions)
    }

    fun saveSyncState() {
        val messagesFilters = currentUserMessagesFiltersSubject.value?.map {
            it.messagesFilter
        } ?: return
        pushSyncState(messagesFilters)
    }

    /**
     * Custom filters go to sync in full, sorted by creationTime with null times first. Suggested
     * filters are reduced to id and enabled flag, because their words come from local resources.
     */
    private fun pushSyncState(messagesFilters: List<MessagesFilter>) {
        val (customFilters, suggestedFiltersStatuses) = messagesFilters.partition { filter ->
            filter.isCustom
        }
        val messagesFiltersState = MessagesFiltersState(
            customFilters = customFilters.sortedBy {
                it.creationTime
            },
            suggestedFilterStates = suggestedFiltersStatuses.map {
                SuggestedFilterState(
                    filterId = it.id,
                    isEnabled = it.isEnabled
                )
            }
        )
        // Equal to the last synced state, so nothing is sent.
        if (messagesFiltersState == lastSyncedMessagesFiltersState) return
        lastSyncedMessagesFiltersState = messagesFiltersState
        // Updated before applying, so if this same state later comes back through
        // onSyncStateLoaded it returns at its equality check.
        forkController().applySyncState(
            syncState = SyncState(
                messagesFiltersState = messagesFiltersState
            )
        )
    }

    /**
     * An account with no rows is seeded with all suggested filters, disabled. The seeded list is
     * emitted right after the insert completes, so the UI gets filters without waiting for another
     * query result.
     */
    private fun subscribeToCurrentUserFilters() {
        messagesFiltersDao.getFiltersByUserFlowable(userId)
            .distinctUntilChanged()
            .flatMap {
                if (it.isEmpty()) {
                    val suggestedMessagesFilters = getSuggestedFilters()
                    val suggestedMessagesFiltersDb = suggestedMessagesFilters.map { filter ->
                        filter.mapToDb(
                            dbId = userId
                        )
                    }
                    messagesFiltersDao.rxInsert(suggestedMessagesFiltersDb)
                        .andThen(Flowable.just(suggestedMessagesFilters))
                } else {
                    Flowable.just(
                        it.map { filterDb ->
                            filterDb.mapToDomain()
                        }
                    )
                }
            }
            .map {
                it.map { filter ->
                    MessagesFilterExtended.fromMessagesFilter(filter)
                }
            }
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { messagesFilters ->
                    currentUserMessagesFiltersSubject.onNext(messagesFilters)
                },
                { throwable ->
                    timberErr(throwable)
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * Covers all users, not only the selected one, grouped by userId. Users without enabled
     * filters are absent from the result, so hasStopWords returns false for them.
     */
    private fun subscribeToEnabledFilters() {
        messagesFiltersDao
            .getEnabledFiltersFlowable()
            .distinctUntilChanged()
            .map { filters ->
                filters.groupBy {
                    it.userId
                }.mapValues { (_, filterDbList) ->
                    filterDbList.map { filterDb ->
                        val messagesFilterExtended = MessagesFilterExtended.fromMessagesFilter(
                            messagesFilter = filterDb.mapToDomain()
                        )
                        // Case-insensitive, whole-word only and stopping at the first hit, because
                        // hasStopWords only needs to know whether any word matches.
                        TrieFiltrationData(
                            filterId = messagesFilterExtended.messagesFilter.id,
                            trie = Trie.builder()
                                .ignoreCase()
                                .onlyWholeWords()
                                .stopOnHit()
                                .addKeywords(
                                    messagesFilterExtended.messagesFilter.words
                                )
                                .build(),
                            dialogFilterFlags = messagesFilterExtended.dialogFilterFlags,
                            dialogFilterPeersIds = messagesFilterExtended.messagesFilter.excludedPeerIds.toArrayList()
                        )
                    }
                }
            }
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { filtrationDataByUsers ->
                    trieFiltrationDataByUsers.apply {
                        // The map is swapped wholesale before the notification is posted, so
                        // listeners re-evaluate messages against the new tries.
                        clear()
                        putAll(filtrationDataByUsers)
                    }
                    notificationCenter.postNotificationName(
                        NotificationCenter.stopWordsFiltersUpdated
                    )
                },
                { throwable ->
                    timberErr(throwable)
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * Mirrors the selected user's revealed spoilers, which hasStopWords uses to exempt messages
     * the user has already revealed.
     */
    private fun subscribeToRevealedSpoilersList() {
        revealedSpoilersDao.getRevealedSpoilersByUserIdFlowable(
            userId = userId
        )
            .distinctUntilChanged()
            .map { revealedSpoilersDbList ->
                revealedSpoilersDbList.map { revealedSpoilerDb ->
                    revealedSpoilerDb.mapToDomain()
                }
            }
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { revealedSpoilers ->
                    revealedSpoilersMessages.apply {
                        clear()
                        addAll(revealedSpoilers)
                    }
                },
                { throwable ->
                    timberErr(throwable)
                }
            )
            .autoDispose(subscriptions)
    }

    /**
     * Null and empty lists give false; otherwise the result is true as soon as one spoiler entity
     * has the stop-word flag.
     */
    @JvmStatic
    fun hasStopWordSpoilerEntity(entities: List<MessageEntity>?): Boolean {
        val filteredEntities = entities.orEmpty()
        if (filteredEntities.isEmpty()) return false
        filteredEntities.forEach { entity ->
            if (entity is TL_messageEntitySpoiler && entity.isStopWord) return true
        }
        return false
    }

    /**
     * Covers the whole text with stop-word spoilers, splitting them at the edges of kept entities.
     * For text length 20 with a mention at offset 5, length 4, the result is (0,5), (5,4), (9,11).
     * The kept entities themselves are not part of the result.
     */
    @JvmStatic
    fun generateStopWordSpoilerEntities(
        entities: List<MessageEntity>?,
        messageTextLength: Int
    ): ArrayList<MessageEntity> {
        val finalEntities = arrayListOf<MessageEntity>()

        // Keeps custom emoji, mentions, urls and ordinary spoilers
        val previousEntities = entities.orEmpty()
            .filterNot { entity ->
                entity !is TL_messageEntityCustomEmoji &&
                    entity !is TL_messageEntityMention &&
                    entity !is TL_messageEntityUrl &&
                    (entity !is TL_messageEntitySpoiler || entity.isStopWord)
            }.sortedBy {
                it.offset
            }

        // Only grows, because entities ending at or before it are skipped; so the pieces never
        // overlap.
        var lastPosition = 0

        previousEntities.forEach { entity ->
            if (entity.offset + entity.length <= lastPosition) return@forEach
            // Fills the uncovered gap before this entity.
            if (entity.offset > lastPosition) {
                finalEntities.add(
                    createStopWordSpoilerEntity(
                        offset = lastPosition,
                        length = entity.offset - lastPosition
                    )
                )
            }
            // An entity that overlaps the covered range is clipped: with lastPosition 9 and an
            // entity at (7,5), the piece is (9,3).
            val start = maxOf(entity.offset, lastPosition)
            finalEntities.add(
                createStopWordSpoilerEntity(
                    offset = start,
                    length = entity.offset + entity.length - start
                )
            )
            lastPosition = entity.offset + entity.length
        }
        // Covers the tail. Empty text with no entities yields an empty list.
        if (lastPosition < messageTextLength) {
            finalEntities.add(
                createStopWordSpoilerEntity(
                    offset = lastPosition,
                    length = messageTextLength - lastPosition
                )
            )
        }

        return finalEntities.toArrayList()
    }

    @JvmStatic
    fun createStopWordSpoilerEntity(offset: Int, length: Int): TL_messageEntitySpoiler {
        return TL_messageEntitySpoiler().apply {
            this.isStopWord = true
            this.offset = offset
            this.length = length
        }
    }

    /**
     * Checks run in a fixed order: no text, non-premium user, an already revealed message, or no
     * tries for the user each return false. Only then are the filters matched.
     */
    @JvmStatic
    fun hasStopWords(
        messageText: CharSequence?,
        messageOwner: Message,
        currentAccount: Int?,
    ): Boolean {
        messageText ?: return false
        val account = currentAccount ?: staticCurrentAccount
        val user = userConfig(account).clientUserId
        if (!ForkPremiumHelper.isUserPremium(user)) return false
        // A linear scan over all revealed messages of the user, matched by dialog and message id.
        if (revealedSpoilersMessages.isNotEmpty()) {
            revealedSpoilersMessages.forEach { stopWordData ->
                if (stopWordData.dialogId == messageOwner.dialog_id &&
                    stopWordData.messageId == messageOwner.id
                ) {
                    return false
                }
            }
        }
        val trieFiltrationData = trieFiltrationDataByUsers[user] ?: return false
        val accountInstance = AccountInstance.getInstance(account)
        if (trieFiltrationData.isEmpty()) return false
        return trieFiltrationData.any {
            // A temporary DialogFilter built from the filter's flags, with its excluded peers as
            // alwaysShow. Dialogs it includes are exempt from this filter.
            val dialogFilter = MessagesController.DialogFilter()
            dialogFilter.apply {
                flags = it.dialogFilterFlags
                alwaysShow = it.dialogFilterPeersIds
            }
            // The trie is only run when the dialog is not exempt, because && short-circuits.
            !dialogFilter.includesDialog(accountInstance, messageOwner.dialog_id) &&
                it.trie.parseText(messageText).isNotEmpty()
        }
    }

    /**
     * The inverse of the spoilers added by generateStopWordSpoilerEntities: every other entity is
     * kept in its original order.
     */
    @JvmStatic
    fun getNonStopWordsEntities(entities: List<MessageEntity>?) =
        entities.orEmpty().filterNot { entity ->
            entity is TL_messageEntitySpoiler && entity.isStopWord
        }.toArrayList()

    /**
     * Uses offsets only, starting from 1 with multiplier 31. Offsets 0 and 5 give 31*1+0=31, then
     * 31*31+5=966, and a list with no stop-word spoilers gives 1. Sets with the same offsets but
     * different lengths hash the same.
     */
    @JvmStatic
    fun getStopWordSpoilersHash(entities: List<MessageEntity>?): Int {
        var hash: Int =  1
        entities?.forEach { entity ->
            if (entity is TL_messageEntitySpoiler && entity.isStopWord) {
                hash = 31 * hash + entity.offset
            }
        }
        return hash
    }

    /**
     * Only queues the event; persistence happens after the 500 ms batching in
     * subscribeToRevealedMessagesSubject.
     */
    @JvmStatic
    fun onStopWordSpoilerRevealed(dialogId: Long, messageId: Int) {
        revealedMessagesSubject.onNext(
            RevealedStopWordSpoilerData(
                dialogId = dialogId,
                messageId = messageId
            )
        )
    }

    /**
     * Without a current fragment, the message is revealed and recorded immediately without asking.
     * Otherwise the user confirms in a dialog with a "don't ask again" checkbox.
     */
    @JvmStatic
    @JvmOverloads
    fun showStopWordSpoilerRevealAlertDialog(
        dialogId: Long,
        messageId: Int,
        onRevealAction: Callbacks.Callback,
        onCancelAction: Callbacks.Callback = Callbacks.Callback {}
    ) {
        val currentFragment = LaunchActivity.getLastFragment() ?: run {
            onRevealAction.invoke()
            onStopWordSpoilerRevealed(dialogId, messageId)
            return
        }
        // Ensures onCancelAction runs at most once, and never after OK: the dismiss that follows a
        // positive click finds the flag already set.
        val isActionHandled = AtomicBoolean(false)
        val dialog = DialogUtils.createCheckBoxAlert(
            context = currentFragment.context,
            dialogModel = DialogModel(
                title = telegramString(R.string.Warning),
                message = resourceManager.getString(
                    R.string.messages_filter_reveal_description
                ),
                negativeButtonText = telegramString(R.string.Cancel),
                positiveButtonText = telegramString(R.string.OK),
            ),
            checkboxText = forkString(R.string.common_dont_ask_again),
            onPositive = {
                isActionHandled.set(true)
                if (it) {
                    // Only a checked box turns off future prompts; an unchecked OK leaves the
                    // preference unchanged.
                    preferenceHelper.shouldAskBeforeSpoilerReveal = false
                }
                onRevealAction.invoke()
                onStopWordSpoilerRevealed(dialogId, messageId)
            },
            onNegative = Callbacks.Callback {
                if (isActionHandled.compareAndSet(false, true)) onCancelAction.invoke()
            },
        )
        currentFragment.showDialog(dialog)
        // The dismiss and cancel listeners are attached after showing, and both go through the
        // same compareAndSet as the negative button.
        dialog.setOnDismissListener {
            if (isActionHandled.compareAndSet(false, true)) onCancelAction.invoke()
        }
        dialog.setOnCancelListener {
            if (isActionHandled.compareAndSet(false, true)) onCancelAction.invoke()
        }
        dialog.makeRedPositiveButton()
    }

    /**
     * Both premium notifications are reposted as stopWordsFiltersUpdated on the selected account's
     * center, whatever account they arrived for, because hasStopWords depends on premium status.
     */
    override fun didReceivedNotification(
        id: Int,
        account: Int,
        vararg args: Any?
    ) {
        if (id == NotificationCenter.forkPremiumActivated ||
            id == NotificationCenter.forkPremiumChecked
        ) {
            notificationCenter.postNotificationName(
                NotificationCenter.stopWordsFiltersUpdated
            )
        }
    }

    /**
     * The enabled-filters subscription covers every user; the ones that follow are bound to the
     * current userId.
     */
    private fun subscribeToMessagesFiltersUpdates() {
        subscribeToEnabledFilters()
        subscribeToCurrentUserFiltrationData()
    }

    private fun subscribeToCurrentUserFiltrationData() {
        subscribeToRevealedMessagesSubject()
        subscribeToRevealedSpoilersList()
        subscribeToCurrentUserFilters()
    }

    /**
     * Builds one disabled filter per enum entry, with the lowercased entry name as id; an entry
     * named ABC gets id abc. Words from all of an entry's resource files are merged into one set,
     * so duplicates across files collapse.
     */
    private fun getSuggestedFilters(): List<MessagesFilter> {
        return SuggestedMessagesFilter.entries.map { suggestedMessagesFilter ->
            MessagesFilter(
                id = suggestedMessagesFilter.name.lowercase(),
                name = resourceManager.getString(suggestedMessagesFilter.nameResId),
                suggestedData = suggestedMessagesFilter,
                isEnabled = false,
                words = suggestedMessagesFilter.filesResIds.flatMap { filterFileResId ->
                    readRawTextFileWords(filterFileResId)
                }.toSet()
            )
        }
    }

    /*
        Data classes
     */
    private data class TrieFiltrationData(
        val filterId: String,
        val trie: Trie,
        val dialogFilterFlags: Int,
        val dialogFilterPeersIds: ArrayList<Long>
    )
}
