package com.dalsaLix.manager.ads

import com.dalsaLix.manager.ads.helper.AdsArchiveHelper
import com.dalsaLix.manager.ads.helper.AdsSearchHelper
import com.dalsaLix.manager.ads.helper.AdsStoriesHelper
import com.dalsaLix.manager.ads.profile.AdChannelViewTracker
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import org.telegram.messenger.ApplicationLoader
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks which ad placements are currently on screen and counts the closed episodes of each.
 *
 * A chat opened as [AdPlacement.CHANNEL] serves three placements
 * ([AdPlacement.CHANNEL] / [AdPlacement.CHANNEL_OPEN] / [AdPlacement.INTEPROST]), so closing it
 * ends an episode of all three.
 */
object AdsPlacementVisibility {

    // dialogId -> placement currently on screen.
    private val openedChatDialogs = ConcurrentHashMap<Long, AdPlacement>()
    @Volatile
    private var isChatsListOpened = false
    @Volatile
    private var openedVideoDialogId: Long? = null

    // Placements served by a chat opened as CHANNEL.
    private val CHANNEL_PLACEMENTS = listOf(
        AdPlacement.CHANNEL,
        AdPlacement.CHANNEL_OPEN,
        AdPlacement.INTEPROST,
    )

    // ── Chat open/close ───────────────────────────────────────────────────────

    /** A null [placement] closes the chat. */
    @JvmStatic
    fun onChatOpened(dialogId: Long, placement: AdPlacement?) {
        // A null placement is handled as a close, so it ends the episode of whatever the chat was
        // opened as.
        if (placement == null) {
            onChatClosed(dialogId)
            return
        }
        // Opening an already open dialog with another placement overwrites it without ending the
        // previous placement's episode.
        openedChatDialogs[dialogId] = placement
        if (placement == AdPlacement.CHANNEL) AdChannelViewTracker.onChannelOpened(dialogId)
    }

    @JvmStatic
    fun onChatClosed(dialogId: Long) {
        // The tracker is told of every close, even for dialogs not opened as CHANNEL or not
        // tracked here.
        AdChannelViewTracker.onChannelClosed(dialogId)
        // An untracked dialog ends no episode, so a repeated close counts nothing.
        val placement = openedChatDialogs.remove(dialogId) ?: return
        endEpisode(placementsServedBy(placement))
    }

    // ── Chats-list ────────────────────────────────────────────────────────────

    @JvmStatic
    fun onChatsListOpened() { isChatsListOpened = true }

    @JvmStatic
    fun onChatsListClosed() {
        // The flag guard makes a second close count no extra episode.
        if (isChatsListOpened) {
            isChatsListOpened = false
            endEpisode(listOf(AdPlacement.CHATS_LIST))
        }
    }

    // ── Video overlay ─────────────────────────────────────────────────────────

    @JvmStatic
    fun onVideoOverlayOpened(dialogId: Long) { openedVideoDialogId = dialogId }

    @JvmStatic
    fun onVideoOverlayClosed() {
        // Closing with no open overlay counts nothing.
        if (openedVideoDialogId != null) {
            openedVideoDialogId = null
            endEpisode(listOf(AdPlacement.VIDEO_OVERLAY))
        }
    }

    /**
     * Counts one episode of placement, subject to the countable check, without touching any open
     * state.
     */
    fun onPlacementClosed(placement: AdPlacement) {
        endEpisode(listOf(placement))
    }

    /**
     * Counts one more closed VIDEO_OVERLAY episode, without asking
     * [isEpisodeCountableProvider].
     */
    fun onVideoOverlaySlotEnded() {
        closedEpisodes[AdPlacement.VIDEO_OVERLAY] = getPlacementEpisode(AdPlacement.VIDEO_OVERLAY) + 1
    }

    // ── Episode counters ──────────────────────────────────────────────────────
    //
    // An "episode" is one show→hide cycle of a placement; the counter tells how many
    // episodes of that placement have closed.

    private val closedEpisodes = ConcurrentHashMap<AdPlacement, Long>()

    /**
     * Whether a closed episode may be counted now: not while ads are stopped
     * or while the main interface is paused.
     */
    private var isEpisodeCountableProvider: () -> Boolean = {
        !AdsManager.isStopped && !ApplicationLoader.mainInterfacePaused
    }

    /** Number of closed episodes of [placement]. */
    fun getPlacementEpisode(placement: AdPlacement): Long = closedEpisodes[placement] ?: 0L

    /** Increments counter per placement that's ending its episode now. */
    private fun endEpisode(placements: List<AdPlacement>) {
        // Checked once per call: closing a CHANNEL chat counts all three placements or none.
        if (!isEpisodeCountableProvider.invoke()) return
        for (p in placements) {
            // Example: closing a CHANNEL chat with all counters at 0 leaves CHANNEL, CHANNEL_OPEN
            // and INTEPROST at 1.
            closedEpisodes[p] = getPlacementEpisode(p) + 1
        }
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    fun getOpenedChatDialogId(): Long? = openedChatDialogs.keys.firstOrNull()

    fun getOpenedVideoDialogId(): Long? = openedVideoDialogId

    /**
     * Whether the surface serving [placement] is on screen.
     * - STORIES / ARCHIVE / SEARCH: resolved straight from their dedicated helpers.
     * - CHATS_LIST: open while the chats list is open.
     * - VIDEO_OVERLAY: open while the video overlay is open, for [dialogId] if given.
     * - CHANNEL / CHANNEL_OPEN / INTEPROST / BOT: open while the chat that serves it is open —
     *   pass [dialogId] to check one specific chat, or omit to ask "any chat serving it".
     */
    fun isOpened(placement: AdPlacement, dialogId: Long? = null): Boolean = when (placement) {
        AdPlacement.STORIES -> AdsStoriesHelper.isPlacementOpened()
        AdPlacement.ARCHIVE -> AdsArchiveHelper.isPlacementOpened()
        AdPlacement.SEARCH -> AdsSearchHelper.isPlacementOpened()
        AdPlacement.CHATS_LIST -> isChatsListOpened
        AdPlacement.VIDEO_OVERLAY -> openedVideoDialogId.let { openedId ->
            openedId != null && (dialogId == null || dialogId == openedId)
        }
        AdPlacement.CHANNEL, AdPlacement.CHANNEL_OPEN, AdPlacement.INTEPROST, AdPlacement.BOT ->
            if (dialogId != null) {
                // Example: dialog 5 opened as CHANNEL answers true for INTEPROST with dialogId 5;
                // opened as BOT, it does not.
                openedChatDialogs[dialogId]?.let { placementsServedBy(it).contains(placement) } == true
            } else {
                openedChatDialogs.values.any { placementsServedBy(it).contains(placement) }
            }
        else -> false
    }

    /**
     * Placements served by a chat opened as [placement]: CHANNEL serves all of
     * [CHANNEL_PLACEMENTS], every other placement only itself.
     */
    private fun placementsServedBy(placement: AdPlacement): List<AdPlacement> =
        if (placement == AdPlacement.CHANNEL) CHANNEL_PLACEMENTS else listOf(placement)
}
