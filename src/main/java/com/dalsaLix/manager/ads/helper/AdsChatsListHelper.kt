/*
 * Keeps the chats-list ad placement's state in one shared object. A change of tab or dialogs type
 * lets the next visible-chats count reset the ad interval, and the ad position is capped by the
 * configured chats-list position. Consuming an ad locks ad changes and blocks swaps for one
 * second. A caller can also hold swaps and gets a generation number from onListResumed, so a
 * release only succeeds for the hold it saw. The fields are plain vars with no locking.
 */
package com.dalsaLix.manager.ads.helper

import android.os.SystemClock
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import org.telegram.messenger.AndroidUtilities
import timber.log.Timber

object AdsChatsListHelper : BaseAdsChatsHelper("", AdPlacement.CHATS_LIST) {

    /**
     * Read only by setTabId, to tell whether the tab really changed.
     */
    private var tabId = 0
    /**
     * Stays 0 until the first accepted count, and while it is 0 or less every setVisibleChatsCount
     * call is taken.
     */
    private var visibleChatsCount = 0
    /**
     * Cleared by each consumeAd and set again only through setAdCanBeChanged.
     */
    private var isAdCanBeChanged = true
    /**
     * Its start value of 0 lets isAdSwapAllowed pass the time check before any ad has been
     * consumed, once a second of elapsed realtime has passed.
     */
    private var lastConsumedAtMs: Long = 0L
    private var isSwapHeld: Boolean = false
    /**
     * Raised by every holdAdSwap, so a release that carries an older number can be refused.
     */
    private var swapHoldGeneration: Int = 0

    /** The chats list is on screen: the placement opens, as the archive's and search's do. */
    @JvmStatic
    fun onChatsOpened() {
        onOpenDefaultActions()
    }

    @JvmStatic
    fun onChatsClosed() {
        if (StorageGateway.isLogsEnabled) {
            Timber.d("AdsChatsListHelper onChatsClosed() | isPlacementOpened: ${isPlacementOpened()}")
        }
        onPlacementClosed()
        // Through the base setter, moving a non-null type to null re-arms
        // visibleChatsCountCanChange for the next list.
        dialogsType = null
    }

    override fun consumeAd(currentAdPosition: Int) {
        super.consumeAd(currentAdPosition)
        // Elapsed realtime is monotonic, so changes to the wall clock cannot shorten or stretch
        // the one-second swap block.
        lastConsumedAtMs = SystemClock.elapsedRealtime()
        if (StorageGateway.isLogsEnabled) {
            Timber.d("AdsChatsListHelper consumeAd() | currentAdPosition: $currentAdPosition")
        }
        isAdCanBeChanged = false
    }

    @JvmStatic
    fun setTabId(tabId: Int) {
        // Only a real tab change lets the next setVisibleChatsCount replace the interval; setting
        // the same tab again keeps it.
        if (AdsChatsListHelper.tabId != tabId) {
            visibleChatsCountCanChange = true
        }
        AdsChatsListHelper.tabId = tabId
    }

    @JvmStatic
    fun isAdCanBeChanged(): Boolean {
        return isAdCanBeChanged
    }

    @JvmStatic
    fun setAdCanBeChanged(isAdCanBeChanged: Boolean) {
        AdsChatsListHelper.isAdCanBeChanged = isAdCanBeChanged
    }

    @JvmStatic
    fun isAdSwapAllowed(): Boolean {
        // Example: an ad consumed at 10_000 ms gives false at 10_600 (600 < 1_000) and true from
        // 11_000, unless a hold is active.
        return SystemClock.elapsedRealtime() - lastConsumedAtMs >= 1_000L && !isSwapHeld
    }

    @JvmStatic
    fun holdAdSwap() {
        isSwapHeld = true
        // The number rises even when a hold is already active, so a second hold makes the number
        // from the first one stale.
        swapHoldGeneration++
    }

    @JvmStatic
    fun onListResumed(): Int = if (isSwapHeld) swapHoldGeneration else -1

    @JvmStatic
    fun releaseAdSwapHold(expectedGeneration: Int): Boolean {
        if (!isSwapHeld) return false
        // Example: holdAdSwap sets the generation to 1 and onListResumed returns 1; another hold
        // makes it 2; releaseAdSwapHold(1) then returns false and keeps the hold, while
        // releaseAdSwapHold(2) frees it.
        if (expectedGeneration != -1 && expectedGeneration != swapHoldGeneration) return false
        isSwapHeld = false
        return true
    }

    @JvmStatic
    fun setVisibleChatsCount(visibleChatsCount: Int) {
        // While stopped, the count and interval stay as they were and the re-arm flag stays set
        // for later.
        if (AdsManager.isStopped) {
            return
        }
        // Only the first count after start, or after a tab or dialogs-type change, is taken.
        // Example: 7 sets both adsInterval and defaultInterval to 7, and a later 9 on the same tab
        // is ignored.
        if (AdsChatsListHelper.visibleChatsCount <= 0 || visibleChatsCountCanChange) {
            AdsChatsListHelper.visibleChatsCount = visibleChatsCount
            AdsChatsListHelper.adsInterval = visibleChatsCount
            AdsChatsListHelper.defaultInterval = adsInterval
            visibleChatsCountCanChange = false
        }
    }

    override fun getAdPosition(defaultPosition: Int): Int {
        // Example: a config value of 3 and a base position of 5 give min(2, 5) = 2.
        return min(
            AdsConfigManager.adsConfig.adPositionInChatsList - 1,
            super.getAdPosition(defaultPosition)
        )
    }

    /**
     * Returns available height for list items.
     * The [maxBottom] is the lowest screen Y the list items may reach
     */
    @JvmStatic
    fun calculateAvailableItemsHeight(recyclerView: RecyclerView, maxBottom: Int): Int {
        // pointTmp2 is a shared scratch array, so the y value is read right after
        // getLocationOnScreen fills it.
        val xy = AndroidUtilities.pointTmp2
        recyclerView.getLocationOnScreen(xy)
        val listTop = xy[1]
        val screenHeight = AndroidUtilities.displaySize.y
        val height = recyclerView.height - recyclerView.paddingTop - recyclerView.paddingBottom
        // Example: top 200, maxBottom 1500, screen 2000, view height 1600, padding 20 and 30:
        // min(1300, min(1800, 1600)) = 1300, minus 50 gives 1250, which is under the 1550 cap and
        // above 0.
        return (min(maxBottom - listTop, min(screenHeight - listTop, recyclerView.height)) - recyclerView.paddingTop - recyclerView.paddingBottom).coerceAtMost(
            height
        ).coerceAtLeast(0)
    }

    override fun getDefaultAdInterval(): Int {
        return 5
    }
}
