package com.dalsaLix.ui.ads

// The view lookups and debug descriptions that AdsRenderer, AdDialogCell,
// ForkAdBotView and ToDoFolderFragment import from this package.

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import com.velvovik.sdk.nativead.CASChoicesView
import com.velvovik.sdk.nativead.NativeAdContent

private val META_NETWORKS = listOf("facebook", "meta", "audiencenetwork")
private val COVERAGE_NETWORKS = META_NETWORKS + listOf("admob", "google", "dspexchange")

/** True when the mediated network is Meta Audience Network. */
fun String?.isMetaAudienceNetwork(): Boolean {
    val name = this?.lowercase()?.replace(" ", "") ?: return false
    return META_NETWORKS.any { name.contains(it) }
}

/** Networks that measure how much of the ad is covered: a view over their media costs the impression. */
@JvmName("countsCoverageAgainstImpressionOf")
fun String?.countsCoverageAgainstImpression(): Boolean {
    val name = this?.lowercase()?.replace(" ", "") ?: return false
    return COVERAGE_NETWORKS.any { name.contains(it) }
}

fun countsCoverageAgainstImpression(sourceName: String?): Boolean = sourceName.countsCoverageAgainstImpression()

/** This view and its descendants that are instances of [type], depth first. */
fun <T : View> View.findViewsOfType(type: Class<T>): List<T> {
    val found = ArrayList<T>()
    fun walk(view: View) {
        if (type.isInstance(view)) found.add(type.cast(view)!!)
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(this)
    return found
}

private fun View.isAdChoicesBadge(): Boolean =
    javaClass.name.contains("AdChoices", ignoreCase = true) ||
        contentDescription?.contains("AdChoices", ignoreCase = true) == true

/** A network overlay whose privacy badge must stay clickable: one that holds an AdChoices view. */
fun keepsBadgeClickable(overlay: View): Boolean = overlay.findViewsOfType(View::class.java).any { it.isAdChoicesBadge() }

/** The AdChoices badge that Meta draws inside its media view, if there is one. */
fun ViewGroup.findMetaMediaBadge(): View? =
    findViewsOfType(View::class.java).firstOrNull { it !== this && it.isAdChoicesBadge() }

fun describeAdChoicesSlot(choicesView: CASChoicesView?): String {
    if (choicesView == null) return "choices: none"
    return "choices: ${choicesView.width}x${choicesView.height}, shown: ${choicesView.isShown}, children: ${choicesView.childCount}"
}

/** How much of [adView] is on screen, and which views are drawn over it inside its parent. */
fun describeAdCoverage(adView: View): String {
    val visible = Rect()
    val area = adView.width * adView.height
    val shownPct = if (area > 0 && adView.getGlobalVisibleRect(visible)) visible.width() * visible.height() * 100 / area else 0
    val parent = adView.parent as? ViewGroup
    val over = parent?.let { p ->
        (p.indexOfChild(adView) + 1 until p.childCount).map { p.getChildAt(it) }.filter { it.isShown }
    }.orEmpty()
    return "coverage: ${adView.width}x${adView.height}, visible: $shownPct%, over: ${over.map { it.javaClass.simpleName }}"
}

fun describeMetaViewability(mediaView: ViewGroup): String {
    val visible = Rect()
    val shown = mediaView.getGlobalVisibleRect(visible)
    return "media: ${mediaView.width}x${mediaView.height}, shown: ${mediaView.isShown && shown}, " +
        "visible: ${visible.width()}x${visible.height()}, badge: ${mediaView.findMetaMediaBadge() != null}"
}

fun describeMetaSdkVerdict(content: NativeAdContent): String =
    "expired: ${content.isExpired}, video: ${content.hasVideoContent}, image: ${content.hasImageContent}, adChoices: ${content.hasAdChoices}"
