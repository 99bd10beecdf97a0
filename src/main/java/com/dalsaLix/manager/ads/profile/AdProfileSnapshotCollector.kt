/*
 * Collects coarse ad-profile signals for the current account and passes them to
 * AdProfileSignals.submit: a snapshot of the topic list, the audience of administered channels, a
 * gift count, a wallet balance and per-channel open counts. Each signal's "last reported" marker
 * is written only inside the callback handed to submit. onStartup runs collect at once and, if the
 * dialog list is incomplete, waits for dialogsNeedReload to run it again with channels. Topic
 * changes arrive through the NotificationCenter delegate and are debounced on the UI thread.
 * Volatile fields hold the observed account numbers, where -1 means none, and a generation counter
 * that onUserChanged and onDestroy bump.
 */
package com.dalsaLix.manager.ads.profile

import android.os.SystemClock
import com.dalsaLix.fork.extensions.messagesController
import com.dalsaLix.fork.extensions.notificationCenter
import com.dalsaLix.fork.extensions.staticCurrentAccount
import com.dalsaLix.fork.extensions.topicsSettings
import com.dalsaLix.storage.data.utils.extentions.isDayAgo
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.advertisement.AdProfileEvent
import com.dalsaLix.storage.domain.model.advertisement.AdProfileTopics
import com.dalsaLix.storage.domain.model.analytics.AdsAnalyticsBuckets
import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import com.dalsaLix.storage.domain.storage.AnalyticsPreferenceHelper
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ChatObject
import org.telegram.messenger.FileLog
import org.telegram.messenger.NotificationCenter
import org.telegram.tgnet.TLRPC
import org.telegram.ui.Wallet.GramWallet

/**
 * The single instance is both the Koin component and the registered observer, so each addObserver
 * and removeObserver call pairs on this same object.
 */
object AdProfileSnapshotCollector : KoinComponent, NotificationCenter.NotificationCenterDelegate {

    /**
     * These helpers are resolved through Koin's inject delegate the first time they are read.
     */
    private val analyticsPreference: AnalyticsPreferenceHelper by inject()
    private val adsPreferenceHelper: AdsPreferenceHelper by inject()
    private val preferenceHelper: PreferenceHelper by inject()
    private val taggedTimber = TaggedTimber("Ads PROFILE")

    // Monotonic generation invalidates wallet callbacks from released users.
    @Volatile
    private var walletGeneration = 0

    /**
     * Account whose NotificationCenter has this object registered for dialogsNeedReload, or -1
     * when not waiting; awaitDialogs and stopAwaitingDialogs keep it in step with that
     * registration.
     */
    @Volatile
    private var awaitedAccount = -1

    /**
     * Account registered for topicsSettingsChanged, or -1; stopObservingTopics uses it to remove
     * the observer from the same account it was added to.
     */
    @Volatile
    private var topicsAccount = -1

