package com.dalsaLix.manager.ads

import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.feature.advertisement.data.OwnAd
import com.dalsaLix.feature.advertisement.data.OwnAdAssets
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementData
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which cached ad a slot gets when an own ad and another ad are both ready. */
@RunWith(RobolectricTestRunner::class)
class AdSelectionPolicyTest {

    private fun ad(provider: AdsProvider, cpm: Double?) =
        AdHolder(ownAd = OwnAd(OwnAdAssets(AdvertisementData(viewKey = "$provider-$cpm", priceCpm = cpm)), provider))

    // Backfill before the own backend, as the cache orders providers.
    private val priority: (AdsProvider?) -> Int = { if (it == AdsProvider.AdsProviderBackfill) 0 else 1 }

    private fun select(mode: AdSelectionPolicy.Mode, highest: AdHolder, legacy: AdHolder) =
        AdSelectionPolicy.select(mode, highest, legacy, { it.priceCpm }, priority)

    @Test
    fun eachModeKeepsItsRule() {
        val own = ad(AdsProvider.AdsProviderRemote, 1.0)
        val richer = ad(AdsProvider.AdsProviderBackfill, 3.0)
        val unpriced = ad(AdsProvider.AdsProviderBackfill, null)

        // Own-first: the own backend's ad wins whatever the price.
        assertSame(own, select(AdSelectionPolicy.Mode.OWN_FIRST, own, richer))
        // Price: the higher CPM wins; a tie goes to the first candidate.
        assertSame(richer, select(AdSelectionPolicy.Mode.PRICE, own, richer))
        assertSame(own, select(AdSelectionPolicy.Mode.PRICE, own, ad(AdsProvider.AdsProviderBackfill, 1.0)))
        // Price with a price unknown, and legacy: the provider's priority decides.
        assertSame(unpriced, select(AdSelectionPolicy.Mode.PRICE, own, unpriced))
        assertSame(richer, select(AdSelectionPolicy.Mode.LEGACY, own, richer))
    }
}
