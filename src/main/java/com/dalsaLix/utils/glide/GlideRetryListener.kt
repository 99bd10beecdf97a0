/*
 * Retries a failed Glide drawable load into an ImageView after a fixed delay, but only when a root
 * cause looks network-related and the attempt limit is not reached. Each failure and success is
 * first passed to SvgSoftwareLayerSetter. A retryable failure posts a delayed task on the main
 * thread, which starts a fresh load carrying a new listener whose attempt counter is one higher.
 * The retry is dropped if the target now holds another request, the Activity is destroyed or the
 * view is detached.
 */
package com.dalsaLix.utils.glide

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import timber.log.Timber
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.SocketTimeoutException

/**
 * Attempts run from 0 to maxRetries - 1, so the defaults allow up to six retries after the first
 * load, each 500 ms after the previous failure.
 */
class GlideRetryListener(
    private val imageView: ImageView,
    private val url: String,
    private val requestOptions: RequestOptions,
    private val maxRetries: Int = 6,
    private val retryDelayMs: Long = 500,
    private val currentAttempt: Int = 0,
) : RequestListener<Drawable> {

    /**
     * Glide's into() must run on the main thread, so the delayed retry is posted to the main
     * looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean
    ): Boolean {

        SvgSoftwareLayerSetter.onLoadFailed(e, model, target, isFirstResource)

        // Returning false lets Glide finish the failure normally, for example by showing the error
        // drawable.
        if (currentAttempt >= maxRetries || !isNetworkError(e)) {
            return false
        }

        if (StorageGateway.isLogsEnabled()) Timber.d("GLIDE retry attempt ${currentAttempt + 1}/$maxRetries for url=$url")

        val failedRequest = target.request
        mainHandler.postDelayed({
            // Skip the retry when the view has since been given another load.
            if (target.request === failedRequest) retryLoad()
        }, retryDelayMs)

        // Returning true marks the failure as handled, so the target's own failure handling is
        // skipped while a retry is pending.
        return true
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any,
        target: Target<Drawable>,
        dataSource: DataSource,
        isFirstResource: Boolean,
    ): Boolean {
        return SvgSoftwareLayerSetter
            .onResourceReady(resource, model, target, dataSource, isFirstResource)
    }

    private fun retryLoad() {
        val context = imageView.context ?: return
        if (context is Activity && context.isDestroyed) {
            if (StorageGateway.isLogsEnabled()) Timber.d("GLIDE retry skipped - Activity destroyed for url=$url")
            return
        }
        if (!imageView.isAttachedToWindow) {
            if (StorageGateway.isLogsEnabled()) Timber.d("GLIDE retry skipped - ImageView not attached for url=$url")
            return
        }

        try {
            Glide.with(imageView)
                .asDrawable()
                .load(url)
                .apply(requestOptions)
                .addListener(
                    GlideRetryListener(
                        imageView = imageView,
                        url = url,
                        requestOptions = requestOptions,
                        maxRetries = maxRetries,
                        retryDelayMs = retryDelayMs,
                        currentAttempt = currentAttempt + 1,
                    )
                )
                .into(imageView)
        } catch (e: IllegalArgumentException) {
            // No further retry is scheduled after this, so the chain ends here.
            if (StorageGateway.isLogsEnabled()) Timber.d("GLIDE retry failed with IllegalArgumentException for url=$url: ${e.message}")
        }
    }

    private fun isNetworkError(e: GlideException?): Boolean {
        if (e == null) return false
        val rootCauses = e.rootCauses
        if (rootCauses.isEmpty()) return false

        // SocketException, SocketTimeoutException and InterruptedIOException all extend
        // IOException, so any IOException root cause qualifies. Messages are matched
        // case-insensitively.
        return rootCauses.any { cause ->
            cause is SocketException ||
                cause is SocketTimeoutException ||
                cause is InterruptedIOException ||
                cause is IOException ||
                cause.message?.contains("Socket", ignoreCase = true) == true ||
                cause.message?.contains("Connection", ignoreCase = true) == true ||
                cause.message?.contains("timeout", ignoreCase = true) == true
        }
    }

    companion object
}
