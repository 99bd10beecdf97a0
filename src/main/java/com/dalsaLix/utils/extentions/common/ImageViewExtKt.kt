/*
 * Loads remote images into ImageViews with Glide and picks a placeholder from a drawable resource,
 * a decoded base64 thumbnail, the view's current drawable or a themed LoadingDrawable. The public
 * loadFrom overloads and loadFromWithBase64Thumb all pass through the private loadFrom, which
 * builds the RequestOptions and attaches a GlideRetryListener. Placeholder corner radii depend on
 * the view height. When the height is zero and a layout is still pending, that work waits for a
 * one-shot layout listener. loadSgvWithColoring builds its own request and tints the result
 * through the layer paint, and the last helpers apply tints or color filters directly.
 */
package com.dalsaLix.utils.extentions.common

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.pxToDp
import com.dalsaLix.storage.data.utils.extentions.isZero
import com.dalsaLix.storage.domain.utils.extensions.decodeBase64Bitmap
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.utils.glide.GlideRetryListener
import com.dalsaLix.utils.glide.SvgSoftwareLayerSetter
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LoadingDrawable
import timber.log.Timber

/**
 * Returns without starting a request when url is empty or the activity found from context is
 * destroyed; a null activity still loads. Scaling prefers circleCrop, then centerCrop, then
 * fitCenter, so asCircle wins when both flags are set.
 */
private fun ImageView.loadFrom(
    url: String,
    context: Context,
    placeholder: Drawable? = null,
    errorPlaceholder: Drawable? = null,
    asCircle: Boolean = false,
    centerCrop: Boolean = false
) {
    val hostActivity: Activity? = AndroidUtilities.findActivity(context)
    val canLoad = url.isNotEmpty()
            && (hostActivity == null || !hostActivity.isDestroyed)

    // Logging only; the skip reason repeats the checks that made canLoad false.
    if (StorageGateway.isLogsEnabled) {
        if (canLoad) {
            Timber.d("GLIDE loadFrom starting url=$url")
        } else {
            val reason = when {
                url.isEmpty() -> "empty_url"
                hostActivity != null && hostActivity.isDestroyed -> "activity_destroyed"
                else -> "unknown"
            }
            Timber.d("GLIDE loadFrom skipped url=$url reason:$reason")
        }
    }
    if (!canLoad) return

    // DiskCacheStrategy.DATA is Glide's setting for caching the original fetched data rather than
    // the transformed result.
    val options = RequestOptions()
        .placeholder(placeholder)
        .error(errorPlaceholder)
        .diskCacheStrategy(DiskCacheStrategy.DATA)
        .run {
            when {
                asCircle -> circleCrop()
                centerCrop -> centerCrop()
                else -> fitCenter()
            }
        }

    // The same options object is handed to GlideRetryListener along with this view and the url.
    Glide.with(context)
        .asDrawable()
        .load(url)
        .apply(options)
        .addListener(
            GlideRetryListener(
                imageView = this@loadFrom,
                url = url,
                requestOptions = options
            )
        )
        .into(this)
}

/**
 * asCircle defaults to true here, unlike in the private overload. A null placeholder id produces a
 * LoadingDrawable shimmer instead of no placeholder, and a null error id means no error drawable.
 */
fun ImageView.loadFrom(
    url: String,
    @DrawableRes placeholder: Int? = null,
    @DrawableRes errorPlaceholder: Int? = null,
    asCircle: Boolean = true
) {
    val placeholderDrawable: Drawable? = if (placeholder != null) {
        ContextCompat.getDrawable(this.context, placeholder)
    } else {
        LoadingDrawable().apply {
            setColors(
                Theme.getColor(Theme.key_actionBarActionModeDefaultSelector),
                Color.WHITE.withAlpha(0.15f)
            )
            setAppearByGradient(true)

            // With zero height, the radius is set at once only if the view is already laid out
            // with no pending layout request; otherwise it waits for the next layout pass.
            if (height.isZero) {
                if (isLaidOut && !isLayoutRequested) {
                    setRadiiDp(dpToPx(height))
                } else {
                    // Wait for the first layout so the view height is known
                    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View?, left: Int, top: Int, right: Int, bottom: Int,
                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                        ) {
                            // The listener removes itself first, so the radius is set only once,
                            // on the first layout change.
                            removeOnLayoutChangeListener(this)
                            setRadiiDp(dpToPx(height))
                        }
                    })
                }
            } else {
                setRadiiDp(dpToPx(height))
            }
        }
    }

    val errorDrawable: Drawable? =
        errorPlaceholder?.let { ContextCompat.getDrawable(this.context, it) }

    // centerCrop is not forwarded, so it stays false and non-circle loads use fitCenter.
    loadFrom(
        url = url,
        context = context,
        placeholder = placeholderDrawable,
        errorPlaceholder = errorDrawable,
        asCircle = asCircle
    )
}

/**
 * When the base64 thumbnail decodes, it becomes the placeholder and the load starts at once with
 * no height wait. Otherwise the drawable already shown is kept as the placeholder, with a
 * LoadingDrawable as the fallback.
 */
