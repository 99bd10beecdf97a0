/*
 * Lists the MRAID calls an ad's web view makes into native code, and the MRAID states with the
 * text a page sees for each.
 */
package com.solrivia.mobile.ads

/** The MRAID calls that an ad's web view makes on the native side. */
interface MraidJsInterface {
    fun getMaxSize(): String?
    fun getScreenSize(): String?
    fun getDefaultPosition(): String?
    fun getCurrentPosition(): String?
    fun onOrientationPropertiesChanged(properties: String?)
    fun getPlacementType(): String?
    fun close()
    fun resize()
    fun expand()
    /**
     * The second expand overload takes a URL to expand to; the first takes none.
     */
    fun expand(url: String?)
    fun open(url: String?)
    fun javaScriptCallback(handlerHash: String?, method: String?, value: String?)
    fun supports(feature: String?): Boolean
    fun createCalendarEvent(parameters: String?)
    fun storePicture(url: String?)
    fun playVideo(url: String?)
    fun getLocation(): String?
    fun getCurrentAppOrientation(): String
    fun unload()

    /**
     * Each state carries the lowercase text MRAID uses, so EXPANDED maps to "expanded".
     */
    enum class State(val state: String) {
        LOADING("loading"),
        DEFAULT("default"),
        EXPANDED("expanded"),
        RESIZED("resized"),
        HIDDEN("hidden"),
    }
}
