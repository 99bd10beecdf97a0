/*
 * Keeps an in-memory table of per-user profile marks for the UI and decides which users are worth
 * loading by checking them against a Bloom filter of user ids. The filter is read first from the
 * cache file and then polled from the network. getProfileMark is the entry point: it returns the
 * cached mark or stores a loading placeholder. The selected account is then fetched directly and
 * other ids are queued and flushed in timed batches. Loaded marks go through applyLoadedMarks and
 * applyLoadedMark, which resolve icons and bitmaps, and then setUserMark, which stores the mark
 * and posts one coalesced profileMarksLoaded notification. Until the first filter parses,
 * getProfileMark returns null.
 */
package com.dalsaLix.domain.styled_profiles

import android.os.SystemClock
import com.google.common.hash.BloomFilter
import com.dalsaLix.fork.extensions.appDirectory
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.interactor.profile_mark.ProfileMarkInteractor
import com.dalsaLix.storage.domain.interactor.styled_profiles.StyledProfilesInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMark
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMarkIcon
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.GlideHelper
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.NotificationCenter

object StyledProfilesHelper : KoinComponent {

    private val profileMarkInteractor: ProfileMarkInteractor by inject()
    private val styledProfilesInteractor: StyledProfilesInteractor by inject()
    private val schedulersProvider: SchedulersProvider by inject()
    private val telegramGateway: TelegramGateway by inject()

    /**
     * Starts out disposed so that the first dispose() in startFetching does nothing harmful.
     */
    private var fetchingDisposable: Disposable = Disposables.disposed()

    /**
     * One-shot requests are collected here through autoDispose; onDestroy disposes only
     * fetchingDisposable, not this container.
     */
    private val subscriptions = CompositeDisposable()

    private val cacheFile = File(appDirectory, "iMe_styled_profiles_bloom")
    /**
     * Insertion order makes each batch take the oldest requested ids first; the set is also the
     * lock for lastMarksBatchTime and isMarksBatchScheduled.
     */
    private val pendingMarkUserIds = LinkedHashSet<Long>()

    private var lastMarksBatchTime = 0L
    private var isMarksBatchScheduled = false

    /**
     * Filled only when getIcons succeeds; while it is empty, applyLoadedMarks requests the icons
     * again.
     */
    private var profileMarkIcons: List<ProfileMarkIcon> = emptyList()

    /**
     * Written from the polling chain's background thread and read by getProfileMark, hence
     * volatile.
     */
    @Volatile
    private var styledProfilesFilter: BloomFilter<Long>? = null

    /**
     * Written from request callbacks and read by getProfileMark, so it needs a concurrent map.
     */
    private val profileMarks = ConcurrentHashMap<Long, ProfileMark>()

    @JvmStatic
    fun onCreate() {
        // Done on the io scheduler to keep file deletion off the calling thread.
        schedulersProvider.io().scheduleDirect {
            // Delete the legacy styled profiles cache file.
            File(appDirectory, "iMe_styled_profiles").delete()
        }

        startFetching()
    }

    @JvmStatic
    fun onDestroy() {
        fetchingDisposable.dispose()
    }

    fun refreshCurrentUserProfileMark() {
        val profileMark = ProfileMark()
        // The local copy is updated only after the interactor call succeeds, and then on the UI
        // thread.
        profileMarkInteractor.setProfileMark(
            telegramGateway.selectedAccountId,
            profileMark,
            true,
        )
            .observeOn(schedulersProvider.ui())
            .subscribe(
                {
                    setUserMark(telegramGateway.selectedAccountId, profileMark)
                },
                ::err,
            )
            .autoDispose(subscriptions)
    }

    @JvmStatic
    fun startFetching() {
        // Disposing the previous chain keeps repeated calls from running two polling loops at
        // once.
        fetchingDisposable.dispose()

        fetchingDisposable =
            styledProfilesInteractor
                .getStyledProfilesBloom(cacheFile, true)
                .flatMap { result ->
                    (result.data as ByteArray?)?.also { setStyledProfiles(bytes = it, fromCache = true) }

                    // Initial delay 0 makes the first network poll fire immediately, then every
                    // five minutes.
                    Observable.interval(
                        0,
                        5L,
                        TimeUnit.MINUTES,
                        schedulersProvider.computation(),
                    )
                        .flatMap {
                            styledProfilesInteractor.getStyledProfilesBloom(cacheFile, false)
                        }
                }
                .subscribeOn(schedulersProvider.io())
                .retryWhen { errors ->
                    errors
                        .flatMap {
                            Observable.timer(
                                1L,
                                TimeUnit.MINUTES,
                                schedulersProvider.computation(),
                            )
                        }
                }
                .subscribe(
                    { result ->
                        (result.data as ByteArray?)?.let { setStyledProfiles(bytes = it, fromCache = false) }
                    },
                    ::err,
                )
    }

