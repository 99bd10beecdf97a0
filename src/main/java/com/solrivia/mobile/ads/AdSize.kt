package com.solrivia.mobile.ads

import kotlinx.serialization.Serializable

/** An ad's size in dp. */
@Serializable
data class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER_320x50 = AdSize(320, 50)

        @JvmField
        val MREC_300x250 = AdSize(300, 250)
    }
}

/** Where an ad view puts its AdChoices mark. */
enum class AdChoicesPlacement { BANNER, FULLSCREEN }

class NoOpStoreKit : com.solrivia.mobile.js.modules.StoreKit

class NoOpAdAttributionKit : com.solrivia.mobile.js.modules.AdAttributionKit
