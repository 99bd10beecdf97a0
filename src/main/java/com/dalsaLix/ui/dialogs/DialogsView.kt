/*
 * Declares what the dialogs-list presenter can ask of its screen: showing or hiding a banner,
 * running banner and ad click actions, opening ad URLs and reporting stable connection.
 */
package com.dalsaLix.ui.dialogs

import com.dalsaLix.model.dialogs.DialogsBanner
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementClickActionData
import com.dalsaLix.ui.base.mvp.base.BaseView

interface DialogsView : BaseView {
    fun showBanner(banner: DialogsBanner)
    fun hideBanner()
    fun executeBannerAction(banner: DialogsBanner)
    fun executeAdClickAction(viewKey: String, clickAction: AdvertisementClickActionData, fallbackUrl: String)
    fun openAdResolvedUrl(url: String)
    fun openAdFallbackUrl(url: String)
    fun showStableConnectionEnabled()
}
