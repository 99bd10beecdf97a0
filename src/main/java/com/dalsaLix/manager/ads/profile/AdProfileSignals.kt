/*
 * Buffers ad-profile events that callers submit in groups, and sends them in batches through the
 * advertisement interactor. A batch goes out right away when the buffer asks for it, otherwise
 * after a 60-second timer, and also when the app goes to the background or is destroyed. Each
 * submit gets a growing group id. After a send, the count of events per group in that batch is
 * handed to the delivery tracker, and the tracker returns the callbacks it confirms. blockReason
 * gates the whole flow: while blocked, submit ignores its input and flush drops the buffer and all
 * pending callbacks. Timer state changes only inside synchronized methods, and flushes run on the
 * io scheduler.
 */
package com.dalsaLix.manager.ads.profile

import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.manager.ads.own.OwnAdTrackingIssues
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.system.AdIdProvider
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.interactor.advertisement.AdvertisementInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.AdProfileEvent
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.helper.ForkPremiumHelper
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Буфер и отправитель behavioral profile-событий.
 */
object AdProfileSignals : KoinComponent {

    /**
     * Koin resolves these dependencies lazily, on first access, not when the object is created.
     */
    private val advertisementInteractor: AdvertisementInteractor by inject()
    private val telegramGateway: TelegramGateway by inject()
    private val schedulersProvider: SchedulersProvider by inject()
    private val adIdProvider: AdIdProvider by inject()

    private val taggedTimber = TaggedTimber("Ads PROFILE")

    private val buffer = AdProfileEventBuffer()

    // Отслеживает доставку групп событий и отдает готовые callback'и.
    private val deliveryTracker = AdProfileDeliveryTracker()

    // Последняя причина блокировки: логируем только ее смену, а не каждый вызов.
    @Volatile
    private var lastBlockReason: String? = null

    /**
     * A non-null timer that is not yet disposed means a flush is already scheduled. armTimer then
     * does nothing.
     */
    @Volatile
    private var timerDisposable: Disposable? = null

    /** Порядковый номер вызова submit, ключ группы. */
    private val nextGroupId = AtomicLong()

    private val isLogsEnabled: Boolean
        get() = StorageGateway.isLogsEnabled

    /**
     * Adds tagPrefix to the front of every log message.
     */
    private fun TaggedTimber.d(message: String) = timber.d("$tagPrefix $message")

    private fun TaggedTimber.e(error: Throwable, message: String) = timber.e(error, "$tagPrefix $message")

    /**
     * Кладет события в буфер одной группой. [onDelivered] регистрируется,
     * только если в буфер приняты все события группы.
     */
    fun submit(events: List<AdProfileEvent>, onDelivered: (() -> Unit)?) {
        // Every exception here is caught and only logged, so callers never see a failure and the
        // events of a failed call are lost.
        runCatching {
            if (events.isEmpty()) return@runCatching

            // A reason is logged only when it changes. For example, five calls in a row blocked by
            // "no ads consent" log one line, and the first unblocked call logs the recovery.
            val blockReason = blockReason()
            if (blockReason != null) {
                if (blockReason != lastBlockReason) {
                    lastBlockReason = blockReason
                    if (isLogsEnabled) taggedTimber.d("submit() | not collecting | reason: $blockReason")
                }
                return@runCatching
            }
            val previousBlockReason = lastBlockReason
            if (previousBlockReason != null) {
                lastBlockReason = null
                if (isLogsEnabled) taggedTimber.d("submit() | collecting again | was blocked by: $previousBlockReason")
            }

            // Лимит читается из конфига на каждый вызов.
            val maxPerMinute = AdsConfigManager.adsConfig.adProfileEventsMaxPerMinute
            val submittedAt = now()
            // The counter starts at zero and is incremented first, so the first group id is 1.
            val groupId = nextGroupId.incrementAndGet()
            // The buffer decides whether to accept each event against the per-minute limit. For
            // example, if 3 events are offered and 2 accepted, the group is only partly buffered.
            val accepted = events.count { event ->
                buffer.offer(event, groupId, submittedAt, maxPerMinute)
            }
            if (isLogsEnabled) {
                taggedTimber.d(
                    "submit() | offered: ${events.size}, accepted: $accepted, " +
                            "buffered: ${buffer.size}, dropped so far: ${buffer.droppedCount}, " +
                            "types: ${events.joinToString(",") { it.type }}"
                )
            }
            if (accepted == 0) return@runCatching

            // Callback вешается лишь на группу, целиком принятую в буфер.
            if (onDelivered != null) {
                // For a partly accepted group no callback is registered, so onDelivered is never
                // called for it, even though its accepted events are still sent.
                if (accepted == events.size) {
                    deliveryTracker.register(groupId, accepted, onDelivered)
                } else if (isLogsEnabled) {
                    taggedTimber.d("submit() | $accepted of ${events.size} buffered, bookkeeping left for the next pass")
                }
            }

            // Either an immediate flush or the timer. The timer's deadline is set by the first
            // submit and is not extended by later ones.
            if (buffer.shouldFlushNow()) {
                flushAsync()
            } else {
                armTimer()
            }
        }.onFailure { error ->
            if (isLogsEnabled) taggedTimber.e(error, "submit() | failed")
        }
    }

