package com.dalsaLix.ui.ads

// The media-slot helpers that the ad cells
// (AdDialogCell, AdChatMessageCell, ForkAdBotView, AdVideoOverlayView) and their frames
// call: laying the creative out in its slot, sampling what it drew, and the
// grounds painted behind it.

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.dalsaLix.feature.advertisement.data.AdHolder
import com.velvovik.sdk.nativead.CASMediaView
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** What is painted behind the creative: nothing, the plain slot fill, or a wash of its colours. */
enum class SlotGround { CREATIVE, FILL, WASH }

/** A snapshot of what the slot drew: the bitmap, the drawn content's ratio and a video's own ratio. */
class MediaSample(val bitmap: Bitmap, val aspectRatio: Float, val surfaceAspectRatio: Float?)

/** Size of the media inside its slot, and whether it covers the whole slot. */
class MediaLayoutSize(val width: Int, val height: Int, val covers: Boolean)

/** True while a slot is drawn into a sample bitmap: placeholder grounds don't paint then. */
@Volatile
internal var isDrawingMediaSample: Boolean = false

/** Ratios this close to the slot's own ratio fill it; the small crop doesn't show. */
private const val COVER_TOLERANCE = 0.12f
private const val SAMPLE_SIZE = 48
private const val MIN_CREATIVE_RATIO = 0.25f
private const val MAX_CREATIVE_RATIO = 4f

/**
 * The media's size in a slot of [maxWidth] x [maxHeight]. A ratio near the slot's (or [cover])
 * fills the slot and crops the rest; otherwise the media fits inside it, across the full width
 * when [preferWidth] or when it is wider than the slot.
 */
fun mediaLayoutSize(
    maxWidth: Int,
    maxHeight: Int,
    mediaAspectRatio: Float,
    preferWidth: Boolean = false,
    cover: Boolean = false,
): MediaLayoutSize {
    if (maxWidth <= 0 || maxHeight <= 0 || mediaAspectRatio <= 0f || !mediaAspectRatio.isFinite()) {
        return MediaLayoutSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false)
    }
    val slotRatio = maxWidth.toFloat() / maxHeight
    val covers = cover || abs(mediaAspectRatio / slotRatio - 1f) <= COVER_TOLERANCE
    return if (covers) {
        // Fills both sides; the longer side overflows and is cropped by the slot.
        if (mediaAspectRatio > slotRatio) {
            MediaLayoutSize((maxHeight * mediaAspectRatio).roundToInt(), maxHeight, true)
        } else {
            MediaLayoutSize(maxWidth, (maxWidth / mediaAspectRatio).roundToInt(), true)
        }
    } else if (preferWidth || mediaAspectRatio > slotRatio) {
        MediaLayoutSize(maxWidth, min(maxHeight, (maxWidth / mediaAspectRatio).roundToInt()), false)
    } else {
        MediaLayoutSize(min(maxWidth, (maxHeight * mediaAspectRatio).roundToInt()), maxHeight, false)
    }
}

/**
 * Sizes and centres the media view (the container's first child) in the slot as
 * [mediaLayoutSize] says. Returns whether it covers the slot.
 */
fun applyMediaBalancedLayout(
    mediaContainer: ViewGroup,
    slotWidth: Int,
    slotHeight: Int,
    mediaAspectRatio: Float,
    cover: Boolean = false,
    preferWidth: Boolean = false,
): Boolean {
    val size = mediaLayoutSize(slotWidth, slotHeight, mediaAspectRatio, preferWidth, cover)
    val media = mediaContainer.getChildAt(0) ?: return size.covers
    val params = media.layoutParams as? FrameLayout.LayoutParams
        ?: FrameLayout.LayoutParams(size.width, size.height)
    if (params.width != size.width || params.height != size.height || params.gravity != Gravity.CENTER) {
        params.width = size.width
        params.height = size.height
        params.gravity = Gravity.CENTER
        media.layoutParams = params
    }
    return size.covers
}

/** The video's ratio when the surface knows it, else the ratio the network reported. */
fun videoCoverAspectRatio(surfaceAspectRatio: Float, reportedAspectRatio: Float): Float =
    if (surfaceAspectRatio > 0f && surfaceAspectRatio.isFinite()) surfaceAspectRatio else reportedAspectRatio

/** A ratio that a real creative can have; anything outside is a measuring artefact. */
fun isCreativeAspectRatio(aspectRatio: Float): Boolean =
    aspectRatio.isFinite() && aspectRatio in MIN_CREATIVE_RATIO..MAX_CREATIVE_RATIO

/** The sample only measured the slot itself (the creative fills it edge to edge or isn't drawn). */
fun isSlotShapedMeasurement(aspectRatio: Float, slotWidth: Int, slotHeight: Int): Boolean {
    if (slotWidth <= 0 || slotHeight <= 0 || aspectRatio <= 0f) return false
    return abs(aspectRatio / (slotWidth.toFloat() / slotHeight) - 1f) <= 0.02f
}

