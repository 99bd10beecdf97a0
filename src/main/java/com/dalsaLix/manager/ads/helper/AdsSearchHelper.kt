/*
 * Opens and closes the search ad placement through the base helper's default actions, under the
 * key ad_position_in_search.
 */
package com.dalsaLix.manager.ads.helper

import com.dalsaLix.storage.domain.model.advertisement.AdPlacement

object AdsSearchHelper : AdsBaseHelper("ad_position_in_search", AdPlacement.SEARCH) {

    @JvmStatic
    fun onSearchOpened() {
        onOpenDefaultActions()
    }

    @JvmStatic
    fun onSearchClosed() {
        onPlacementClosed()
    }
}
