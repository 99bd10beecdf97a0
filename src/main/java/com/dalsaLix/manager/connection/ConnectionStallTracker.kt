/*
 * Times how long the selected account's connection stays connecting or waiting for network during
 * an active session. A state change starts the stall clock and schedules checkStall after a
 * configured hint delay; checkStall then re-polls every 5 seconds, publishing internet presence,
 * until the state clears. endStall cancels polling, logs, reports stalls of at least 10 seconds
 * and resets every field. Account changes are observed globally and connection updates per
 * account.
 */
package com.dalsaLix.manager.connection

import android.os.SystemClock

import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.connection.DirectFirstPolicy
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.helper.DeviceHelper

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.ConnectionsManager

// Отслеживает зависание Telegram-соединения в состоянии connecting / waiting for network;
// в stall-тике сами опрашиваем ConnectionsManager.connectionState.
object ConnectionStallTracker : NotificationCenter.NotificationCenterDelegate, KoinComponent {

    private val appConfigPreferenceHelper: AppConfigPreferenceHelper by inject()

    private const val STALL_RECHECK_DELAY_MS = 5000L

    private val taggedTimber = TaggedTimber("Connection Stall")
    /**
     * Starts false so subscribers get a value at once; publish only emits on change.
     */
    private val onlineStallSubject = BehaviorSubject.createDefault(false)
    /**
     * One shared Runnable so cancelRunOnUIThread removes the exact callback that was scheduled.
     */
    private val stallCheckRunnable = Runnable(::checkStall)

    private var isInitialized = false
    private var isSessionActive = false
    /**
     * -1 means no per-account observer yet, so nothing is removed on the first registration.
     */
    private var observedAccount = -1
    /**
     * 0 means no stall is pending; any other value is the elapsedRealtime when the stall began.
     */
    private var stallStartTime = 0L
    private var isStalled = false
    private var hadInternet = false
    private var isVpnActive = false


    private fun checkStall() {
        // A callback that fires after the clock was reset does nothing.
        if (stallStartTime == 0L) return

        if (!isStallState()) {
            endStall()
            return
        }

        // First tick only: confirms the stall and samples VPN state once for its whole duration.
        if (!isStalled) {
            isStalled = true
            isVpnActive = DeviceHelper.isVpnActive()
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} stall | vpn:$isVpnActive")
            }
        }

        val online = InternetPresence.isOnline()
        // Sticky: one online sample during the stall keeps this true until reset.
        hadInternet = hadInternet || online
        publish(online)

        AndroidUtilities.runOnUIThread(stallCheckRunnable, STALL_RECHECK_DELAY_MS)
    }

    private fun endStall() {
        AndroidUtilities.cancelRunOnUIThread(stallCheckRunnable)
        if (isStalled) {
            // Whole seconds, truncated, e.g. 12.9 s elapsed gives 12.
            val duration = (SystemClock.elapsedRealtime() - stallStartTime) / 1000L
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} stall over | ${duration}s, internet:$hadInternet, vpn:$isVpnActive"
                )
            }
            // A 9-second stall is only logged; 10 seconds or more is reported.
            if (duration >= 10L) {
                AnalyticsManager.trackEvent(AnalyticsEvent.ConnectionStuck(duration, hadInternet, isVpnActive))
            }
        }
        // Resets whether or not the stall was confirmed, returning to the idle state
        // onConnectionStateChanged checks for.
        stallStartTime = 0L
        isStalled = false
        hadInternet = false
        isVpnActive = false
        publish(false)
    }

    private fun publish(online: Boolean) {
        if (onlineStallSubject.value != online) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} online stall: $online")
            }
            onlineStallSubject.onNext(online)
        }
    }


    fun initialize() {
        // Prevents registering with NotificationCenter twice.
        if (isInitialized) return
        isInitialized = true
        NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.activeAccountChanged)
        observeSelectedAccount()
        onConnectionStateChanged()
    }

    fun observeOnlineStall(): Observable<Boolean> =
        onlineStallSubject.hide().distinctUntilChanged()

    fun onSessionStart() {
        isSessionActive = true
        onConnectionStateChanged()
    }

    fun onSessionEnd() {
        isSessionActive = false
        endStall()
    }


    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        when (id) {
            NotificationCenter.didUpdateConnectionState -> onConnectionStateChanged()
            NotificationCenter.activeAccountChanged -> {
                observeSelectedAccount()
                // Closes the old account's stall before timing starts for the new one.
                endStall()
                onConnectionStateChanged()
            }
        }
    }

    private fun observeSelectedAccount() {
        val nextAccount = UserConfig.selectedAccount
        if (nextAccount == observedAccount) return
        if (observedAccount >= 0) {
            NotificationCenter.getInstance(observedAccount)
                .removeObserver(this, NotificationCenter.didUpdateConnectionState)
        }
        NotificationCenter.getInstance(nextAccount).addObserver(this, NotificationCenter.didUpdateConnectionState)
        observedAccount = nextAccount
    }

    private fun isStallState(): Boolean {
        val connectionState = ConnectionsManager.getInstance(UserConfig.selectedAccount).connectionState
        return connectionState == ConnectionsManager.ConnectionStateConnecting
                || connectionState == ConnectionsManager.ConnectionStateWaitingForNetwork
    }

    private fun onConnectionStateChanged() {
        // Outside a session any stall is closed, even while still connecting.
        if (!isSessionActive || !isStallState()) {
            endStall()
            return
        }
        // Already timing, so repeated notifications neither restart the clock nor schedule a
        // second check.
        if (stallStartTime != 0L) return
        stallStartTime = SystemClock.elapsedRealtime()
        // The first check waits DirectFirstPolicy.hintConnectingMs of the configured seconds;
        // later checks use the fixed 5-second delay.
        AndroidUtilities.runOnUIThread(stallCheckRunnable, DirectFirstPolicy.hintConnectingMs(appConfigPreferenceHelper.stableConnectionHintConnectingSeconds))
    }

}
