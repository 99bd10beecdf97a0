package com.dalsaLix.fork.ui.fragment

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.recycler.item.StableConnectionHeroItem
import com.dalsaLix.fork.recycler.item.base.HeaderCellItem
import com.dalsaLix.fork.recycler.item.base.TextCheckCellItem
import com.dalsaLix.fork.recycler.item.base.TextInfoPrivacyCellItem
import com.dalsaLix.fork.recycler.item.base.TextSettingsCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.manager.connection.StableConnectionManager
import com.dalsaLix.manager.connection.StableConnectionSaveTraffic
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.model.proxy.StableConnectionHeroState
import com.dalsaLix.model.proxy.StableConnectionStatus
import com.dalsaLix.model.proxy.StableConnectionUiState
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.utils.dialogs.DialogUtils
import com.dalsaLix.utils.helper.DeviceHelper
import com.dalsaLix.utils.helper.StableConnectionUiHelper

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

import java.util.concurrent.TimeUnit

import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.messenger.SharedConfig
import org.telegram.tgnet.ConnectionsManager
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.TextCheckCell
import org.telegram.ui.ProxyListActivity

/**
 * Stable Connection settings: the status hero with its status-keyed button,
 * the on/off and save-traffic toggles, and the entry to the regular Telegram
 * proxy settings.
 */
class StableConnectionSettingsFragment : BaseAccountSettingsFragment() {

    override fun getActionBarTitle(): String = forkString(R.string.stable_connection_settings_title)

    /** Latest UI state reported by [StableConnectionManager]. */
    private var uiState: StableConnectionUiState = StableConnectionManager.getUiState()
    /**
     * Starts out disposed so the first onResume can dispose it without a null check.
     */
    private var tickerDisposable: Disposable = Disposables.disposed()

    /** Set while a user-initiated retry is being shown in the hero. */
    private var isRetrying = false

    /**
     * Set once the retry has been shown for at least a second; until then a
     * RESTRICTED status does not end the retry.
     */
    private var isRetryShownLongEnough = false
    /**
     * Fires one second after onTryAgain. It allows a RESTRICTED status to end the retry, and
     * redraws only if the flag was actually cleared.
     */
    private val retryShownRunnable = Runnable {
        isRetryShownLongEnough = true
        if (settleRetry()) {
            if (fragmentView != null) listView.updateItems(true)
        }
    }

    private val schedulersProvider: SchedulersProvider by inject()

    /**
     * Pulls the current snapshot, because the stream subscribed in onFragmentCreate only delivers
     * later changes.
     */
    override fun readSettings() {
        uiState = StableConnectionManager.getUiState()
    }

    override fun onCreateView(context: Context): View {
        val view = super.onCreateView(context)
        actionBar.setAllowOverlayTitle(false)
        return view
    }

    override fun onFragmentCreate(): Boolean {
        // Live updates from the pipeline: reactively re-render the list.
        autoDispose(
            StableConnectionManager.observeUiState()
                .subscribe(
                    { state -> applyUiState(state) },
                    UiStateErrorHandler(null)
                )
        )
        AnalyticsManager.trackEvent(AnalyticsEvent.StableConnectionSettingsOpened)
        return super.onFragmentCreate()
    }

    // Refresh the list every 5 s (live ping) only while the screen is resumed.
    override fun onResume() {
        super.onResume()
        // Drops any earlier ticker so that repeated resumes never stack several intervals.
        tickerDisposable.dispose()
        tickerDisposable = Observable.interval(
            TICKER_INTERVAL_SECONDS,
            TICKER_INTERVAL_SECONDS,
            TimeUnit.SECONDS,
            schedulersProvider.computation()
        ).observeOn(schedulersProvider.ui())
            .subscribe(
                { if (fragmentView != null) listView.updateItems(true) },
                TickerErrorHandler(null)
            )
    }