    /**
     * Причина, по которой события не собираются, или null, если сбор разрешен.
     */
    internal fun blockReason(): String? = runCatching {
        // Checks run in order and the first that fails gives the reason. If the flag is off and
        // the user is also logged out, the result is "remote flag off".
        when {
            !AdsConfigManager.adsConfig.isAdProfileEventsEnabled -> "remote flag off"
            !userConfig().isClientActivated -> "not logged in"
            !AdsManager.isUserConsentAccepted -> "no ads consent"
            ForkPremiumHelper.hasAnySubscription() -> "fork subscriber sees no ads"
            else -> null
        }
    }.getOrElse { "state unavailable" }

    /**
     * Any exception while reading state turns into "state unavailable", which counts as blocked,
     * so this returns false.
     */
    fun isEnabled(): Boolean = blockReason() == null

    /** Обертка для одного события. */
    fun submit(event: AdProfileEvent, onDelivered: (() -> Unit)? = null) =
        submit(listOf(event), onDelivered)

    /**
     * Смена пользователя: накопленные события и ожидающие callback'и
     * сбрасываются, таймер гасится.
     */
    fun onUserChanged() {
        if (isLogsEnabled) taggedTimber.d("onUserChanged() | dropping ${buffer.size} buffered events")
        // The timer is disarmed first, so a pending flush cannot fire for the new user while the
        // old data is being dropped.
        disarmTimer()
        deliveryTracker.clear()
        buffer.clear()
    }

    /** Уход в бекграунд: отправляет накопленное, не дожидаясь таймера. */
    @JvmStatic
    fun onBackground() {
        // The timer is left armed. If it fires later, flush simply drains what is left, or
        // nothing.
        if (buffer.isEmpty) return
        if (isLogsEnabled) taggedTimber.d("onBackground() | flushing ${buffer.size} buffered events")
        flushAsync()
    }

    /**
     * Закрытие мессенджера: гасит таймер и отправляет накопленное.
     */
    @JvmStatic
    fun onDestroy() {
        disarmTimer()
        if (buffer.isEmpty) return
        if (isLogsEnabled) taggedTimber.d("onDestroy() | flushing ${buffer.size} buffered events")
        flushAsync()
    }

    private fun flushAsync() {
        // The subscription is not kept, so a started flush cannot be cancelled.
        Completable.fromAction { flush() }
            .subscribeOn(schedulersProvider.io())
            .subscribe(
                { },
                { error -> if (isLogsEnabled) taggedTimber.e(error, "flushAsync() | failed") }
            )
    }