/** The first video surface inside [view], itself included. */
fun findMediaSurface(view: View): View? {
    if (view is SurfaceView || view is TextureView) return view
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) findMediaSurface(view.getChildAt(i))?.let { return it }
    }
    return null
}

/** The surface's own ratio; 0 while it has no size yet. */
@JvmName("surfaceOwnAspectRatioOf")
fun surfaceOwnAspectRatio(surface: View): Float {
    val frame = (surface as? SurfaceView)?.holder?.surfaceFrame
    val width = frame?.width()?.takeIf { it > 0 } ?: surface.width
    val height = frame?.height()?.takeIf { it > 0 } ?: surface.height
    return if (width > 0 && height > 0) width.toFloat() / height else 0f
}

fun View.surfaceOwnAspectRatio(): Float = surfaceOwnAspectRatio(this)

@JvmName("hasSurfaceMediaContentIn")
fun hasSurfaceMediaContent(container: ViewGroup): Boolean = findMediaSurface(container) != null

fun ViewGroup.hasSurfaceMediaContent(): Boolean = hasSurfaceMediaContent(this)

/** A surface that is shown and sized, so the video is on screen even if a snapshot can't see it. */
fun hasReadySurfaceMedia(container: ViewGroup): Boolean {
    val surface = findMediaSurface(container) ?: return false
    if (!surface.isShown || surface.width <= 0 || surface.height <= 0) return false
    return when (surface) {
        is TextureView -> surface.isAvailable
        is SurfaceView -> surface.holder.surface?.isValid == true
        else -> false
    }
}

/** The ratio of the first image drawable inside the slot; 0 when no image is drawn yet. */
fun creativeDrawableAspectRatio(mediaContainer: ViewGroup): Float {
    val image = mediaContainer.findViewsOfType(ImageView::class.java)
        .firstOrNull { it.drawable != null && it.isShown } ?: return 0f
    val width = image.drawable.intrinsicWidth
    val height = image.drawable.intrinsicHeight
    return if (width > 0 && height > 0) width.toFloat() / height else 0f
}

/**
 * Draws the slot's content (not its ground) into a small bitmap and measures the drawn content's
 * bounds. Null while the slot has no size or nothing is drawn.
 */
@JvmName("captureMediaSampleOf")
fun captureMediaSample(mediaContainer: ViewGroup): MediaSample? {
    val width = mediaContainer.width
    val height = mediaContainer.height
    if (width <= 0 || height <= 0) return null
    val scale = SAMPLE_SIZE.toFloat() / max(width, height)
    val sampleWidth = max(1, (width * scale).roundToInt())
    val sampleHeight = max(1, (height * scale).roundToInt())
    val bitmap = Bitmap.createBitmap(sampleWidth, sampleHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.scale(sampleWidth.toFloat() / width, sampleHeight.toFloat() / height)
    // Only the children are drawn: the slot's own ground is not the creative.
    isDrawingMediaSample = true
    try {
        for (i in 0 until mediaContainer.childCount) {
            val child = mediaContainer.getChildAt(i)
            if (child.visibility != View.VISIBLE) continue
            canvas.save()
            canvas.translate(child.left.toFloat(), child.top.toFloat())
            child.draw(canvas)
            canvas.restore()
        }
    } finally {
        isDrawingMediaSample = false
    }
    var left = sampleWidth
    var top = sampleHeight
    var right = -1
    var bottom = -1
    for (y in 0 until sampleHeight) for (x in 0 until sampleWidth) {
        if (Color.alpha(bitmap.getPixel(x, y)) > 16) {
            left = min(left, x); right = max(right, x)
            top = min(top, y); bottom = max(bottom, y)
        }
    }
    if (right < 0) {
        bitmap.recycle()
        return null
    }
    // Back to the slot's proportions: the sample may be scaled unevenly by rounding.
    val drawnWidth = (right - left + 1) / (sampleWidth.toFloat() / width)
    val drawnHeight = (bottom - top + 1) / (sampleHeight.toFloat() / height)
    val surfaceRatio = findMediaSurface(mediaContainer)?.let { surfaceOwnAspectRatio(it) }?.takeIf { it > 0f }
    return MediaSample(bitmap, drawnWidth / drawnHeight, surfaceRatio)
}

fun ViewGroup.captureMediaSample(): MediaSample? = captureMediaSample(this)

/** The plain ground of an empty slot. */
fun adMediaSlotFill(): Drawable = SlotFillDrawable(Theme.multAlpha(Color.GRAY, 0.18f))

private class SlotFillDrawable(color: Int) : ColorDrawable(color)

/** The ground shown while the creative loads: a soft gradient with the ad glyph. */
fun adMediaPlaceholder(context: Context, cornerRadiusPx: Int): Drawable {
    val glyph = requireNotNull(ContextCompat.getDrawable(context, R.drawable.fork_ic_ads_32)).mutate()
    return AdMediaPlaceholderDrawable(
        glyph = glyph,
        groundTopColor = Theme.multAlpha(Color.GRAY, 0.14f),
        groundBottomColor = Theme.multAlpha(Color.GRAY, 0.26f),
        cornerRadiusPx = cornerRadiusPx.toFloat(),
    )
}

/** A wash of the creative's colours: the sample scaled down to a few pixels and stretched. */
@JvmName("createMediaBackdropFrom")
fun createMediaBackdrop(resources: Resources, bitmap: Bitmap): Drawable {
    val tiny = Bitmap.createScaledBitmap(bitmap, 4, 4, true)
    return BitmapDrawable(resources, tiny).apply {
        isFilterBitmap = true
        alpha = 200
    }
}

fun Resources.createMediaBackdrop(bitmap: Bitmap): Drawable = createMediaBackdrop(this, bitmap)

/** Puts the plain fill back on a slot that shows something else; true when it changed. */
@JvmName("repaintEmptySlotFillOf")
fun repaintEmptySlotFill(mediaContainer: ViewGroup, context: Context): Boolean {
    if (mediaContainer.background is SlotFillDrawable) return false
    mediaContainer.background = adMediaSlotFill()
    return true
}

fun ViewGroup.repaintEmptySlotFill(context: Context): Boolean = repaintEmptySlotFill(this, context)

/** Turns a plain fill left on the slot into the wash of what was drawn; true when it changed. */
@JvmName("repaintDrawnSlotFillOf")
fun repaintDrawnSlotFill(mediaContainer: ViewGroup, resources: Resources, bitmap: Bitmap): Boolean {
    if (mediaContainer.background !is SlotFillDrawable) return false
    mediaContainer.background = createMediaBackdrop(resources, bitmap)
    return true
}

fun ViewGroup.repaintDrawnSlotFill(resources: Resources, bitmap: Bitmap): Boolean =
    repaintDrawnSlotFill(this, resources, bitmap)

/** The image view laid over the slot that shows the stand-in poster. */
fun mediaStandInOverlay(context: Context, cornerRadiusPx: Int): ImageView = ImageView(context).apply {
    scaleType = ImageView.ScaleType.CENTER_CROP
    visibility = View.INVISIBLE
    clipToOutline = cornerRadiusPx > 0
    outlineProvider = object : android.view.ViewOutlineProvider() {
        override fun getOutline(view: View, outline: android.graphics.Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, cornerRadiusPx.toFloat())
        }
    }
}

