package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.ads.scene.Scene
import kotlinx.serialization.Serializable

/** The fullscreen dialog that an ad's scenes load into and show in. */
interface AdDialog {
    suspend fun load(props: LoadProps, events: Events): LoadResult

    fun show(props: ShowProps, events: ShowEvents)

    fun switchScene(scene: Int)

    fun dismiss()

    @Serializable
    data class LoadProps(val scenes: List<Scene>? = null)

    @Serializable
    class ShowProps

    /** Events of the loaded scenes: a button click, a link click, a page that failed to load. */
    class Events(
        val onClick: (scene: Int, button: Int) -> Unit,
        val onWebViewClick: (scene: Int, url: String?) -> Unit,
        val onWebViewLoadError: (scene: Int, error: String?) -> Unit,
    )

    class ShowEvents(
        val onClosed: () -> Unit,
        val onSuccess: () -> Unit,
        val onError: (String) -> Unit,
    )

    sealed class LoadResult

    object LoadSuccess : LoadResult()

    data class LoadFailure(val error: String) : LoadResult()
}
