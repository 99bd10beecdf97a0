/*
 * Checks that promoting a channel post through AdvertisementInteractor changes what the backend
 * serves for the AI_CREDITS placement. Before the promotion, the served ad's title is "Ad". After
 * promote succeeds, the same request returns the promoted chat's name as the title and the
 * promotion text as the description. Both requests use the same device info, so only the promotion
 * differs between them.
 */
package com.dalsaLix.manager.ads

import com.dalsaLix.storage.domain.interactor.advertisement.AdvertisementInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.PromoteChatInfo
import com.dalsaLix.storage.domain.model.advertisement.PromoteChatType
import com.dalsaLix.storage.domain.model.advertisement.PromoteMessageType
import com.dalsaLix.utils.helper.DeviceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.BackendServer

/** The ads platform: a post promoted through the backend's ads/promote is then served as the app's own ad. */
@RunWith(RobolectricTestRunner::class)
class PromotedAdsTest {

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
    }

    @Test
    fun aPromotedPostIsServedAsAnAd() {
        val ads = KoinJavaComponent.get<AdvertisementInteractor>(AdvertisementInteractor::class.java)
        val device = DeviceHelper.getAdDeviceInfo(RuntimeEnvironment.getApplication())
        // blockingFirst waits for the first emission, and the cast fails the test if that emission
        // is not a Success.
        val before = ads.getAdvertisement(AdPlacement.AI_CREDITS, device).blockingFirst()
        assertEquals("Ad", (before as Result.Success).data.title)
        val chat = PromoteChatInfo(-100L, PromoteChatType.CHANNEL, "Daily Digest", null)
        // The promotion must succeed before the second request, which is what shows whether it
        // took effect.
        assertTrue(ads.promote(chat, 7, PromoteMessageType.POST, "Read it first", null).blockingFirst() is Result.Success)
        val after = ads.getAdvertisement(AdPlacement.AI_CREDITS, device).blockingFirst()
        assertEquals("Daily Digest", (after as Result.Success).data.title)
        assertEquals("Read it first", after.data.description)
    }
}
