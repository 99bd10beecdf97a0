/*
 * Remembers the last own-ad click and reports a "return" to the advertisement interactor once the
 * user comes back, either by the app going to background and then foreground, or by the in-app
 * browser closing. onAdClicked fills the pending fields, onBecameBackground arms the foreground
 * path only while a click is pending, and both return paths call trackReturn and then
 * clearPending, so each stored click is reported at most once. A new click before any return
 * overwrites the previous pending click. register, unregister and onUserChanged keep this delegate
 * attached to the selected account's NotificationCenter. clear cancels in-flight reports through
 * the shared CompositeDisposable.
 */
package com.dalsaLix.manager.ads.own

import com.dalsaLix.manager.ads.AdChannelInfoResolver
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.system.AdIdProvider
import com.dalsaLix.storage.domain.interactor.advertisement.AdvertisementInteractor
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.msElapsedSince
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber

import io.reactivex.disposables.CompositeDisposable

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.UserConfig
import org.telegram.ui.Components.ForegroundDetector

/**
 * Tracks user returns from own-ad clicks using foreground/background transitions.
 *
 * Flow:
 * 1. Ad click → [onAdClicked] captures viewKey + placement.
 * 2. User leaves app → [onBecameBackground] (ForegroundDetector).
 * 3. User returns → [onBecameForeground] → call trackReturn.
 *
 * Also listens for [NotificationCenter.inAppBrowserClosed] for in-app browser returns.
 */
class OwnAdReturnTracker : ForegroundDetector.Listener, NotificationCenter.NotificationCenterDelegate, KoinComponent {

    private val ownAdsInteractor by inject<AdvertisementInteractor>()
    private val schedulersProvider by inject<SchedulersProvider>()
    private val adIdProvider by inject<AdIdProvider>()
    private val subscriptions = CompositeDisposable()

    /**
     * A non-null pendingViewKey means a click is waiting for a return; the other pending fields
     * are only read while it is set.
     */
    private var pendingViewKey: String? = null
    private var pendingPlacement: AdPlacement? = null
    private var pendingReceivedAtMs: Long? = null
    /**
     * Holds the chat id and username resolved from the placement at click time, and is (null,
     * null) when no click is pending.
     */
    private var pendingChannel: Pair<Long?, String?> = null to null
    /**
     * Set only when the app goes to background while a click is pending, so a foreground event
     * without that earlier background reports nothing.
     */
    private var wasInBackground = false

    internal val taggedTimber = TaggedTimber("Ads RETURN")

    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        // Other notification ids are ignored.
        if (id != NotificationCenter.inAppBrowserClosed) return
        pendingViewKey?.let {
            if (StorageGateway.isLogsEnabled) taggedTimber.timber.d("${taggedTimber.tagPrefix} inAppBrowserClosed | calling trackReturn for: $it")
            // The browser path does not check wasInBackground, because closing the in-app browser
            // counts as a return by itself.
            trackReturn(it, pendingPlacement, pendingChannel, pendingReceivedAtMs)
            clearPending()
        }
    }

    fun onAdClicked(viewKey: String, placement: AdPlacement, pendingReceivedAtMs: Long?) {
        if (StorageGateway.isLogsEnabled) taggedTimber.timber.d("${taggedTimber.tagPrefix} onAdClicked() | viewKey: $viewKey")
        pendingViewKey = viewKey
        pendingPlacement = placement
        this.pendingReceivedAtMs = pendingReceivedAtMs
        // The channel is resolved here rather than at return time, so the report uses the channel
        // for the placement that was clicked.
        pendingChannel = AdChannelInfoResolver.resolve(placement)
    }

    override fun onBecameBackground() {
        // Backgrounding with no pending click is ignored, so a background transition that happened
        // before the click cannot trigger a report.
        if (pendingViewKey != null) {
            wasInBackground = true
            if (StorageGateway.isLogsEnabled) taggedTimber.timber.d("${taggedTimber.tagPrefix} onBecameBackground() | pendingViewKey: $pendingViewKey")
        }
    }

    override fun onBecameForeground() {
        pendingViewKey?.let {
            if (wasInBackground) {
                if (StorageGateway.isLogsEnabled) taggedTimber.timber.d("${taggedTimber.tagPrefix} onBecameForeground() | calling trackReturn for: $it")
                trackReturn(it, pendingPlacement, pendingChannel, pendingReceivedAtMs)
                clearPending()
            }
        }
    }

    fun onUserChanged(previousUserIndex: Int) {
        if (StorageGateway.isLogsEnabled) taggedTimber.timber.d("${taggedTimber.tagPrefix} user changed | previousUserIndex: $previousUserIndex, newUserIndex: ${UserConfig.selectedAccount}")
        // The observer is removed from the previous account's center before being added to the new
        // one; otherwise that account's browser-closed events would keep reaching this delegate.
        NotificationCenter.getInstance(previousUserIndex)
            .removeObserver(this, NotificationCenter.inAppBrowserClosed)
        NotificationCenter.getInstance(UserConfig.selectedAccount)
            .addObserver(this, NotificationCenter.inAppBrowserClosed)
    }

    private fun trackReturn(
        viewKey: String,
        placement: AdPlacement?,
        channel: Pair<Long?, String?>,
        pendingReceivedAtMs: Long?
    ) {
        // This is null unless the user has accepted consent and the provider returns a non-empty
        // id.
        val id = getAdvertisingId()
        val (chatId, username) = channel

        ownAdsInteractor.trackReturn(
            viewKey,
            id,
            chatId,
            username,
            msElapsedSince(pendingReceivedAtMs, now())
        )
            .observeOn(schedulersProvider.ui())
            .subscribe({ result ->
                if (StorageGateway.isLogsEnabled) taggedTimber.timber.d("${taggedTimber.tagPrefix} trackReturn() | result: $result")
                // Only backend rejections are sent to issue reporting; a successful result, or any
                // other kind of error, is only logged.
                OwnAdTrackingIssues.reportIfRejected("own_ad_track_return_rejected", result, placement)
            }, {
                // Errors are logged and not retried, and the pending state has already been
                // cleared by the caller, so this return is dropped.
                it.timberErr()
                if (StorageGateway.isLogsEnabled) taggedTimber.timber.d("${taggedTimber.tagPrefix} trackReturn() | error: ${it.message}")
            }).autoDispose(subscriptions)
    }

    /**
     * Resetting wasInBackground means the next click needs its own background transition before a
     * foreground event reports it.
     */
    private fun clearPending() {
        pendingViewKey = null
        pendingPlacement = null
        pendingReceivedAtMs = null
        pendingChannel = null to null
        wasInBackground = false
    }

    private fun getAdvertisingId(): String? {
        return if (AdsManager.isUserConsentAccepted) {
            // An empty advertising id is passed on as null.
            adIdProvider.getAdId().ifEmpty { null }
        } else {
            null
        }
    }

    fun register() {
        NotificationCenter.getInstance(UserConfig.selectedAccount)
            .addObserver(this, NotificationCenter.inAppBrowserClosed)
    }

    /**
     * This removes the observer from the currently selected account's center, so it matches
     * register only if onUserChanged has kept that binding current.
     */
    fun unregister() {
        NotificationCenter.getInstance(UserConfig.selectedAccount)
            .removeObserver(this, NotificationCenter.inAppBrowserClosed)
    }

    fun clear() {
        // CompositeDisposable.clear disposes the pending subscriptions but leaves the container
        // usable, so later trackReturn calls still work.
        subscriptions.clear()
        clearPending()
    }
}