    // Coalesces topic changes into a single delayed collection.
    private val collectTopicsRunnable = Runnable {
        // The block is checked when the runnable fires rather than when it is posted, because the
        // profile may be switched off during the 10 s delay.
        AdProfileSignals.blockReason()?.let {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} topicsSettingsChanged | nothing collected | reason: $it")
            }
            return@Runnable
        }

        // collectTopics may throw, so it runs inside runCatching. A failure here is only logged
        // through taggedTimber, not through FileLog.
        runCatching(::collectTopics).onFailure {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.e(it, "${taggedTimber.tagPrefix} collectTopics() | failed")
            }
        }
    }

    // Minimum interval between channel view submit attempts.
    @Volatile
    private var channelViewsLastAttemptAt = 0L

    /**
     * 3,600,000 ms, measured against SystemClock.elapsedRealtime.
     */
    private val CHANNEL_VIEWS_ATTEMPT_FLOOR_MS = TimeUnit.HOURS.toMillis(1)

    /**
     * Collects the profile signals; channels are deferred until the dialog list is loaded.
     */
    @JvmStatic
    fun onStartup() {
        // Only logged here; collect() handles the block itself.
        AdProfileSignals.blockReason()?.let {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} onStartup() | profile is off | reason: $it")
            }
        }

        // Topic observation is registered even when the profile is blocked; the runnable checks
        // the block again each time it fires.
        observeTopics()

        // Readiness means dialogsLoaded and the end of folder 0 has been reached.
        val dialogsReady = areDialogsReady()

        // Without a complete dialog list, collect skips collectChannels but still runs the other
        // collectors.
        collect(withChannels = dialogsReady)

        if (dialogsReady) return

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} onStartup() | dialogs not loaded yet, channels deferred")
        }

        // When the list completes, onDialogsMayBeReady runs collect a second time. The other
        // collectors then run again too, filtered by their day checks, the fingerprint or the
        // attempt floor.
        awaitDialogs()
    }

    /**
     * Only channel views are tried on backgrounding. When the profile is blocked, pending views
     * are cleared through clearIfAny with the block reason.
     */
    @JvmStatic
    fun onBackground() {
        AdProfileSignals.blockReason()?.let {
            AdChannelViewTracker.clearIfAny(it)
            return
        }

        runCatching(::collectChannelViews).onFailure {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.e(it, "${taggedTimber.tagPrefix} onBackground() | failed")
            }
        }
    }

    /**
     * All collectors share one runCatching, so an exception in one collector skips the collectors
     * after it in that pass.
     */
    private fun collect(withChannels: Boolean) {
        AdProfileSignals.blockReason()?.let {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} collect() | nothing collected | reason: $it")
            }
            AdChannelViewTracker.clearIfAny(it)
            return
        }

        runCatching {
            collectTopics()

            if (withChannels) {
                collectChannels()
            }

            collectGifts()

            collectTgWallet()

            collectChannelViews()
        }.onFailure {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.e(it, "${taggedTimber.tagPrefix} collect() | failed")
            }
            FileLog.e(it)
        }
    }

    // Reported once per elapsed period.
    private fun collectChannelViews() {
        // -1 means the tracker has not started a counting period.
        val periodStart = adsPreferenceHelper.adProfileChannelViewsPeriodStart

        if (periodStart == -1L) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} collectChannelViews() | nothing counted yet")
            }
            return
        }

        // A period is reported only once isDayAgo accepts its start; until then the counts keep
        // accumulating.
        if (!isDayAgo(periodStart)) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} collectChannelViews() | period still open")
            }
            return
        }

        // An attempt counts, not only a success — a failing submit must not be retried every tick.
        val sinceAttempt = SystemClock.elapsedRealtime() - channelViewsLastAttemptAt

        // The field is held in memory only, so 0 means no attempt in this process. For example, an
        // attempt 1,200 s ago is below the 3,600 s floor and is skipped.
        if (channelViewsLastAttemptAt != 0L && sinceAttempt < CHANNEL_VIEWS_ATTEMPT_FLOOR_MS) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} collectChannelViews() | attempted ${sinceAttempt / 1000}s ago, not before ${CHANNEL_VIEWS_ATTEMPT_FLOOR_MS / 1000}s"
                )
            }
            return
        }

        val views = adsPreferenceHelper.adProfileChannelViews

        if (views.isEmpty()) {
            // Nothing was viewed in the elapsed period: start a new one.
            AdChannelViewTracker.restartPeriod()

            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} collectChannelViews() | period elapsed with no views")
            }
            return
        }

        // Each channel gives one event. stateId joins the period start and the channel id, so a
        // start of 5000 and channel 42 give "5000:42".
        val events = views.map {
            AdProfileEvent(
                type = "channel_view",
                value = it.opens.toString(),
                channelLink = it.username,
                channelId = it.channelId,
                stateId = "$periodStart:${it.channelId}"
            )
        }

        // The attempt time is stamped before submitting, so the floor applies whether or not
        // submit later calls back.
        channelViewsLastAttemptAt = SystemClock.elapsedRealtime()

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} collectChannelViews() | submitting ${views.size} channels, opens: ${views.sumOf { it.opens }}"
            )
        }

        // onReported receives the same views list that was turned into events.
        AdProfileSignals.submit(events) {
            AdChannelViewTracker.onReported(views)
        }
    }

    // Reported at most once a day.
    private fun collectChannels() {
        // The marker is written only in the submit callback, so an unsent report is tried again on
        // the next collect.
        if (!isDayAgo(analyticsPreference.adProfileChannelsLastUpdateTime)) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} collectChannels() | already reported today")
            }
            return
        }

        // Built from the channels currently held in the local cache.
        val channels = messagesController().dialogsMyChannels
            .orEmpty()
            .mapNotNull { messagesController().getChat(-it.id) }

        // An empty list returns without writing the marker, so the check repeats on every collect.
        if (channels.isEmpty()) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} collectChannels() | user administers no channels")
            }
            return
        }

        val events = mutableListOf<AdProfileEvent>()

        // largestAudience can return null when no channel has a known count; that null goes to
        // audienceBucket as is.
        val adminBucket = AdsAnalyticsBuckets.audienceBucket(largestAudience(channels))
        events += AdProfileEvent(type = "channel_admin", value = adminBucket)

        // Same audience figure, limited to the channels the user created.
        val owned = channels.filter { ChatObject.isCreator(it) }

        // ownerBucket is null when the user created none of the channels, so one or two events are
        // sent.
        val ownerBucket = owned
            .takeIf { it.isNotEmpty() }
            ?.let { AdsAnalyticsBuckets.audienceBucket(largestAudience(it)) }

        ownerBucket?.let { events += AdProfileEvent(type = "channel_owner", value = it) }

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} collectChannels() | channels: ${channels.size}, " +
                        "owned: ${owned.size}, admin: $adminBucket, " +
                        "owner: ${ownerBucket ?: "-"}"
            )
        }

        AdProfileSignals.submit(events) {
            analyticsPreference.setAdProfileChannelsLastUpdateTime(now())
        }
    }

    /**
     * Each chat uses its own participants_count if above 0, otherwise the full chat's count if
     * above 0, and is dropped otherwise. Counts of 0 (full 350) and 1200 give 1200; if no chat has
     * a count, the result is null.
     */
    private fun largestAudience(channels: List<TLRPC.Chat>): Int? = channels
        .mapNotNull { chat ->
            // Falls back to the full chat info when the count is unknown.
            chat.participants_count.takeIf { acc -> acc > 0 }
                ?: messagesController().getChatFull(chat.id)?.participants_count?.takeIf { acc -> acc > 0 }
        }
        .maxOrNull()

    /**
     * Callers wrap this in runCatching, so the declared exception ends that pass instead of
     * propagating.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun collectTopics() {
        // Each topic becomes its name plus whether it holds any dialogs.
        val snapshot = AdProfileTopics.build(
            topicsSettings().getAllTopics().map {
                AdProfileTopics.Topic(it.name, it.dialogs.isNotEmpty())
            }
        )

        if (snapshot.events.isEmpty()) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} collectTopics() | no non-empty topics")
            }
            return
        }

        // The fingerprint is stored only after submit calls back, so a change that was not sent
        // differs again next time and is resent.
        if (snapshot.fingerprint == adsPreferenceHelper.adProfileTopicsFingerprint) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} collectTopics() | unchanged, nothing to send")
            }
            return
        }

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} collectTopics() | submitting ${snapshot.events.size} topics")
        }

        AdProfileSignals.submit(snapshot.events) {
            adsPreferenceHelper.adProfileTopicsFingerprint = snapshot.fingerprint
        }
    }

    private fun observeTopics() {
        // Registers only once per observed account.
        if (topicsAccount != -1) return

        // The account is captured so that removal targets this NotificationCenter even after the
        // current account switches.
        topicsAccount = staticCurrentAccount
        notificationCenter(topicsAccount).addObserver(this, NotificationCenter.topicsSettingsChanged)
    }

    /**
     * The pending runnable is cancelled before the -1 check, so it is dropped even when no
     * observer is registered.
     */
    private fun stopObservingTopics() {
        // Drops any pending coalesced topics collection.
        AndroidUtilities.cancelRunOnUIThread(collectTopicsRunnable)

        val account = topicsAccount

        if (account == -1) return

        topicsAccount = -1
        notificationCenter(account).removeObserver(this, NotificationCenter.topicsSettingsChanged)
    }

    /**
     * Both observed notifications arrive here and are dispatched by id alone; the account argument
     * is not checked.
     */
    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any) {
        if (id == NotificationCenter.topicsSettingsChanged) {
            onTopicsChanged()
        } else if (id == NotificationCenter.dialogsNeedReload) {
            onDialogsMayBeReady()
        }
    }

    /**
     * Cancelling and then reposting debounces the changes. Changes at 0 s and 4 s produce a single
     * run at 14 s.
     */
    private fun onTopicsChanged() {
        AndroidUtilities.cancelRunOnUIThread(collectTopicsRunnable)

        AndroidUtilities.runOnUIThread(collectTopicsRunnable, 10_000L)
    }

    // True only once the dialog list has been fully loaded.
    private fun areDialogsReady(): Boolean =
        messagesController().dialogsLoaded && messagesController().isDialogsEndReached(0)

    // dialogsNeedReload fires often; act only once the dialog list is complete.
    private fun onDialogsMayBeReady() {
        // Incomplete lists are ignored, and the observer stays registered for the next
        // notification.
        if (!areDialogsReady()) return

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} dialogsNeedReload | dialogs ready, collecting")
        }

        // The observer is removed before collecting, so this handler acts at most once per wait.
        stopAwaitingDialogs()

        collect(withChannels = true)
    }

    private fun collectGifts() {
        // The marker is written only in the submit callback.
        if (!isDayAgo(analyticsPreference.adProfileGiftsLastUpdateTime)) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} collectGifts() | already reported today")
            }
            return
        }

        // A count of 0 or less gives no bucket and writes no marker, so it is checked again on the
        // next collect.
        val bucket = preferenceHelper.cachedSelfGiftsCount
            .takeIf { it > 0 }
            ?.let(AdsAnalyticsBuckets::giftsBucket)

        if (bucket == null) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} collectGifts() | no gifts cached")
            }
            return
        }

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} collectGifts() | submitting bucket: $bucket")
        }

        AdProfileSignals.submit(AdProfileEvent(type = "tg_gifts", value = bucket)) {
            analyticsPreference.setAdProfileGiftsLastUpdateTime(now())
        }
    }

    /**
     * Two markers apply: the update time is written after a successful report, and the check time
     * is written when no wallet address is found.
     */
    private fun collectTgWallet() {
        if (!isDayAgo(analyticsPreference.adProfileTgWalletLastUpdateTime)) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} collectTgWallet() | already reported today")
            }
            return
        }

        // A missing wallet is checked again at most once a day.
        if (!isDayAgo(analyticsPreference.adProfileTgWalletLastCheckTime)) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} collectTgWallet() | no wallet found today")
            }
            return
        }

        val account = staticCurrentAccount

        // The wallet is read only while the account's remote walletAvailable flag is set;
        // otherwise nothing is written and the next pass checks again.
        val remoteReady = messagesController(account).config.walletAvailable.get()

        if (!remoteReady) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} collectTgWallet() | wallet is not available")
            }
            return
        }

        // The generation is captured before the asynchronous read so the callback can detect a
        // user change or onDestroy in between.
        val generation = walletGeneration

        // Submits once the local wallet balances are available.
        GramWallet.ensureLocalWalletBalances(account) {
            runCatching { submitTgWallet(account, generation) }.onFailure {
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.e(it, "${taggedTimber.tagPrefix} collectTgWallet() | failed")
                }
                FileLog.e(it)
            }
        }
    }

    /**
     * Before reading the wallet, it checks again whether AdProfileSignals is enabled, since the
     * profile may have been switched off while the balances loaded.
     */
    private fun submitTgWallet(account: Int, generation: Int) {
        // The wallet belongs to the account and generation that started reading it.
        if (generation != walletGeneration || account != staticCurrentAccount || !AdProfileSignals.isEnabled()) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} collectTgWallet() | stopped or account changed while waiting")
            }
            return
        }

        val wallet = GramWallet.getInstance(account)

        // A missing address writes the check time, so the next lookup waits for isDayAgo to accept
        // it.
        if (wallet.address == null) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} collectTgWallet() | no wallet")
            }

            analyticsPreference.setAdProfileTgWalletLastCheckTime(now())
            return
        }

        val bucket = AdsAnalyticsBuckets.walletBalanceBucket(wallet.balance)

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} collectTgWallet() | submitting bucket: $bucket")
        }

        AdProfileSignals.submit(AdProfileEvent(type = "tg_wallet", value = bucket)) {
            analyticsPreference.setAdProfileTgWalletLastUpdateTime(now())
        }
    }

    @JvmStatic
    fun onUserChanged() {
        // Bumping the generation makes any wallet callback still in flight discard its result.
        walletGeneration++

        stopAwaitingDialogs()
        stopObservingTopics()

        // onStartup registers both observers again, now for the new current account, and collects
        // for it.
        onStartup()
    }

    @JvmStatic
    fun onDestroy() {
        // The same teardown as onUserChanged, but nothing is registered again.
        walletGeneration++

        stopAwaitingDialogs()
        stopObservingTopics()
    }

    private fun awaitDialogs() {
        // Guards against a second registration while already waiting.
        if (awaitedAccount != -1) return

        awaitedAccount = staticCurrentAccount

        notificationCenter(awaitedAccount).addObserver(this, NotificationCenter.dialogsNeedReload)
    }

    private fun stopAwaitingDialogs() {
        val account = awaitedAccount

        // Nothing is registered, so there is nothing to remove.
        if (account == -1) return

        awaitedAccount = -1

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} stopAwaitingDialogs() | no longer waiting for the dialog list")
        }

        // Per-account: a matching id on another account is a different event entirely.
        notificationCenter(account).removeObserver(this, NotificationCenter.dialogsNeedReload)
    }
}
