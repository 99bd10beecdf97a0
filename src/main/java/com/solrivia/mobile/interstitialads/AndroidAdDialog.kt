/*
 * Loads every web scene of an ad into its own AdView up front, then shows them one at a time as
 * the content of a fullscreen Dialog. load must finish before show. switchScene moves a loaded
 * view into the shown dialog. dismiss and destroy close the dialog and destroy every loaded view,
 * so each load supports one showing.
 */
package com.solrivia.mobile.interstitialads

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import com.solrivia.mobile.ForegroundActivityTracker
import com.solrivia.mobile.ads.AdView
import com.solrivia.mobile.ads.BaseMraidJsInterface
import com.solrivia.mobile.ads.WebViewChannel
import com.solrivia.mobile.ads.scene.WebViewScene

/** The fullscreen ad dialog: its scenes render into [AdView]s and show in a full-screen [Dialog]. */
class AndroidAdDialog(
    private val context: Context,
    private val webViewChannel: WebViewChannel,
) : AdDialog {
    /**
     * Holds one result per web scene in scene order, and the list index is the scene number that
     * events report.
     */
    private var views: List<AdView.LoadResult> = emptyList()
    private var dialog: Dialog? = null
    private var current = 0

    override suspend fun load(props: AdDialog.LoadProps, events: AdDialog.Events): AdDialog.LoadResult {
        // Non-web scenes are dropped, so scene numbers count only web scenes.
        val scenes = props.scenes?.filterIsInstance<WebViewScene>().orEmpty()
        if (scenes.isEmpty()) return AdDialog.LoadFailure("scenes is empty")
        // Scenes load one after another. A failed scene is reported through onWebViewLoadError,
        // and the rest still load.
        views = scenes.mapIndexed { index, scene ->
            AdView(context, scene, webViewChannel, { BaseMraidJsInterface(it) }).apply {
                onClick = { events.onClick(index, 0) }
                onWebViewClick = { url -> events.onWebViewClick(index, url) }
                onCloseClick = { dismiss() }
                onSwitchScene = { switchScene(it) }
            }.load().also { if (it is AdView.LoadFailure) events.onWebViewLoadError(index, it.error) }
        }
        // Only the first scene decides the result: if scene 0 loads and scene 1 fails, the result
        // is LoadSuccess.
        return when (val first = views.first()) {
            is AdView.LoadSuccess -> AdDialog.LoadSuccess
            is AdView.LoadFailure -> AdDialog.LoadFailure(first.error)
        }
    }

    /** Shows the first scene; needs an activity to show in. */
    override fun show(props: AdDialog.ShowProps, events: AdDialog.ShowEvents) {
        // Uses the context if it is an activity, otherwise the tracked foreground activity.
        val activity = context as? Activity ?: ForegroundActivityTracker.current
        val first = views.firstOrNull() as? AdView.LoadSuccess
        when {
            first == null -> return events.onError("Ad is not loaded")
            activity == null || activity.isFinishing -> return events.onError("No activity to show the ad in")
        }
        val d = Dialog(activity!!, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // Closing the dialog by any route clears it and reports onClosed.
        d.setOnDismissListener { dialog = null; events.onClosed() }
        dialog = d
        // Setting -1 lets switchScene(0) pass its same-scene check and put the first view in.
        current = -1
        d.show()
        switchScene(0)
        events.onSuccess()
    }

    override fun show() {
        var error: String? = null
        // The failure paths call onError before returning, so error is already set when checked.
        show(AdDialog.ShowProps(), AdDialog.ShowEvents({ onClosed?.invoke() }, {}, { error = it }))
        error?.let { throw IllegalStateException(it) }
    }

    /** Told when the shown dialog closes. */
    var onClosed: (() -> Unit)? = null

    override fun destroy() = dismiss()

    override fun switchScene(scene: Int) {
        val d = dialog ?: return
        val view = (views.getOrNull(scene) as? AdView.LoadSuccess)?.view ?: return
        // A missing dialog, an unknown index, a failed scene or the current scene all leave the
        // dialog as it is.
        if (scene == current) return
        current = scene
        (view.parent as? ViewGroup)?.removeView(view)
        d.setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun dismiss() {
        dialog?.dismiss()
        // Views are cleared after being destroyed, so a later show reports "Ad is not loaded".
        views.filterIsInstance<AdView.LoadSuccess>().forEach { it.view.destroy() }
        views = emptyList()
    }
}