    override fun onPause() {
        super.onPause()
        tickerDisposable.dispose()
        // A pending retry timer must not fire while paused. The retry display is abandoned, and
        // onTryAgain resets both flags next time.
        AndroidUtilities.cancelRunOnUIThread(retryShownRunnable)
        isRetrying = false
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        // If any of these three holds, the whole Stable Connection block is hidden and only the
        // proxy entry is shown.
        val isPreOnboarding = !StableConnectionManager.isFeatureAvailable() ||
            !userConfig.isClientActivated() ||
            StableConnectionManager.isLoginInProgress()

        // ── hero ───────────────────────────────────────────────────────
        // Only for activated clients with the feature available and no login in progress.
        if (!isPreOnboarding) {
            // Both Connected and Updating count as connected. Otherwise the ping shown is 0 rather
            // than a stale reading.
            val isConnected = ConnectionsManager.getInstance(currentAccount).connectionState
                .let { it == ConnectionsManager.ConnectionStateConnected || it == ConnectionsManager.ConnectionStateUpdating }
            // While a retry is in flight the hero gets the RESTRICTED status
            // together with the retry flag.
            val heroUiState = if (isRetrying) uiState.copy(status = StableConnectionStatus.RESTRICTED)
            else uiState
            val hero = StableConnectionHeroState.of(
                status = heroUiState.status,
                pingMs = if (isConnected) ConnectionsManager.native_getCurrentPingTime(currentAccount) else 0,
                uptimeMs = StableConnectionManager.getTunnelStreakMs(),
                // VPN-conflict verdict, only while restricted.
                vpnActive = heroUiState.status == StableConnectionStatus.RESTRICTED &&
                    DeviceHelper.isVpnActive(),
                // Whether a regular Telegram proxy is enabled.
                routeViaProxy = SharedConfig.isProxyEnabled()
            )
            // The click acts on the button of the hero built in this pass, which is rebuilt on
            // every list update.
            items.add(StableConnectionHeroItem(hero, isRetrying) { onHeroButtonClick(hero.button) })
            // Status footer; empty when the hero state has none.
            items.add(
                TextInfoPrivacyCellItem(hero.footerRes?.let { forkString(it) }, false)
            )

            items.add(HeaderCellItem(forkString(R.string.stable_connection_settings_connection_header)))

            // Auto-connect on/off.
            items.add(
                TextCheckCellItem(
                    text = forkString(R.string.stable_connection_settings_enable_item_title),
                    value = getStatusText(heroUiState),
                    isChecked = uiState.isEnabled
                ) { cell -> onToggleChanged(cell as TextCheckCell) }
            )

            // Save-traffic toggle, shown only while the tunnel is on.
            if (uiState.isEnabled) {
                items.add(
                    TextCheckCellItem(
                        text = forkString(R.string.stable_connection_save_traffic_title),
                        value = inBlue(forkString(R.string.stable_connection_save_traffic_subtitle)),
                        isChecked = StableConnectionSaveTraffic.isEnabled()
                    ) { cell -> onSaveTrafficChanged(cell as TextCheckCell) }
                )
            }

            // Section footer mapped to the switch state.
            items.add(
                TextInfoPrivacyCellItem(
                    if (uiState.isEnabled) forkString(R.string.stable_connection_settings_footer_auto)
                    else forkString(R.string.stable_connection_auto_hint),
                    false
                )
            )
        }

        // ── Proxy section ──────────────────────────────────────────────
        // Entry to the regular Telegram proxy list.
        items.add(HeaderCellItem(telegramString(R.string.Proxy)))
        items.add(
            TextSettingsCellItem(
                telegramString(R.string.ProxySettings),
                iconResId = R.drawable.arrow_newchat
            ) { _ ->
                presentFragment(ProxyListActivity())
            }
        )
        // Proxy footer, only for clients that see the Stable Connection block.
        if (!isPreOnboarding) {
            items.add(
                TextInfoPrivacyCellItem(
                    if (uiState.isEnabled) forkString(
                        R.string.stable_connection_settings_proxy_info
                    )
                    else forkString(R.string.stable_connection_settings_proxy_info_off),
                    false
                )
            )
        }
    }

    private fun applyUiState(state: StableConnectionUiState) {
        uiState = state
        settleRetry()
        if (fragmentView != null) {
            // The selector is cleared before the rebuild so a highlighted row is not left behind
            // by the new items.
            listView.hideSelector(false)
            listView.updateItems(true)
        }
    }

    private fun onToggleChanged(cell: TextCheckCell) {
        StableConnectionManager.setUserEnabled(cell.isChecked, "settings_toggle")
    }

