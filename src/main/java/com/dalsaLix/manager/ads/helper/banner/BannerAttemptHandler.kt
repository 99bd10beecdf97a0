/*
 * Contract for one provider's banner attempt: load reports through a BannerListener, lifecycle and
 * visibility calls adjust the attempt, and destroy releases it.
 */
package com.dalsaLix.manager.ads.helper.banner

import android.app.Activity
import android.view.View
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider

interface BannerAttemptHandler {
    fun load(activity: Activity, listener: BannerListener)
    fun onConfigurationChanged()
    fun onHostPaused()
    fun onHostResumed()
    fun setVisible(visible: Boolean)
    fun destroy()
    val view: View?
    val provider: AdsProvider
    val adSource: String?
}