fun ImageView.loadFromWithBase64Thumb(
    url: String,
    base64: String?,
    asCircle: Boolean = false,
    useBlurHashForRadius: Boolean = true,
    centerCrop: Boolean = false
) {
    // A null base64 string and a null decode result both fall through to the drawable path below.
    val bmp = base64?.decodeBase64Bitmap()

    if (bmp != null) {
        loadFrom(
            url = url,
            context = context,
            placeholder = BitmapDrawable(this.context.resources, bmp),
            errorPlaceholder = null,
            asCircle = asCircle,
            centerCrop = centerCrop
        )
        return
    }

    // Recorded before any load so that loadUrl knows whether the placeholder is the view's own
    // drawable or a new LoadingDrawable.
    val isAvailableDrawable = drawable != null
    val current =
        drawable ?: LoadingDrawable().apply {
            setColors(
                Theme.getColor(Theme.key_actionBarActionModeDefaultSelector),
                Color.WHITE.withAlpha(0.15f)
            )
            setAppearByGradient(true)
        }

    fun loadUrl() {
        // The radius is set only on a newly created LoadingDrawable. An existing drawable is left
        // as it is, and the safe cast also skips it. Here height goes through pxToDp, unlike the
        // other placeholder paths.
        if (useBlurHashForRadius && !isAvailableDrawable) {
            (current as? LoadingDrawable)?.setRadiiDp(height.pxToDp())
        }
        if (StorageGateway.isLogsEnabled) {
            Timber.d(
                "ImageViewExt before call GLIDE " +
                        "url:$url this.isVisible:${visibility == View.VISIBLE} " +
                        "placeholder:${if (isAvailableDrawable) "current_drawable" else "loading_drawable"}"
            )
        }
        loadFrom(
            url = url,
            context = context,
            placeholder = current,
            asCircle = asCircle,
            centerCrop = centerCrop
        )
    }

    // Here the whole request waits, not just the radius. With zero height and a layout pending,
    // Glide is called only from the first onLayoutChange, which removes the listener before
    // calling loadUrl.
    if (height.isZero) {
        if (isLaidOut && !isLayoutRequested) {
            loadUrl()
            return
        }
        // Wait for the first layout so the view height is known
        addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                removeOnLayoutChangeListener(this)
                loadUrl()
            }
        })
    } else {
        loadUrl()
    }
}

/**
 * Does not go through the private loadFrom, so it has no empty-url check, no retry listener and no
 * crop option; it only checks for a destroyed host activity.
 */
fun ImageView.loadSgvWithColoring(url: String, @ColorInt color: Int) {
    if (isHostActivityDestroyed()) return

    val loadingDrawable = LoadingDrawable().apply {
        setColors(
            Theme.getColor(Theme.key_actionBarActionModeDefaultSelector),
            Color.WHITE.withAlpha(0.15f)
        )
        setAppearByGradient(true)

        if (height.isZero) {
            if (isLaidOut && !isLayoutRequested) {
                setRadiiDp(dpToPx(height))
            } else {
                // Wait for the first layout so the view height is known
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View?, left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                    ) {
                        removeOnLayoutChangeListener(this)
                        setRadiiDp(dpToPx(height))
                    }
                })
            }
        } else {
            setRadiiDp(dpToPx(height))
        }
    }

    Glide.with(context)
        .asDrawable()
        .load(url)
        .placeholder(loadingDrawable)
        .listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                SvgSoftwareLayerSetter.onLoadFailed(e, model, target, isFirstResource)
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any,
                target: Target<Drawable>,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                SvgSoftwareLayerSetter.onResourceReady(
                    resource,
                    model,
                    target,
                    dataSource,
                    isFirstResource
                )

                // The tint is applied after SvgSoftwareLayerSetter handles the resource, and again
                // each time a resource becomes ready.
                setSvgImageColor(color)

                return false
            }
        })
        .diskCacheStrategy(DiskCacheStrategy.DATA)
        .into(this)
}

/**
 * A context with no activity found counts as not destroyed.
 */
private fun ImageView.isHostActivityDestroyed(): Boolean {
    val activity: Activity? = AndroidUtilities.findActivity(context)
    return activity != null && activity.isDestroyed
}

fun ImageView.setTint(@ColorInt color: Int) =
    ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))

/**
 * SRC_IN keeps the image's alpha and fills it with color, so the shape is kept and every visible
 * pixel becomes color.
 */
fun ImageView.setImageColor(@ColorInt color: Int) =
    setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))

/**
 * The paint is set on the view's layer, not on the drawable; setLayerPaint only affects drawing
 * while the view has a layer type other than none.
 */
fun ImageView.setSvgImageColor(@ColorInt color: Int) =
    setLayerPaint(Paint().apply {
        colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    })

/**
 * Shortcut with a LoadingDrawable placeholder, no error drawable and circle crop.
 */
fun ImageView.loadFrom(url: String) {
    loadFrom(url, null, null, true)
}
