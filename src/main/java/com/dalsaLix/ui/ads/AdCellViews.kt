package com.dalsaLix.ui.ads

// The small views and view helpers that the ad
// cells and their wrappers (AdDialogCell, AdChatMessageCell, ForkAdBotView, AdVideoOverlayView
// and the *WrapperView classes) call.

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.feature.advertisement.view.AdViewHolder
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.manager.ads.cas.AdMediaMuter
import com.dalsaLix.storage.domain.model.advertisement.AdvertiserInfoData
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.velvovik.sdk.nativead.CASChoicesView
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.ItemOptions
import timber.log.Timber

/** The ad's icon. Its stand-in ground goes once a real icon is set. */
@SuppressLint("AppCompatCustomView")
open class AdIconImageView(context: Context) : ImageView(context) {
    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        if (isIconToShow(drawable)) background = null
    }
}

/** A label that shows [placeholderRes] while the ad gives it no text. */
@SuppressLint("AppCompatCustomView")
open class AdTextViewWithPlaceholder(context: Context, private val placeholderRes: Int) : TextView(context) {
    override fun setText(text: CharSequence?, type: BufferType?) {
        // TextView's constructor sets the first text before placeholderRes is assigned.
        val placeholder = placeholderRes
        super.setText(if (text.isNullOrBlank() && placeholder != 0) forkString(placeholder) else text, type)
    }
}

/** The sponsored label: "Ad" when the network sends no label of its own. */
class AdSponsoredTextViewWithPlaceholder(context: Context) :
    AdTextViewWithPlaceholder(context, R.string.fork_ad_sponsored_label)

/** The advertiser's name: "Sponsor" when the ad names none. */
class AdDomainTextViewWithPlaceholder(context: Context) :
    AdTextViewWithPlaceholder(context, R.string.SponsoredMessageSponsor)

/** A drawable worth showing as the icon: set and bigger than a one-pixel stand-in. */
@JvmName("isIconToShowDrawable")
fun isIconToShow(drawable: Drawable?): Boolean =
    drawable != null && drawable.intrinsicWidth != 1 && drawable.intrinsicHeight != 1

fun Drawable?.isIconToShow(): Boolean = isIconToShow(this)

/** Loads the ad's icon (a drawable, a uri or an own ad's logo) into a view that shows none yet. */
fun loadAppIconIfMissing(imageView: ImageView, adHolder: AdHolder) {
    if (isIconToShow(imageView.drawable)) return
    when (val icon = adHolder.adAssets.icon) {
        is Drawable -> imageView.setImageDrawable(icon)
        is Uri -> Glide.with(imageView).load(icon).into(imageView)
        is String -> if (icon.isNotBlank()) Glide.with(imageView).load(icon).into(imageView)
        else -> adHolder.ownAd?.assets?.favicon?.url?.takeIf { it.isNotBlank() }?.let {
            Glide.with(imageView).load(it).into(imageView)
        }
    }
}

/** Shows the sponsored and age labels from the ad, and their row only when one of them shows. */
fun fixSponsoredAndAgeLabels(
    adHolder: AdHolder,
    ageTextView: TextView,
    sponsoredTextView: TextView,
    linearOptions: LinearLayout,
) {
    val age = adHolder.adAssets.age
    ageTextView.text = age
    ageTextView.visibility = if (age.isNullOrBlank()) View.GONE else View.VISIBLE
    // The sponsored label has a placeholder of its own, so it always shows.
    if (sponsoredTextView.text.isNullOrBlank() || !adHolder.adAssets.sponsored.isNullOrBlank()) {
        sponsoredTextView.text = adHolder.adAssets.sponsored
    }
    sponsoredTextView.visibility = View.VISIBLE
    linearOptions.visibility = View.VISIBLE
}

