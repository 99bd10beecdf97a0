/*
 * Java-callable helpers for the ads-platform banner. createCell builds a standalone cell and
 * createItem builds a list item, both with the green icon color, the banner drawable and the
 * place's title and subtitle. open hands the place's startApp value to AdsPlatformHelper, and
 * isAvailable defers to its entry check.
 */
package com.dalsaLix.ui.ads

import android.content.Context

import com.dalsaLix.utils.helper.AdsPlatformHelper

import org.telegram.messenger.R
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.UItem
import org.telegram.ui.bots.AffiliateProgramFragment

object AdsPlatformBanners {

    @JvmStatic
    fun isAvailable(): Boolean = AdsPlatformHelper.isEntryAvailable()

    @JvmStatic
    fun createCell(
        context: Context,
        place: AdsPlatformBannerPlace,
        resourcesProvider: Theme.ResourcesProvider?
    ): AffiliateProgramFragment.ColorfulTextCell =
        AffiliateProgramFragment.ColorfulTextCell(context, resourcesProvider).apply {
            set(
                getIconColor(resourcesProvider),
                R.drawable.fork_ic_ads_platform_banner,
                place.title,
                place.subtitle
            )
            // The selector background gives the standalone cell a pressed highlight.
            background = Theme.getSelectorDrawable(false)
        }

    @JvmStatic
    fun createItem(
        id: Int,
        place: AdsPlatformBannerPlace,
        resourcesProvider: Theme.ResourcesProvider?
    ): UItem = AffiliateProgramFragment.ColorfulTextCell.Factory.`as`(
        id,
        getIconColor(resourcesProvider),
        R.drawable.fork_ic_ads_platform_banner,
        place.title,
        place.subtitle
    )

    @JvmStatic
    fun open(
        fragment: BaseFragment,
        place: AdsPlatformBannerPlace
    ) {
        AdsPlatformHelper.open(fragment, place.startApp)
    }

    /**
     * Shared by both builders, so the cell and the list item use the same theme green for the
     * given resources provider.
     */
    private fun getIconColor(resourcesProvider: Theme.ResourcesProvider?): Int =
        Theme.getColor(Theme.key_color_green, resourcesProvider)
}
