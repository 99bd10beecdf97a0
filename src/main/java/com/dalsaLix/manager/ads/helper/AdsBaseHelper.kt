/*
 * Keeps per-placement ad state for a list screen: the ad taken from AdsManager, its list position,
 * the opened and closed flags, and the interval that getAdPosition caps positions at. Subclasses
 * call onOpenDefaultActions when their screen opens and onPlacementClosed when it closes.
 * consumeAd swaps in a fresh ad between those calls. fetchSettings loads the interval from remote
 * config; a value that arrives while the placement is open is parked and applied only at the next
 * close, so one visit keeps one interval.
 */
package com.dalsaLix.manager.ads.helper

import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.AdsPlacementVisibility
import com.dalsaLix.storage.data.common.RemoteConfigConstants
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.interactor.firebase.RemoteConfigInteractor
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.util.WeakHashMap
import kotlin.math.min
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

abstract class AdsBaseHelper(
    private val key: String,
    protected val adPlacement: AdPlacement
) : KoinComponent {

    /**
     * -1 means no position; onPlacementClosed resets it to this.
     */
    var currentAdPosition: Int = -1

    var adHolder: AdHolder? = null

    protected val remoteConfigInteractor: RemoteConfigInteractor by inject()
    protected val schedulersProvider: SchedulersProvider by inject()

    /**
     * Starts out already disposed, so onDestroy's isDisposed check skips disposing it when
     * fetchSettings was never called.
     */
    private var fetchConfigDisposable: Disposable = Disposables.disposed()

    /**
     * The value getAdPosition uses. Both open and close reset it from defaultInterval.
     */
    protected open var adsInterval: Int = getDefaultAdInterval()
    protected open var defaultInterval: Int = getDefaultAdInterval()
    /**
     * Holds an interval fetched while the placement was open until onCloseDefaultActions applies
     * it.
     */
    private var tempDefaultInterval: Int?= null

    private var adClosed: Boolean = false
    private var adRendered: Boolean = false
    private var placementOpened: Boolean = false

    /**
     * Set by setAdClosed(true). isAdClosed measures from it only for CHATS_LIST.
     */
    private var timeWhenAdIsClosed = 0L

    private val renderingAdStatusForViewHolders = WeakHashMap<RecyclerView.ViewHolder, Boolean>()

    fun consumeAd() {
        val prevAdHolder = adHolder
        val consumedAd = AdsManager.getAdForPlacement(adPlacement)
        adHolder = consumedAd
        if (StorageGateway.isLogsEnabled()) {
            Timber.d(
                "AdsBaseHelper($this) consumeAd() | adHolder: $consumedAd, " +
                    "prevAdHolder: $prevAdHolder, adPlacement: $adPlacement"
            )
        }

        // The previous ad is cleared only when it was replaced by a different ad or by nothing. If
        // AdsManager returns the same ad, it is kept.
        if (prevAdHolder != null && (consumedAd == null || !prevAdHolder.isSameAd(consumedAd))) {
            AdsManager.clearAd(
                adPlacement = adPlacement,
                ad = prevAdHolder,
            )
        }
    }

    fun onDestroy() {
        if (StorageGateway.isLogsEnabled()) {
            Timber.d("AdsBaseHelper ($this) onDestroy")
        }
        // Runs the close resets without the placement-open guard, and leaves adHolder untouched.
        onCloseDefaultActions()
        renderingAdStatusForViewHolders.clear()

        if (!fetchConfigDisposable.isDisposed) {
            fetchConfigDisposable.dispose()
        }
    }

    protected fun onOpenDefaultActions() {
        if (StorageGateway.isLogsEnabled()) {
            Timber.d("AdsBaseHelper ($this) onOpenDefaultActions")
        }

        setPlacementOpened(true)
        adsInterval = defaultInterval
    }

    protected fun onPlacementClosed() {
        // Makes repeated closes harmless, so the ad is cleared at most once per open.
        if (!placementOpened) {
            if (StorageGateway.isLogsEnabled()) {
                Timber.d(
                    "AdsBaseHelper($this) onPlacementClosed() | already closed, skip | " +
                        "adPlacement: $adPlacement"
                )
            }
            return
        }

        val currentAdHolder = adHolder
        currentAdPosition = -1
        currentAdHolder?.let { ad ->
            val preserveAdHolder = shouldPreserveAdOnClose(ad)
            if (StorageGateway.isLogsEnabled()) {
                Timber.d(
                    "AdsBaseHelper($this) onPlacementClosed() | before clearAd ($ad) and handling adHolder state | " +
                        "adPlacement: $adPlacement, preserveAdHolder: $preserveAdHolder"
                )
            }
            // A preserved holder keeps its reference, but clearAd is still called for it.
            if (!preserveAdHolder) {
                adHolder = null
            }
            AdsManager.clearAd(
                adPlacement = adPlacement,
                ad = ad
            )
        }
        onCloseDefaultActions()
    }

    fun releaseRenderedViews() {
        if (StorageGateway.isLogsEnabled()) {
            Timber.d("AdsBaseHelper ($this) releaseRenderedViews")
        }
        clearAdRenderingStatuses()
    }

    fun setAdClosed(adClosed: Boolean) {
        this.adClosed = adClosed
        if (adClosed) {
            clearAdRenderingStatuses()
            timeWhenAdIsClosed = now()
        }
    }

    fun isAdClosed(): Boolean {
        // Only the CHATS_LIST flag expires on its own: it resets once canShowAdFromTime allows
        // showing again since the close time. Other placements stay closed until
        // setAdClosed(false).
        if (adClosed && adPlacement == AdPlacement.CHATS_LIST) {
            if (AdsManager.canShowAdFromTime(timeWhenAdIsClosed, AdPlacement.CHATS_LIST)) {
                adClosed = false
            }
        }
        return adClosed
    }

    fun isPlacementOpened(): Boolean = placementOpened

    protected fun setPlacementOpened(isPlacementOpened: Boolean) {
        val wasPlacementOpened = placementOpened
        placementOpened = isPlacementOpened

        // Opening clears the closed flag. AdsPlacementVisibility is notified only on a real
        // open-to-closed transition, not on repeated closes.
        if (isPlacementOpened) {
            setAdClosed(false)
        } else if (wasPlacementOpened) {
            AdsPlacementVisibility.onPlacementClosed(adPlacement)
        }
    }

    fun setAdRendered(adRendered: Boolean) {
        this.adRendered = adRendered
    }

    /**
     * Requires defaultValues to hold an Int under key; otherwise the cast throws.
     */
    protected open fun getDefaultAdInterval(): Int = RemoteConfigConstants.defaultValues[key] as Int

    protected fun setTempDefaultInterval(tempDefaultInterval: Int?) {
        this.tempDefaultInterval = tempDefaultInterval
    }

    fun markAdIsRenderedForViewHolder(holder: RecyclerView.ViewHolder) {
        renderingAdStatusForViewHolders[holder] = true
    }

    fun deMarkAdIsRenderedForViewHolder(holder: RecyclerView.ViewHolder) {
        renderingAdStatusForViewHolders[holder] = false
    }

    fun isAdRenderedForViewHolder(holder: RecyclerView.ViewHolder): Boolean {
        return renderingAdStatusForViewHolders[holder] == true
    }

    /**
     * @return position of ad in the sequence of data
     */
    open fun getAdPosition(position: Int): Int = min(position, adsInterval)

    fun fetchSettings() {
        fetchConfigDisposable = remoteConfigInteractor.getLong(key)
            .observeOn(schedulersProvider.ui())
            .subscribe({ result ->
                val interval = result.data?.toInt() ?: getDefaultAdInterval()
                if (!isPlacementOpened()) {
                    defaultInterval = interval
                    tempDefaultInterval = null
                } else {
                    tempDefaultInterval = interval
                }
            }, { error ->
                timberErr(error)
            })
    }

    protected open fun shouldPreserveAdOnClose(ad: AdHolder): Boolean = false

    protected fun onCloseDefaultActions() {
        setPlacementOpened(false)
        setAdClosed(false)
        clearAdRenderingStatuses()

        // Applies a deferred interval before adsInterval is reset from defaultInterval.
        tempDefaultInterval?.let {
            defaultInterval = it
            tempDefaultInterval = null
        }
        adsInterval = defaultInterval
        adRendered = false
    }

    private fun clearAdRenderingStatuses() {
        renderingAdStatusForViewHolders.clear()
    }
}