    /**
     * Отправляет пачку из буфера. Вызывается на io-шедулере.
     */
    private fun flush() {
        // Checked again at send time, because consent, login or config may have changed since the
        // events were submitted.
        val skipReason = blockReason()
        if (skipReason != null) {
            // Сбор запрещен: собранное выкидываем, отправлять его нельзя.
            if (isLogsEnabled) taggedTimber.d("flush() | dropping ${buffer.size} buffered events | reason: $skipReason")
            deliveryTracker.clear()
            buffer.clear()
            return
        }
        if (!telegramGateway.isNetworkOnline()) {
            // Держим буфер целиком: offline - не повод терять накопленное.
            if (isLogsEnabled) taggedTimber.d("flush() | offline, keeping the buffer")
            // armTimer does nothing if a timer is already pending, so going offline does not stack
            // timers.
            armTimer()
            return
        }

        val snapshot = buffer.drain()
        if (snapshot.isEmpty()) return

        val advertisingId = getAdvertisingId()
        if (isLogsEnabled) {
            taggedTimber.d(
                "flush() | sending ${snapshot.size} events, ${buffer.size} left behind | " +
                        "advertisingId: ${if (advertisingId == null) "absent" else "present"}"
            )
        }
        // Counts events per group in this batch. For example, two events of group 5 and one of
        // group 6 give {5=2, 6=1}.
        val settledByGroup = snapshot.groupingBy { it.groupId }.eachCount()
        val events = snapshot.map { it.event }
        advertisementInteractor.trackProfileEvents(events, advertisingId)
            .subscribe({ result ->
                OwnAdTrackingIssues.reportIfRejected("ad_profile_events_rejected", result, mapOf(
                    "batch_size" to snapshot.size.toString(),
                    // sorted: одинаковый набор типов дает одну и ту же строку.
                    "event_types" to snapshot.map { it.event.type }.distinct().sorted().joinToString(",")
                ))
                // Only Result.Success counts as delivered. Any other result goes to the tracker as
                // rejected, the same as an error.
                onSendResult(settledByGroup, sane = result is Result.Success)
            }, { throwable ->
                if (isLogsEnabled) taggedTimber.d("flush() | failed: ${throwable.message}")
                onSendResult(settledByGroup, sane = false)
            })
        // This runs right after subscribing, without waiting for the send result, so events left
        // in the buffer get their own timer.
        if (!buffer.isEmpty) armTimer()
    }

    /**
     * Передает итог отправки трекеру и вызывает callback'и подтвержденных групп.
     */
    private fun onSendResult(settledByGroup: Map<Long, Int>, sane: Boolean) {
        // The tracker only picks which callbacks to fire. They are invoked here, after it returns.
        val fired = deliveryTracker.onBatchResult(settledByGroup, sane)
        if (isLogsEnabled) taggedTimber.d(
            "onSendResult() | ${if (sane) "sent" else "rejected"} | " +
                    "groups: ${settledByGroup.size}, confirmed: ${fired.size}, " +
                    "still awaiting: ${deliveryTracker.pendingCount}"
        )
        // Ошибка одного callback'а не мешает остальным.
        fired.forEach { callback ->
            runCatching { callback() }.onFailure { error ->
                if (isLogsEnabled) taggedTimber.e(error, "onSendResult() | failed")
            }
        }
    }

    private fun getAdvertisingId(): String? {
        return if (AdsManager.isUserConsentAccepted) {
            // The advertising id is sent only with consent, and an empty id becomes null so that
            // it is reported as absent.
            adIdProvider.getAdId().ifEmpty { null }
        } else {
            null
        }
    }

    @Synchronized
    private fun armTimer() {
        // Returns early while a timer is pending. That keeps exactly one scheduled flush per
        // window.
        if (timerDisposable?.isDisposed == false) return
        if (isLogsEnabled) taggedTimber.d("armTimer() | flush in 60s | buffered: ${buffer.size}")
        // The delay runs on the computation scheduler and the flush itself on io.
        timerDisposable = Completable
            .timer(60L, TimeUnit.SECONDS, schedulersProvider.computation())
            .observeOn(schedulersProvider.io())
            .subscribe(
                {
                    // The reference is cleared before flush, so that flush's own armTimer call
                    // (when offline or when events are left) can schedule a new timer.
                    releaseTimer()
                    if (isLogsEnabled) taggedTimber.d("armTimer() | timer fired")
                    flush()
                },
                { error ->
                    releaseTimer()
                    if (isLogsEnabled) taggedTimber.e(error, "armTimer() | failed")
                }
            )
    }

    @Synchronized
    private fun disarmTimer() {
        timerDisposable?.dispose()
        timerDisposable = null
    }

    @Synchronized
    private fun releaseTimer() {
        // The timer has already finished, so only the reference is cleared and nothing is
        // disposed.
        timerDisposable = null
    }
}