    /** Dispatches the hero CTA per the status-keyed [StableConnectionHeroState.Button]. */
    private fun onHeroButtonClick(button: StableConnectionHeroState.Button) {
        when (button) {
            StableConnectionHeroState.Button.INVITE -> StableConnectionUiHelper.showInviteSheet(this)
            StableConnectionHeroState.Button.TRY_AGAIN -> onTryAgain()
            StableConnectionHeroState.Button.TURN_ON ->
                StableConnectionManager.setUserEnabled(true, "settings_hero")
        }
    }

    /**
     * Shows the retry state in the hero for at least a second and asks
     * [StableConnectionManager.retryNow] to retry.
     */
    private fun onTryAgain() {
        // Extra taps while the retry is already shown are ignored.
        if (isRetrying) return
        // The flags are set before retryNow so any state update it triggers is judged against this
        // retry.
        isRetrying = true
        isRetryShownLongEnough = false
        AndroidUtilities.runOnUIThread(retryShownRunnable, 1000L)
        StableConnectionManager.retryNow()
        if (fragmentView != null) listView.updateItems(true)
    }

    /**
     * Ends [isRetrying] once the status has left CONNECTING and, when it is
     * RESTRICTED, the retry has been shown long enough. Called from both the
     * retry timer and the UI-state stream. Returns true when the flag was
     * actually cleared.
     */
    private fun settleRetry(): Boolean {
        val status = uiState.status
        // Example: CONNECTING keeps the retry shown; RESTRICTED keeps it only until the one-second
        // timer has fired; any other status ends it at once.
        if (isRetrying && status != StableConnectionStatus.CONNECTING &&
            (status != StableConnectionStatus.RESTRICTED || isRetryShownLongEnough)
        ) {
            isRetrying = false
            // The timer is no longer needed once settled, and leaving it would redraw the list
            // without reason.
            AndroidUtilities.cancelRunOnUIThread(retryShownRunnable)
            return true
        }
        return false
    }

    private fun onSaveTrafficChanged(cell: TextCheckCell) {
        if (cell.isChecked) {
            StableConnectionSaveTraffic.setEnabled(true)
            AnalyticsManager.trackEvent(AnalyticsEvent.StableConnectionSaveTrafficChanged(true))
            return
        }
        // Turning the mode off asks for confirmation first; the switch stays on
        // unless the positive button is pressed.
        cell.setChecked(true)
        // Without an activity no dialog can be shown, so the mode simply stays on.
        val ctx = parentActivity ?: return
        showDialog(
            DialogUtils.createDialog(
                context = ctx,
                model = DialogModel(
                    title = forkString(R.string.stable_connection_save_traffic_dialog_title),
                    message = forkString(R.string.stable_connection_save_traffic_dialog_text),
                    negativeButtonText = telegramString(R.string.Cancel),
                    positiveButtonText = forkString(R.string.stable_connection_save_traffic_dialog_positive)
                ),
                onSuccess = {
                    StableConnectionSaveTraffic.setEnabled(false)
                    AnalyticsManager.trackEvent(
                        AnalyticsEvent.StableConnectionSaveTrafficChanged(false)
                    )
                }
            )
        ) { if (fragmentView != null) listView.updateItems(true) }
    }

    private fun getStatusText(state: StableConnectionUiState): CharSequence =
        StableConnectionUiHelper.getStatusText(state).let {
            // RESTRICTED text keeps the colour StableConnectionUiHelper gave it; every other
            // status is tinted blue.
            if (state.status == StableConnectionStatus.RESTRICTED) it else inBlue(it)
        }

    /** Tints the whole of [text] with the theme's blue text colour. */
    private fun inBlue(text: CharSequence): CharSequence =
        SpannableString(text).apply {
            // Spans 0 until length. EXCLUSIVE_EXCLUSIVE leaves text added at either edge untinted.
            setSpan(
                ForegroundColorSpan(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText)),
                0,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

    /**
     * Nothing to save here: each toggle writes through StableConnectionManager or
     * StableConnectionSaveTraffic as it changes.
     */
    override fun saveSettings() = Unit

    private companion object {
        /** How often the list, including the live ping, is refreshed. */
        private const val TICKER_INTERVAL_SECONDS = 5L
    }
}
