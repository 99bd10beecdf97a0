/*
 * Wraps a winning CoreUnit as a screen ad whose real content is chosen only at show time. It
 * copies the unit's price and identity fields and keeps a weak reference to the object returned by
 * task.owner(). On showScreen it asks that object for its best cached unit, creates that unit's ad
 * and shows it with the caller's listener.
 */
package com.velvovik.internal.mediation.core

import com.velvovik.internal.OwnerRef
import com.velvovik.internal.mediation.TaskHandler
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationScreenAd
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference

internal class OwnerAd(
    task: CoreUnit
) : MediationAdBase(), MediationScreenAd {

    private val ownerRef = OwnerRef(
        WeakReference(task.owner())
    )

    private var screenAd: MediationScreenAd? = null

    init {
        source = task.source
        unitId = task.request.unitId
        costPerMille = task.costPerMille
        revenuePrecision = task.revenuePrecision
        extras = task.ad?.extras
    }

    override fun destroy() {
        super.destroy()
        screenAd?.destroy()
        screenAd = null
    }

    /**
     * Also expired once that referenced object is gone or is not a TaskHandler.
     */
    override fun isExpired(): Boolean {
        return super.isExpired()
                || (ownerRef.ref?.get() as? TaskHandler) == null
    }

    override fun showScreen(listener: MediationAdListener) {
        val controller = ownerRef.ref?.get() as? TaskHandler
        screenAd = controller?.getBestCachedUnit()?.createAd() as? MediationScreenAd
        if (screenAd != null) {
            screenAd!!.listener = listener
            screenAd!!.showScreen(listener)
        } else {
            listener.onAdFailedToShow(this, AdError.EXPIRED)
        }
    }
}
