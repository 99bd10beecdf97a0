/*
 * Tracks two promo banners, the stable connection invite and the app share, plus a review request
 * that competes with them for one display slot per day. Progress is kept as JSON in preferences.
 * Each public entry point is synchronized: it reads the state, applies transitions from
 * PromoBannerSchedule and writes the result back. pickInvite records which banner it returned and
 * on which day, in memory only. onSeen advances progress only for that same banner on that same
 * day, so pickInvite must run before onSeen. The debug entry points force the invite through its
 * schedule until it is seen or reset.
 */
package com.dalsaLix.manager.dialogs

import com.dalsaLix.manager.connection.StableConnectionManager
import com.dalsaLix.model.dialogs.DialogsBanner
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.time.TimeController
import com.dalsaLix.storage.domain.model.banner.PromoBannerProgress
import com.dalsaLix.storage.domain.model.banner.PromoBannerSchedule
import com.dalsaLix.storage.domain.model.banner.PromoBannerType
import com.dalsaLix.storage.domain.model.banner.PromoBannersState
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Owns the promo banners lifecycle: decides which one may be shown today,
 * turns the raw banner state into banner instances for the UI and persists the user's
 * decisions. The cadence itself lives in [PromoBannerSchedule].
 */
object PromoBannerScheduler : KoinComponent {

    private val preferenceHelper: PreferenceHelper by inject()
    private val appConfigPreferenceHelper: AppConfigPreferenceHelper by inject()
    private val json: Json by inject()
    private val taggedTimber = TaggedTimber("Promo Banners")

    // Banner picked for display today; only that banner is counted as seen in onSeen()
    private var pickedType: PromoBannerType? = null
    /**
     * Paired with pickedType; a null type means nothing is picked until pickInvite runs. A process
     * restart loses the pick, so a later onSeen returns false until the banner is picked again.
     */
    private var pickedDay: Long = -1

    // Lets the stable invite through regardless of its schedule (debug tools)
    @Volatile
    private var isStableInviteForced: Boolean = false

    // First-day quiet: promos are shown not earlier than this long after the first app login
    private val FIRST_DAY_QUIET_MS: Long = TimeUnit.HOURS.toMillis(24)