/** The network's AdChoices view, kept in the layout but nearly invisible under the options icon. */
fun createHiddenCasChoicesWrapper(context: Context, casChoicesView: CASChoicesView): View =
    FrameLayout(context).apply {
        alpha = 0.02f
        (casChoicesView.parent as? ViewGroup)?.removeView(casChoicesView)
        addView(casChoicesView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

/** Logs the ad view's tree, one view a line. */
@JvmName("printViewHierarchyOf")
fun printViewHierarchy(view: View) {
    fun walk(v: View, depth: Int) {
        Timber.d("Ads view ${"  ".repeat(depth)}${v.javaClass.name} id=${v.id} ${v.width}x${v.height} visible=${v.isShown} alpha=${v.alpha}")
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1)
    }
    walk(view, 0)
}

fun View.printViewHierarchy() = printViewHierarchy(this)

private fun AdViewHolder.holdsNetworkView(name: String): Boolean =
    adView.findViewsOfType(View::class.java).any { it.javaClass.name.contains(name, ignoreCase = true) }

/** The ad was drawn by myTarget: its options image sits at child 1 of the ad view. */
@JvmName("isTargetAd")
fun isTarget(viewHolder: AdViewHolder): Boolean = viewHolder.holdsNetworkView("mytarget")

fun AdViewHolder.isTarget(): Boolean = isTarget(this)

/** The ad was drawn by Vungle (Liftoff): its privacy icon sits at child 1 of the ad view. */
@JvmName("isVungleAd")
fun isVungle(viewHolder: AdViewHolder): Boolean = viewHolder.holdsNetworkView("vungle")

fun AdViewHolder.isVungle(): Boolean = isVungle(this)

/** Vungle lays its content out at its own size: it is stretched to the ad view. */
@JvmName("fixVungleViewOf")
fun fixVungleView(adView: ViewGroup) {
    val content = adView.getChildAt(0) ?: return
    val params = content.layoutParams ?: return
    if (params.width == ViewGroup.LayoutParams.MATCH_PARENT && params.height == ViewGroup.LayoutParams.MATCH_PARENT) return
    params.width = ViewGroup.LayoutParams.MATCH_PARENT
    params.height = ViewGroup.LayoutParams.MATCH_PARENT
    content.layoutParams = params
}

fun ViewGroup.fixVungleView() = fixVungleView(this)

/**
 * The network's own AdChoices badges inside the ad view are faded out (they stay clickable):
 * the cell's options icon stands in their place and forwards to them.
 */
@JvmName("fixFeedbackIconOf")
fun fixFeedbackIcon(viewHolder: AdViewHolder) {
    viewHolder.adView.findViewsOfType(View::class.java)
        .filter { it.javaClass.name.contains("AdChoices", ignoreCase = true) }
        .forEach { it.alpha = 0.02f }
}

fun AdViewHolder.fixFeedbackIcon() = fixFeedbackIcon(this)

/** The view that the network's options tap goes to, while it is still in the ad's layout. */
@JvmName("providerBadgeTargetOf")
fun providerBadgeTarget(container: AdViewContainer): View? =
    container.providerForwardTarget?.takeIf { it.isAttachedToWindow || it.parent != null }

fun AdViewContainer.providerBadgeTarget(): View? = providerBadgeTarget(this)

/** Taps [target] at its centre with a down and an up; true when it took both. */
@JvmName("dispatchSyntheticTapHandledOn")
fun dispatchSyntheticTapHandled(target: View): Boolean {
    val time = SystemClock.uptimeMillis()
    val x = target.width / 2f
    val y = target.height / 2f
    val down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0)
    val up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0)
    val handled = target.dispatchTouchEvent(down) and target.dispatchTouchEvent(up)
    down.recycle()
    up.recycle()
    return handled || (target.hasOnClickListeners() && target.performClick())
}

fun View.dispatchSyntheticTapHandled(): Boolean = dispatchSyntheticTapHandled(this)

/**
 * A tap on the video's sound control is the user's: the muter leaves the sound to them and the
 * tap is no ad click. True when the tap was on it.
 */
@JvmName("handTapToSoundControlOf")
fun handTapToSoundControl(container: AdViewContainer, event: MotionEvent): Boolean {
    val media = container.mediaView ?: return false
    if (!AdMediaMuter.isSoundControlHit(media, event.rawX, event.rawY)) return false
    AdMediaMuter.handOver(media)
    return true
}

fun AdViewContainer.handTapToSoundControl(event: MotionEvent): Boolean = handTapToSoundControl(this, event)

/**
 * A tap on the cell outside the ad's own views is sent to the ad as a click on its call to
 * action, so the network counts it; the wrappers let it through untouched meanwhile.
 */
fun dispatchAdClickThroughRoot(container: AdViewContainer) {
    val target = container.callToActionButton?.takeIf { it.isShown } ?: container.adView.adView
    container.syntheticClickInProgress = true
    try {
        if (StorageGateway.isLogsEnabled) Timber.d("Ads dispatchAdClickThroughRoot | target: ${target.javaClass.simpleName}")
        dispatchSyntheticTapHandled(target)
    } finally {
        container.syntheticClickInProgress = false
    }
}

/** The first view of [type] inside [root], itself included. */
fun <T : View> findViewOfType(root: View, type: Class<T>): T? = root.findViewsOfType(type).firstOrNull()

@JvmName("hasAdvertiserInfo")
fun hasInfo(info: AdvertiserInfoData?): Boolean =
    info != null && (!info.link.isNullOrBlank() || !info.description.isNullOrBlank() || !info.id.isNullOrBlank())

fun AdvertiserInfoData?.hasInfo(): Boolean = hasInfo(this)

/** The ad's texts to translate: title, body and warning, one a line. */
fun AdHolder.getTextFromAdToTranslate(): String =
    listOfNotNull(adAssets.title, adAssets.body, adAssets.warning)
        .filter { it.isNotBlank() }
        .joinToString("\n")

/**
 * The options menu's advertiser page: who placed the ad and its link or id, each copied on a tap
 * ([success] is called then), and a way back.
 */
fun ItemOptions.createAdvertiserInfoSwipeback(
    context: Context,
    advertiserInfo: AdvertiserInfoData,
    resourcesProvider: Theme.ResourcesProvider? = null,
    success: () -> Unit,
): ItemOptions {
    val page = makeSwipeback()
    page.add(R.drawable.ic_ab_back, telegramString(R.string.Back)) { closeSwipeback() }
    page.addGap()
    advertiserInfo.description?.takeIf { it.isNotBlank() }?.let { page.addText(it, 13) }
    listOfNotNull(advertiserInfo.link, advertiserInfo.id).filter { it.isNotBlank() }.forEach { value ->
        page.add(R.drawable.msg_copy, value) {
            AndroidUtilities.addToClipboard(value)
            success()
        }
    }
    return page
}
