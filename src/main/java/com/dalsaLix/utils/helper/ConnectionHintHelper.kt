package com.dalsaLix.utils.helper

import com.dalsaLix.manager.connection.ConnectionStallTracker
import com.dalsaLix.manager.connection.StableConnectionManager
import com.dalsaLix.model.proxy.StableConnectionStatus
import com.dalsaLix.model.proxy.StableConnectionUiState
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.time.TimeController
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.banner.ConnectionHintSchedule
import com.dalsaLix.storage.domain.model.banner.ConnectionHintState
import com.dalsaLix.storage.domain.storage.StableConnectionPreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import kotlinx.serialization.json.Json

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.FileLog

/**
 * The logic behind the inline offer to turn stable connection on.
 * Decides whether to raise the card and when to drop it, and stores the user's answers.
 * It owns the card's state but draws nothing.
 * It reacts to connection stalls and asks [StableConnectionManager] to enable the mode.
 */
object ConnectionHintHelper : KoinComponent {

    enum class CardState {
        /** Nothing is shown */
        HIDDEN,

        /** The offer to turn the mode on is shown */
        SHOWN,

        /** The mode is being turned on, while the card closes */
        TURNING_ON,
    }

    private val preferenceHelper: StableConnectionPreferenceHelper by inject()
    private val json: Json by inject()

    private val taggedTimber = TaggedTimber("Connection Hint")

    private val cardStateSubject = BehaviorSubject.createDefault(CardState.HIDDEN)

    /** Emits when turning the mode on from the card has finished. */
    private val turnedOnSubject = PublishSubject.create<Unit>()

    private var watchDisposable: Disposable? = null

    /** The stored hint state; a value that can't be decoded is reported and reset. */
    private val state: ConnectionHintState
        get() = preferenceHelper.connectionHintStateJson
            ?.let { raw ->
                try {
                    json.decodeFromString(ConnectionHintState.serializer(), raw)
                } catch (exception: Exception) {
                    SentryHelper.captureIssue(
                        type = "connection_hint_state_corrupted",
                        message = "Stored connection hint state can't be decoded, starting over",
                        throwable = exception,
                    )
                    // Clearing the stored value means a corrupted entry is reported once, not on
                    // every later read.
                    preferenceHelper.setConnectionHintStateJson(null)
                    ConnectionHintState()
                }
            }
            ?: ConnectionHintState()

    private fun writeState(state: ConnectionHintState) {
        preferenceHelper.setConnectionHintStateJson(json.encodeToString(ConnectionHintState.serializer(), state))
    }

    val cardState: CardState
        get() = cardStateSubject.value ?: CardState.HIDDEN

    /**
     * A stall while online raises the card for a user who qualifies.
     * When the stall ends on its own, a shown card is dropped.
     */
    private fun onOnlineStallChanged(stalled: Boolean) {
        when {
            // A stall raises the card only from HIDDEN, so a stall during TURNING_ON leaves that
            // state alone.
            stalled && cardState == CardState.HIDDEN && canRaise() -> {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} card raised")
                }
                cardStateSubject.onNext(CardState.SHOWN)
            }