    /**
     * Returns the step the banner was on before the answer is applied, or 0 for a banner that is
     * not a promo. It claims today's slot for this type and applies the answered transition.
     * Unlike onSeen and pickInvite, it reads the state without settling it first.
     */
    @Synchronized
    fun onAnswered(banner: DialogsBanner): Int {
        val type = promoType(banner) ?: return 0

        val day = today()
        val state = readState()
        val progress = progressOf(state, type)
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} answered | $type, step:${progress.step}")
        }
        val claimed = PromoBannerSchedule.claimSlot(state, type, day)
        writeState(withProgress(claimed, type, PromoBannerSchedule.onAnswered(progress, day)))
        return progress.step
    }

    @Synchronized
    fun onSeen(banner: DialogsBanner): Boolean {
        val type = promoType(banner) ?: return false

        val day = today()
        val state = settled(readState(), day)
        val progress = progressOf(state, type)

        val isPickedByCurrentFlow = pickedType == type && pickedDay == day
        // The settled state is written even on this early return, so settling is persisted without
        // counting a view.
        if (PromoBannerSchedule.isSeenToday(progress, day) || !isPickedByCurrentFlow) {
            writeState(state)
            return false
        }

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} seen | $type, step:${progress.step}")
        }
        if (type == PromoBannerType.STABLE_INVITE) {
            // Seeing the invite ends a debug force, so the next pick follows the real schedule
            // again.
            isStableInviteForced = false
        }
        writeState(withProgress(
            PromoBannerSchedule.claimSlot(state, type, day),
            type,
            PromoBannerSchedule.onSeen(progress, day),
        ))
        return true
    }

    @Synchronized
    fun onShared(banner: DialogsBanner) {
        val type = promoType(banner) ?: return
        val state = readState()
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} shared | $type")
        }

        // Sharing updates progress but claims no daily slot and does not settle the stored state.
        writeState(withProgress(state, type, PromoBannerSchedule.onShared(progressOf(state, type), today())))
    }

    @Synchronized
    fun pickInvite(scheduled: Boolean): DialogsBanner? {
        val day = today()
        val state = settled(readState(), day)
        // The settled state is persisted before any decision, including when the method returns
        // null.
        writeState(state)

        val invite = state.stableInvite
        // Tunnel usage days and total milliseconds feed both the availability check and the due
        // check below.
        val usage = StableConnectionManager.getTunnelUsage()
        val steps = stableInviteStepDays()

        // Tunnel invitation has the right of way over the app share
        if (StableConnectionManager.isEnabled() &&
            PromoBannerSchedule.isStableInviteAvailable(invite, usage.days, usage.totalMs, steps)
        ) {
            // A banner already seen today stays up for the rest of the day
            if (!PromoBannerSchedule.isSeenToday(invite, day) && !isStableInviteForced) {
                // An unscheduled call can only return the invite again when it was already seen
                // today or is forced.
                if (!scheduled) {
                    return null
                }
                if (!state.canStartToday(PromoBannerType.STABLE_INVITE, day)) {
                    return null
                }
                if (!PromoBannerSchedule.isStableInviteDue(invite, day, usage.days, usage.totalMs, steps)) {
                    return null
                }
            }
            markPicked(PromoBannerType.STABLE_INVITE, day)
            return DialogsBanner.StableConnectionShare(invite.step)
        }

        // Once a handled time is stored, this method never offers the app share again.
        if (preferenceHelper.appShareBannerHandledTime > 0) return null
        val appShareStartTime = preferenceHelper.appShareBannerStartTime
        // The first call only starts the countdown and returns null, so the app share can appear
        // no earlier than a later call.
        if (appShareStartTime <= 0) {
            // The app share countdown starts from the first pick
            preferenceHelper.appShareBannerStartTime = now()
            return null
        }

        val appShare = state.appShare
        if (!PromoBannerSchedule.isSeenToday(appShare, day)) {
            if (!scheduled) {
                return null
            }
            if (!state.canStartToday(PromoBannerType.APP_SHARE, day)) {
                return null
            }
            // The countdown start is converted to a local epoch day so it can be compared with
            // today's epoch day.
            if (!PromoBannerSchedule.isAppShareDue(appShare, epochDay(appShareStartTime), day)) {
                return null
            }
        }
        markPicked(PromoBannerType.APP_SHARE, day)
        return DialogsBanner.AppShare
    }

    /// Debug - step is 1-based (1..3). Starts the real 3-step cadence from the chosen step
    @JvmStatic
    @Synchronized
    fun debugForceStableInvite(step: Int) {
        // Clamps the 1-based step to an index from 0 to 2. Step 5 gives index 2 and step 0 gives
        // index 0. The tunnel days are then set to that step's threshold.
        val stepIndex = (step - 1).coerceIn(0, 2)
        StableConnectionManager.debugSetTunnelDays(stableInviteStepDays()[stepIndex])

        writeState(readState().copy(stableInvite = PromoBannerProgress(step = stepIndex)))
        preferenceHelper.lastDialogsBannerActionTime = 0
        isStableInviteForced = true
    }

    @JvmStatic
    @Synchronized
    fun debugResetStableInvite() {
        StableConnectionManager.debugSetTunnelDays(0)

        writeState(readState().copy(stableInvite = PromoBannerProgress()))
        isStableInviteForced = false
    }

    /// A review request competes for the same daily slot - it must yield to any promo in flight
    @Synchronized
    fun canRaiseRating(): Boolean {
        // Only reads the state; the slot is not claimed until onRatingSeen.
        return readState().canStartToday(PromoBannerType.APP_REVIEW, today())
    }

    @Synchronized
    fun onRatingSeen() {
        // The review has no progress record; withProgress returns the state unchanged for
        // APP_REVIEW, so only the slot claim is stored.
        writeState(PromoBannerSchedule.claimSlot(readState(), PromoBannerType.APP_REVIEW, today()))
    }

    private fun markPicked(type: PromoBannerType, day: Long) {
        pickedType = type
        pickedDay = day
    }

    private fun PromoBannersState.canStartToday(
        type: PromoBannerType,
        day: Long,
    ): Boolean {
        val firstLoginTime = preferenceHelper.firstAppLoginTime
        // A first login time of 0 or less skips the quiet period. Otherwise, with a login at T and
        // now at T+23h, 23h is less than 24h, so nothing may start.
        if (firstLoginTime > 0 && now() - firstLoginTime < FIRST_DAY_QUIET_MS) {
            return false
        }
        return PromoBannerSchedule.isSlotFree(this, type, day)
    }

    private fun settled(state: PromoBannersState, day: Long): PromoBannersState {
        return state.copy(
            appShare = PromoBannerSchedule.settle(state.appShare, day),
            stableInvite = PromoBannerSchedule.settle(state.stableInvite, day),
        )
    }

    private fun promoType(banner: DialogsBanner): PromoBannerType? {
        return when (banner) {
            is DialogsBanner.StableConnectionShare -> PromoBannerType.STABLE_INVITE
            is DialogsBanner.AppShare -> PromoBannerType.APP_SHARE
            else -> null
        }
    }

    private fun progressOf(state: PromoBannersState, type: PromoBannerType): PromoBannerProgress {
        // Any type other than STABLE_INVITE, including APP_REVIEW, maps to the app share progress.
        return when (type) {
            PromoBannerType.STABLE_INVITE -> state.stableInvite
            else -> state.appShare
        }
    }

    private fun withProgress(
        state: PromoBannersState,
        type: PromoBannerType,
        progress: PromoBannerProgress,
    ): PromoBannersState {
        return when (type) {
            PromoBannerType.STABLE_INVITE -> state.copy(stableInvite = progress)
            PromoBannerType.APP_SHARE -> state.copy(appShare = progress)
            PromoBannerType.APP_REVIEW -> state
        }
    }

    private fun stableInviteStepDays(): List<Int> {
        // Falls back to the default step days when the configured value cannot be parsed, which
        // parse signals by returning null.
        return PromoBannerSchedule.parseStableInviteStepDays(
            appConfigPreferenceHelper.stableConnectionInviteStepsDays,
        ) ?: PromoBannerSchedule.DEFAULT_STABLE_INVITE_STEP_DAYS
    }

    /**
     * Today's date comes from TimeController, while epochDay uses the system default zone. Both
     * yield epoch days that are compared against each other.
     */
    private fun today(): Long = TimeController.localDateNow().toEpochDay()

    private fun epochDay(millis: Long): Long {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()
    }

    private fun readState(): PromoBannersState {
        val raw = preferenceHelper.getPromoBannersStateJson()
        return if (raw == null) {
            PromoBannersState()
        } else {
            try {
                // Undecodable JSON is reported, cleared from preferences and replaced by an empty
                // state. The next write then stores a fresh state.
                json.decodeFromString<PromoBannersState>(raw)
            } catch (e: Exception) {
                SentryHelper.captureIssue(
                    type = "promo_banners_state_corrupted",
                    message = "Stored promo banners state can't be decoded, starting over",
                    throwable = e,
                )
                preferenceHelper.setPromoBannersStateJson(null)
                PromoBannersState()
            }
        }
    }

    private fun writeState(state: PromoBannersState) {
        val raw = json.encodeToString(PromoBannersState.serializer(), state)
        // Skips the preference write when the encoded JSON matches what is stored, so calls that
        // change nothing leave preferences untouched.
        if (raw != preferenceHelper.getPromoBannersStateJson()) {
            preferenceHelper.setPromoBannersStateJson(raw)
        }
    }
}
