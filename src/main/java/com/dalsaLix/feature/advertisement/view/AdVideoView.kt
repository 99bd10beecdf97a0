/*
 * Plays a looping ad video into a TextureView sized by a fixed aspect ratio. Until the first frame
 * has faded in, it draws a center-cropped background bitmap under the texture. playVideo and
 * setAllowPlay both lead to runVideoPlayer, which starts only when a URI is set and no player
 * exists. Attach starts playback again; detach releases the player and remembers its position, so
 * the next start resumes near where it stopped.
 */
package com.dalsaLix.feature.advertisement.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout

import com.dalsaLix.fork.extensions.staticCurrentAccount
import com.dalsaLix.storage.domain.utils.extensions.decodeBase64Bitmap

import org.telegram.messenger.video.VideoPlayerHolderBase
import org.telegram.ui.AspectRatioFrameLayout

private const val VIDEO_ASPECT_RATIO = 0.671f
/**
 * Added to the saved position when a new player seeks. A first start therefore seeks to 60 ms.
 */
private const val PLAY_IMMEDIATELY_TIME_MS = 60L

class AdVideoView(context: Context) : FrameLayout(context) {

    private val textureView = TextureView(context)

    private val aspectRatioFrameLayout = object : AspectRatioFrameLayout(context) {
        override fun dispatchDraw(canvas: Canvas) {
            val backgroundBitmap = backgroundBitmap
            // Drawn before the children, so the bitmap stays under the texture until the
            // first-frame fade has ended.
            if (!isFirstFrameRendered && backgroundBitmap != null) {
                bgMatrix.reset()
                val viewWidth = measuredWidth
                val viewHeight = measuredHeight
                val bitmapWidth = backgroundBitmap.width
                val bitmapHeight = backgroundBitmap.height

                val scale: Float
                val dx: Float
                val dy: Float

                // Center-crop: scale to the side that fully covers the view and center the
                // overflow. For a 100x200 bitmap in a 300x300 view, 30000 is not greater than
                // 60000, so scale = 3 and dy = (300 - 600) * 0.5 = -150. The top and bottom are
                // each cut by 150.
                if (bitmapWidth * viewHeight > viewWidth * bitmapHeight) {
                    scale = viewHeight.toFloat() / bitmapHeight.toFloat()
                    dx = (viewWidth - bitmapWidth * scale) * 0.5f
                    dy = 0f
                } else {
                    scale = viewWidth.toFloat() / bitmapWidth.toFloat()
                    dx = 0f
                    dy = (viewHeight - bitmapHeight * scale) * 0.5f
                }

                bgMatrix.setScale(scale, scale)
                bgMatrix.postTranslate(
                    dx,
                    dy
                )

                canvas.drawBitmap(backgroundBitmap, bgMatrix, backgroundPaint)
            }

            super.dispatchDraw(canvas)
        }
    }.apply {
        setResizeMode(0)
        addView(textureView)
        // The frame layout, and through it the texture, is the only child added to this view.
        this@AdVideoView.addView(this)
    }

    /**
     * Non-null exactly while a player exists. runVideoPlayer refuses to create a second one.
     */
    private var videoPlayerBase: VideoPlayerHolderBase? = null
    /**
     * Position saved by stopVideoPlayer and used as the seek base on the next start.
     */
    private var lastFrameTime = 0L

    /**
     * Set only when the fade-in animation ends and cleared on stop. While false, the background
     * bitmap is drawn and attaching may start playback.
     */
    private var isFirstFrameRendered: Boolean = false
    private var isAudioEnabled: Boolean = false
    private var isAllowPlay: Boolean = false

    private val backgroundPaint = Paint()
    private val bgMatrix = Matrix()

    private var uri: Uri? = null
    private var backgroundBitmap: Bitmap? = null

    private val aspectRatio = VIDEO_ASPECT_RATIO

    /**
     * Passing false only records the flag. A player that is already running keeps playing.
     */
    fun setAllowPlay(isAllowPlay: Boolean) {
        this.isAllowPlay = isAllowPlay
        if (isAllowPlay) {
            runVideoPlayer()
        }
    }

    /**
     * Read only when a player is prepared, so a change takes effect at the next start.
     */
    fun setAudioEnabled(isAudioEnabled: Boolean) {
        this.isAudioEnabled = isAudioEnabled
    }

    /**
     * If a player already exists, runVideoPlayer returns early. The new URI is then used only
     * after a stop and a restart.
     */
    fun playVideo(url: String, backgroundBase64: String?) {
        uri = Uri.parse(url)
        backgroundBitmap = backgroundBase64?.decodeBase64Bitmap()
        aspectRatioFrameLayout.invalidate()
        // on start automatically when allowed to play
        if (isAllowPlay) {
            runVideoPlayer()
        }
    }

    fun setPaused(paused: Boolean) {
        val videoPlayer = videoPlayerBase ?: return
        // Returns when the player is already in the requested state.
        if (videoPlayer.isPlaying == !paused) {
            return
        }
        when {
            paused && videoPlayer.isPlaying -> videoPlayer.pause()
            !paused && !videoPlayer.isPlaying -> videoPlayer.play()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // on start automatically when view attached only if it was already allowed to play
        if (!isFirstFrameRendered && isAllowPlay) {
            runVideoPlayer()
        }
    }

    override fun onDetachedFromWindow() {
        // The player is released before the view leaves the window. Its position is saved for a
        // later reattach.
        stopVideoPlayer()
        super.onDetachedFromWindow()
    }

    private fun runVideoPlayer() {
        // No URI means nothing to play. An existing player means playback is already set up.
        if (uri == null || videoPlayerBase != null) {
            return
        }
        aspectRatioFrameLayout.setAspectRatio(aspectRatio, Surface.ROTATION_0)

        val videoPlayerBase = object : VideoPlayerHolderBase() {

            override fun onStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Ignores callbacks that arrive after stopVideoPlayer has cleared the field.
                if (this@AdVideoView.videoPlayerBase == null) return
                when (playbackState) {
                    // idle
                    1 -> play()

                    // ended: loop from the start
                    4 -> {
                        // Ended state restarts from zero, which makes the video loop.
                        seekTo(0L)
                        play()
                    }
                }
            }

            override fun onRenderedFirstFrame() {
                if (isFirstFrameRendered) {
                    return
                }
                // Fades the texture in over 200 ms. The background is dropped only when the fade
                // finishes.
                textureView.alpha = 0f
                textureView.animate().alpha(1f).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        isFirstFrameRendered = true
                        aspectRatioFrameLayout.invalidate()
                        invalidate()
                    }
                }).setDuration(200)
            }
        }.also {
            it.with(textureView)
            it.preparePlayer(
                uri,
                !isAudioEnabled,
                1f,
                staticCurrentAccount,
            )
            // Keeps the texture hidden until the first frame arrives, so the background bitmap
            // shows through.
            if (!isFirstFrameRendered) {
                textureView.alpha = 0f
            }
            // A player stopped at 5000 ms resumes at 5060 ms.
            it.seekTo(lastFrameTime + PLAY_IMMEDIATELY_TIME_MS)
            it.play()
        }

        this.videoPlayerBase = videoPlayerBase
    }

    private fun stopVideoPlayer() {
        videoPlayerBase?.apply {
            // Resetting the flag makes the next start redraw the background and replay the fade.
            lastFrameTime = currentPosition
            isFirstFrameRendered = false
            release { }
        }
        // Removing the listener stops a pending animation end from setting isFirstFrameRendered
        // after the stop.
        this@AdVideoView.textureView.animate().setListener(null).cancel()
        videoPlayerBase = null
    }
}
