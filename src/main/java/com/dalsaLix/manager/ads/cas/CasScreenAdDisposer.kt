package com.dalsaLix.manager.ads.cas

import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdContent
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdError
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import java.util.LinkedHashSet

/**
 * Destroys CAS [ScreenAdContent]s. Content that still has a load in flight is kept until that
 * load answers (`onAdLoaded` / `onAdFailedToLoad`) and destroyed then.
 *
 * Entries whose load never answers stay in [awaitingAnswer].
 */
object CasScreenAdDisposer {
    private val taggedTimber = TaggedTimber("Ads CAS SCREEN")
    /**
     * Keeps waiting content reachable until its load answers. As a set, it holds one entry even if
     * the same content is added twice.
     */
    private val awaitingAnswer = LinkedHashSet<ScreenAdContent>()
    /**
     * Installed before destroy, so SDK callbacks that still arrive reach an empty callback instead
     * of the handlers below.
     */
    private val NoOpScreenContentCallback = object : ScreenAdContentCallback {}

    fun dispose(ad: ScreenAdContent, waitForAnswer: Boolean) {
        // Stop impression callbacks before the ad goes away.
        ad.setOnImpressionListener(null)
        if (!waitForAnswer) {
            ad.setContentCallback(NoOpScreenContentCallback)
            ad.destroy()
            return
        }
        awaitingAnswer.add(ad)
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} dispose() | load in flight, destroyed once it answers | waiting: ${awaitingAnswer.size}",
            )
        }
        // Both answers lead to destroyAnswered. Whichever arrives first destroys the content, and
        // later ones find it no longer tracked.
        ad.setContentCallback(
            object : ScreenAdContentCallback {
                override fun onAdLoaded(info: AdContentInfo) {
                    destroyAnswered(ad)
                }
                override fun onAdFailedToLoad(format: AdFormat, error: AdError) {
                    destroyAnswered(ad)
                }
            },
        )
    }

    /** Destroys [content] once its in-flight load has answered. Does nothing for untracked content. */
    internal fun destroyAnswered(content: ScreenAdContent) {
        // remove returns false for untracked or already destroyed content, so nothing is destroyed
        // twice.
        if (!awaitingAnswer.remove(content)) return
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} destroyAnswered() | load answered, destroying | waiting: ${awaitingAnswer.size}",
            )
        }
        content.setContentCallback(NoOpScreenContentCallback)
        content.destroy()
    }
}