/**
 * A poster for a slot whose video can't be seen yet: the ad's icon (or its title's first letter)
 * on the slot's ground. Null without an ad or a size.
 */
@JvmName("standInPosterFor")
fun standInPoster(adHolder: AdHolder?, width: Int, height: Int): Bitmap? {
    if (adHolder == null || width <= 0 || height <= 0) return null
    val poster = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(poster)
    canvas.drawColor(Theme.multAlpha(Color.GRAY, 0.3f))
    val side = min(width, height) / 2
    val left = (width - side) / 2
    val top = (height - side) / 2
    val icon = adHolder.adAssets.icon as? Drawable
    if (icon != null) {
        icon.mutate().setBounds(left, top, left + side, top + side)
        icon.draw(canvas)
    } else {
        val letter = adHolder.adAssets.title?.trim()?.firstOrNull()?.uppercaseChar() ?: return poster
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = side.toFloat()
            textAlign = android.graphics.Paint.Align.CENTER
        }
        canvas.drawText(letter.toString(), width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2f, paint)
    }
    return poster
}

fun AdHolder?.standInPoster(width: Int, height: Int): Bitmap? = standInPoster(this, width, height)

/** Sets the scale type of the slot and of every image the network put into it. */
fun applyMediaScaleType(mediaContainer: CASMediaView, scaleType: ImageView.ScaleType) {
    mediaContainer.imageScaleType = scaleType
    mediaContainer.findViewsOfType(ImageView::class.java).forEach {
        if (it.scaleType != scaleType) it.scaleType = scaleType
    }
}

/** The slot shows media: the ad has a creative, or the network already put a view into it. */
fun needsMediaSquare(holder: AdHolder?, mediaContainer: ViewGroup): Boolean =
    holder != null && (holder.hasMediaCreative || mediaContainer.childCount > 0)

/** With no media to show, the ad's icon takes the media square. */
fun isIconInMediaSquare(holder: AdHolder?, mediaContainer: ViewGroup): Boolean =
    holder != null && holder.hasIcon && !needsMediaSquare(holder, mediaContainer)

fun describeMediaSlot(mediaContainer: ViewGroup): String {
    val child = mediaContainer.getChildAt(0)
    return "children: ${mediaContainer.childCount}, first: ${child?.javaClass?.simpleName} " +
        "${child?.width}x${child?.height}, surface: ${hasSurfaceMediaContent(mediaContainer)}, " +
        "surfaceReady: ${hasReadySurfaceMedia(mediaContainer)}, " +
        "drawable: ${creativeDrawableAspectRatio(mediaContainer)}, ground: ${mediaContainer.background?.javaClass?.simpleName}"
}