            // Only a SHOWN card is dropped here. TURNING_ON ends through onUiStateChanged or the
            // timeout.
            !stalled && cardState == CardState.SHOWN -> {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} card dropped: connected by itself")
                }
                cardStateSubject.onNext(CardState.HIDDEN)
            }
        }
    }

    /**
     * Follows the mode's state: a shown card is dropped once the user is no longer in the audience,
     * and turning on ends when the mode goes off or stops connecting.
     */
    private fun onUiStateChanged(uiState: StableConnectionUiState) {
        when (cardState) {
            CardState.SHOWN -> {
                if (!StableConnectionManager.isConnectionHintAudience()) {
                    if (StorageGateway.isLogsEnabled()) {
                        taggedTimber.timber.d("${taggedTimber.tagPrefix} card dropped: no longer for this user")
                    }
                    cardStateSubject.onNext(CardState.HIDDEN)
                }
            }

            CardState.TURNING_ON -> when {
                // Going off ends the turn on without emitting on turnedOn, unlike finishTurnOn.
                !uiState.isEnabled -> {
                    if (StorageGateway.isLogsEnabled()) {
                        taggedTimber.timber.w("${taggedTimber.tagPrefix} turn on dropped: the mode is off")
                    }
                    AndroidUtilities.cancelRunOnUIThread(turnOnTimeoutRunnable)
                    cardStateSubject.onNext(CardState.HIDDEN)
                }

                // While still connecting, keep waiting.
                uiState.status != StableConnectionStatus.CONNECTING -> {
                    if (StorageGateway.isLogsEnabled()) {
                        taggedTimber.timber.d("${taggedTimber.tagPrefix} turned on | status:${uiState.status}")
                    }
                    finishTurnOn()
                }
            }

            CardState.HIDDEN -> Unit
        }
    }

    fun onTurnOn() {
        // A repeated tap while turning on would track the event again and schedule a second
        // timeout.
        if (cardState == CardState.TURNING_ON) return
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} turn on | card:$cardState")
        }
        AnalyticsManager.trackEvent(AnalyticsEvent.ConnectionHintTurnOn(state.notNowCount))
        // Turning on from a hidden card only enables the mode: there is no TURNING_ON state and no
        // timeout.
        if (cardState == CardState.SHOWN) {
            // The card waits for the connection, but not longer than the timeout.
            cardStateSubject.onNext(CardState.TURNING_ON)
            AndroidUtilities.runOnUIThread(turnOnTimeoutRunnable, CONFIRMATION_TIMEOUT_MS)
        }

        StableConnectionManager.setUserEnabled(
            enabled = true,
            source = "connection_hint",
        )
    }

    /** Turning on is still connecting after the timeout: the card closes anyway. */
    private fun onTurnOnTimeout() {
        // The timeout can still arrive after the turn on ended some other way. In any state but
        // TURNING_ON it does nothing.
        if (cardState != CardState.TURNING_ON) return
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} turn on still connecting, the card goes")
        }
        finishTurnOn()
    }

    fun onNotNow() {
        if (cardState != CardState.SHOWN) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.w("${taggedTimber.tagPrefix} not now on a card in state $cardState")
            }
            return
        }

        // Each read of state decodes the stored value again. One snapshot keeps the log, analytics
        // and schedule update consistent.
        val current = state
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} not now | step:${current.notNowCount}")
        }
        // The count sent is the one before this answer is added to the schedule.
        AnalyticsManager.trackEvent(AnalyticsEvent.ConnectionHintNotNow(current.notNowCount))
        ConnectionHintSchedule.onNotNow(current, now()).let(::writeState)
        cardStateSubject.onNext(CardState.HIDDEN)
    }

    /** The user turned the mode down: a shown card is dropped. */
    fun onModeTurnedDown() {
        if (cardState != CardState.SHOWN) return
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} card dropped: the mode was turned down")
        }
        cardStateSubject.onNext(CardState.HIDDEN)
    }

    fun observeCardState(): Observable<CardState> = Observable.defer {
        start()
        // The BehaviorSubject replays the current state to each new subscriber. Repeated identical
        // states are filtered out.
        cardStateSubject.hide().distinctUntilChanged()
    }

    fun observeTurnedOn(): Observable<Unit> = turnedOnSubject.hide()

    /** Records that the card was actually seen, at most once per day. */
    fun onCardSeen() {
        val today = TimeController.localDateNow().toEpochDay()

        val current = state
        // Days are counted as local epoch days, so "once per day" follows the device's time zone.
        if (current.seenDay == today) return
        AnalyticsManager.trackEvent(AnalyticsEvent.ConnectionHintShown(current.notNowCount))
        ConnectionHintSchedule.onSeen(current, today).let(::writeState)
    }

    private fun start() {
        // Every new subscription to observeCardState runs this, but watching is set up only once.
        // After onWatchError disposes it, the next subscription starts it again.
        if (watchDisposable?.isDisposed == false) return
        watchDisposable = CompositeDisposable(
            ConnectionStallTracker.observeOnlineStall().subscribe(::onOnlineStallChanged, ::onWatchError),
            StableConnectionManager.observeUiState().subscribe(::onUiStateChanged, ::onWatchError),
        )
    }

    private fun onWatchError(throwable: Throwable) {
        // The error is only logged and watching stops until the next start.
        FileLog.e(throwable)
        // Disposing the composite ends both subscriptions, so an error in either stream stops
        // stall tracking and mode tracking together.
        watchDisposable?.dispose()
    }

    private fun finishTurnOn() {
        // The pending timeout is cancelled first, so it can't fire later against a card that has
        // already closed. The state turns HIDDEN before turnedOn emits, so listeners of turnedOn
        // already see the closed card.
        AndroidUtilities.cancelRunOnUIThread(turnOnTimeoutRunnable)
        cardStateSubject.onNext(CardState.HIDDEN)
        turnedOnSubject.onNext(Unit)
    }

    private fun canRaise(): Boolean {
        if (!StableConnectionManager.isConnectionHintAudience()) return false
        return ConnectionHintSchedule.canRaise(
            state = state,
            now = now(),
            today = TimeController.localDateNow().toEpochDay(),
            startedAt = StableConnectionManager.getManualDisableTime(),
        )
    }

    /**
     * cancelRunOnUIThread needs this same instance to find the pending timeout, so it is created
     * once rather than per call.
     */
    private val turnOnTimeoutRunnable = Runnable { onTurnOnTimeout() }

    /** How long turning on may stay in CONNECTING before the card closes anyway. */
    private const val CONFIRMATION_TIMEOUT_MS = 30_000L
}