    private fun flushMarksBatch() {
        val userIdsBatch =
            synchronized(pendingMarkUserIds) {
                // Takes at most 500 ids; with 1200 pending, this flush sends 500, and because the
                // same lock immediately reschedules, the rest go in two more flushes.
                pendingMarkUserIds.take(500)
                    .also {
                        pendingMarkUserIds.removeAll(it)
                        isMarksBatchScheduled = false
                        lastMarksBatchTime = SystemClock.elapsedRealtime()
                        // Right after lastMarksBatchTime is set, the computed delay is about 1000
                        // ms, so a backlog drains in chunks about one second apart.
                        scheduleMarksBatchLocked()
                    }
            }
        if (userIdsBatch.isEmpty()) return

        profileMarkInteractor.getProfileMarks(userIdsBatch)
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { result ->
                    if (result is Result.Success) {
                        applyLoadedMarks(result.data)
                    } else {
                        // On failure every id in the batch gets an empty mark stamped with the
                        // current time, so it is not requested again until its update timeout.
                        userIdsBatch.forEach { userId ->
                            setUserMark(
                                userId,
                                ProfileMark(lastUpdateTime = now()),
                            )
                        }
                    }
                },
                ::err,
            )
            .autoDispose(subscriptions)
    }

    @JvmStatic
    fun getIcons(callback: (List<ProfileMarkIcon>) -> Unit) {
        profileMarkInteractor.getProfileMarkIcons()
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { result ->
                    val icons =
                        if (result is Result.Success) {
                            // The list is cached only on success; on failure the callback receives
                            // an empty list and nothing is cached.
                            result.data.also { profileMarkIcons = it }
                        } else {
                            emptyList()
                        }
                    callback(icons)
                },
                ::err,
            )
            .autoDispose(subscriptions)
    }

    @JvmStatic
    fun getProfileMark(userId: Long): ProfileMark? {
        // Nothing is known before the first filter is parsed, so the caller gets null.
        val filter = styledProfilesFilter ?: return null

        val existingMark = profileMarks.get(userId)
        // Return the cached mark while it is loading or not yet due for an update.
        if (existingMark != null && (existingMark.isLoading || !existingMark.isUpdateTimeoutReached())) {
            return existingMark
        }

        val isForkPremiumLocalAccount =
            userId == telegramGateway.selectedAccountId &&
                ForkPremiumHelper.isPremium()
        val isUserInStyledProfilesList =
            filter.mightContain(userId)

        // Assigned inside also so that the loadable flag both marks the placeholder as loading and
        // picks the branch below.
        val loadWithoutBatch: Boolean
        val mark =
            (existingMark ?: ProfileMark())
                .setLoading(
                    (isForkPremiumLocalAccount || isUserInStyledProfilesList)
                        .also { isLoadable -> loadWithoutBatch = isLoadable },
                )

        if (loadWithoutBatch) {
            // The loading placeholder is stored without a notification; the notification comes
            // when the real mark arrives.
            putMark(userId, mark)
            // The selected account is fetched on its own; every other id goes through the batch
            // queue.
            if (userId == telegramGateway.selectedAccountId) {
                profileMarkInteractor.getProfileMark(userId)
                    .observeOn(schedulersProvider.ui())
                    .subscribe(
                        { result ->
                            if (result is Result.Success) {
                                applyLoadedMarks(mapOf(userId to result.data))
                            } else {
                                setUserMark(userId, ProfileMark(lastUpdateTime = now()))
                            }
                        },
                        ::err,
                    )
                    .autoDispose(subscriptions)
            } else {
                enqueueMarkRequest(userId)
            }
        } else {
            // A user the filter rules out gets a non-loading mark stamped now and persisted, so it
            // is not checked again until the timeout.
            val newProfileMark = mark.setLastUpdateTime(now())
            putMark(userId, newProfileMark)

            profileMarkInteractor
                .setProfileMark(userId, newProfileMark, true)
                .subscribe({}, ::err)
                .autoDispose(subscriptions)
        }

        // Returns the placeholder built above; in the ruled-out branch this is the copy taken
        // before the timestamp was set.
        return mark
    }

    private fun applyLoadedMarks(marks: Map<Long, ProfileMark>) {
        val iconLoadCallback: (List<ProfileMarkIcon>) -> Unit = { profileMarkIcons ->
            marks.forEach { (userId, profileMark) ->
                applyLoadedMark(userId, profileMark, profileMarkIcons)
            }
        }

        // A Bloom filter can give false positives, so some loaded marks come back disabled.
        val hasEnabledMark =
            marks.values.any { profileMark ->
                profileMark.isEnabled
            }
        // Don't trigger icons resolving when none of the marks is enabled.
        if (!hasEnabledMark) {
            // With no enabled mark, the icons are never needed; applyLoadedMark sees only disabled
            // marks here.
            iconLoadCallback(emptyList())
        } else if (profileMarkIcons.isNotEmpty()) {
            iconLoadCallback(profileMarkIcons)
        } else {
            getIcons(iconLoadCallback)
        }
    }

    private fun applyLoadedMark(
        userId: Long,
        updatedMark: ProfileMark,
        availableProfileMarkIcons: List<ProfileMarkIcon>,
    ) {
        // A disabled mark is replaced by an empty one stamped now, which stops retries until the
        // timeout.
        if (!updatedMark.isEnabled) {
            setUserMark(userId, ProfileMark(lastUpdateTime = now()))
            return
        }

        val updatedProfileMarkIconUrl =
            availableProfileMarkIcons.firstOrNull { it.id == updatedMark.id }
                ?.url

        // The icon is matched by mark id. When no icon matches, the mark is stored without a
        // bitmap; otherwise it is stored only once the bitmap callback fires.
        if (updatedProfileMarkIconUrl != null) {
            GlideHelper.loadImageAsBitmap(
                ApplicationLoader.applicationContext,
                updatedProfileMarkIconUrl,
            ) { bitmap ->
                setUserMark(
                    userId,
                    updatedMark.setIconBitmap(bitmap),
                )
            }
        } else {
            setUserMark(userId, updatedMark)
        }
    }

    private fun enqueueMarkRequest(userId: Long) {
        // Adding an id that is already queued changes nothing, since it is a set.
        synchronized(pendingMarkUserIds) {
            pendingMarkUserIds.add(userId)
            scheduleMarksBatchLocked()
        }
    }

    /**
     * Must be called while holding the pendingMarkUserIds lock.
     */
    private fun scheduleMarksBatchLocked() {
        if (isMarksBatchScheduled || pendingMarkUserIds.isEmpty()) return

        isMarksBatchScheduled = true
        // Example: last batch at 10000 ms and now 10200 ms gives 800 ms; at 11500 ms the result is
        // -500, which is raised to 300 ms.
        val delay =
            (lastMarksBatchTime + 1000L - SystemClock.elapsedRealtime())
                .coerceAtLeast(300L)
        AndroidUtilities.runOnUIThread(flushMarksBatchRunnable, delay)
    }

    fun setUserMark(
        userId: Long,
        profileMark: ProfileMark,
    ) {
        putMark(userId, profileMark)
        notifyProfileMarksLoaded()
    }

    /**
     * Stores the mark without notifying, unlike setUserMark.
     */
    private fun putMark(
        userId: Long,
        profileMark: ProfileMark,
    ) {
        profileMarks[userId] = profileMark
    }

    private fun setStyledProfiles(
        bytes: ByteArray,
        fromCache: Boolean,
    ) {
        // A null result means the bytes could not be read; the current filter stays in use.
        val bloom = StyledProfilesBloom.parse(bytes)
        if (bloom == null) {
            // Keep the previous filter when the payload can't be parsed.
            val size = bytes.size
            SentryHelper.captureIssue(
                "styled_profiles_bloom_invalid",
                "Styled profiles Bloom filter is unreadable, keeping the previous one",
                mapOf(
                    "source" to if (fromCache) "cache" else "network",
                    "size" to size.toString(),
                    "strategy" to (bytes.firstOrNull()?.toInt()?.toString() ?: "none"),
                ),
            )
            return
        }
        styledProfilesFilter = bloom
        // Notifies so that views query their marks again against the new filter.
        notifyProfileMarksLoaded()
    }

    private fun err(throwable: Throwable) {
        throwable.timberErr()
    }

    private val notifyProfileMarksLoadedRunnable = Runnable {
        NotificationCenter.getGlobalInstance()
            .postNotificationName(NotificationCenter.profileMarksLoaded)
    }

    private fun notifyProfileMarksLoaded() {
        // Cancelling first removes any post still pending, so a burst of setUserMark calls before
        // the UI thread runs yields one notification.
        AndroidUtilities.cancelRunOnUIThread(notifyProfileMarksLoadedRunnable)
        AndroidUtilities.runOnUIThread(notifyProfileMarksLoadedRunnable)
    }

    /**
     * A single runnable instance keeps one post per schedule; isMarksBatchScheduled prevents
     * scheduling a second flush while one is pending.
     */
    private val flushMarksBatchRunnable = Runnable { flushMarksBatch() }
}
