package com.solrivia.mobile

import android.content.Context
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.ktx.openExternalLink

/** Decides what a click on an ad does. */
interface ClickManager {
    /** Handles a click on [url]; false when the navigation is blocked. */
    fun processClick(url: String?, clickBrowser: Boolean?, aak: Any? = null, skadn: Any? = null): Boolean
}

/** Opens the links an ad's user clicks. */
class AndroidClickManager(private val context: Context) : ClickManager {
    /**
     * Opens [url] when the scene lets clicks open the browser; false (blocked) for a blank URL or
     * a scene that keeps clicks inside. [aak] and [skadn] are store attribution data, unused on Android.
     */
    override fun processClick(url: String?, clickBrowser: Boolean?, aak: Any?, skadn: Any?): Boolean {
        if (url.isNullOrBlank() || clickBrowser == false) return false
        context.openExternalLink(url)
        return true
    }

    fun handleClick(url: String?, scene: WebViewScene): Boolean = processClick(url, scene.clickBrowser)
}
