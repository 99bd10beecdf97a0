/*
 * Adds chat-list state to the base helper: setting dialogsType to a different value re-arms
 * visibleChatsCountCanChange, and consumeAd(position) runs the base consumeAd and then stores the
 * position.
 */
package com.dalsaLix.manager.ads.helper

import com.dalsaLix.storage.domain.model.advertisement.AdPlacement

abstract class BaseAdsChatsHelper(key: String, adPlacement: AdPlacement) : AdsBaseHelper(key, adPlacement) {

    var adDialogType: Int? = null
    var dialogsType: Int? = null
        set(value) {
            if (field != value) {
                visibleChatsCountCanChange = true
            }
            field = value
        }
    protected var visibleChatsCountCanChange = true

    open fun consumeAd(currentAdPosition: Int) {
        consumeAd()
        this.currentAdPosition = currentAdPosition
    }
}
