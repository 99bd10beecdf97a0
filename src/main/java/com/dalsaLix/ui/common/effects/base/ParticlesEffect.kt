/*
 * Runs a self-repeating particle animation drawn over a view. Each onDraw call draws the live
 * particles, spawns new ones up to a scaled cap, then advances or retires them by a time step
 * capped at 17 ms, and ends by invalidating the view to request the next frame. Subclasses supply
 * how particles are created, initialised, moved and drawn, and may override the spawn hooks.
 * Retired particles go to a bounded free pool and are reused before new ones are created.
 */
package com.dalsaLix.ui.common.effects.base

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.fastRandomFloat
import com.dalsaLix.model.common.ChatEffectType

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.Utilities

abstract class ParticlesEffect<P : ParticlesEffect.BaseParticle>(
    effectType: ChatEffectType,
    initialPoolSize: Int,
    maxCount: Int,
    createPerFrameCount: Int,
    private val spawnThreshold: Float,
    private val angleSpread: Int,
    private val maxFreePoolSize: Int,
    scale: Float
) : DecorationEffect(effectType, scale) {

    private var lastAnimationTime = 0L

    /**
     * Scaled by the effect scale but never below one, e.g. maxCount 40 at scale 0.5 gives 20, and
     * scale 0 still gives 1.
     */
    private val effectiveMaxCount = (maxCount * scale).toInt().coerceAtLeast(1)
    private val effectiveCreatePerFrameCount = (createPerFrameCount * scale).toInt().coerceAtLeast(1)

    protected val activeCapacity: Int
        get() = effectiveMaxCount

    protected val particles = mutableListOf<P>()
    /**
     * Reuse pool, filled with initialPoolSize particles at construction and capped at
     * maxFreePoolSize on recycle.
     */
    private val freeParticles = mutableListOf<P>()

    init {
        repeat(initialPoolSize) {
            freeParticles.add(createParticle())
        }
    }

    /**
     * Drawing happens before spawning and updating, so a particle spawned this frame is first
     * drawn on the next call.
     */
    override fun onDraw(parent: View, canvas: Canvas) {
        particles.forEach { drawParticle(canvas, it) }

        val newTime = System.currentTimeMillis()
        // On the first frame lastAnimationTime is 0, so the difference is huge and the cap makes
        // dt 17; long pauses are likewise cut to one 17 ms step.
        val dt = min(17L, newTime - lastAnimationTime)

        maybeSpawnParticles(parent, dt)
        updateParticles(dt)

        lastAnimationTime = newTime

        // Invalidating on every draw keeps the animation running for as long as the view keeps
        // drawing.
        parent.invalidate()
    }

    private fun maybeSpawnParticles(view: View, dt: Long) {
        if (particles.size >= effectiveMaxCount) return

        // Each attempt is gated by shouldSpawnParticle, so the default gives about
        // effectiveCreatePerFrameCount times (1 - spawnThreshold) new particles per frame.
        val attempts = resolveSpawnAttempts(view, dt)
        for (index in 0 until attempts) {
            if (particles.size >= effectiveMaxCount) break
            if (!shouldSpawnParticle(view, dt, index)) continue

            val particle = obtainParticle()
            configureSpawn(view, particle)
            initParticle(particle)
            // A rejected particle goes back to the pool without being drawn or counted.
            if (!canSpawnAt(particle)) {
                recycleParticle(particle)
                continue
            }
            particles.add(particle)
        }
    }

    private fun updateParticles(dt: Long) {
        var i = 0
        while (i < particles.size) {
            val particle = particles[i]

            if (particle.currentTime >= particle.lifeTime) {
                recycleParticle(particle)
                // Swap-remove: the last particle takes this slot, so the same index is checked again
                val lastIndex = particles.lastIndex
                if (i != lastIndex) {
                    particles[i] = particles[lastIndex]
                }
                particles.removeAt(lastIndex)
                continue
            }

            updateParticle(particle, dt)
            i++
        }
    }

    private fun obtainParticle(): P {
        if (freeParticles.isNotEmpty()) {
            return freeParticles.removeAt(freeParticles.lastIndex)
        }

        return createParticle()
    }

    private fun recycleParticle(particle: P) {
        // When the pool is full the particle is simply dropped and left to garbage collection.
        if (freeParticles.size < maxFreePoolSize) {
            freeParticles.add(particle)
        }
    }

    protected abstract fun createParticle(): P
    protected abstract fun initParticle(particle: P)
    protected abstract fun updateParticle(particle: P, dt: Long)
    protected abstract fun drawParticle(canvas: Canvas, particle: P)

    protected open fun resolveSpawnAttempts(parent: View, dt: Long): Int = effectiveCreatePerFrameCount

    protected open fun shouldSpawnParticle(parent: View, dt: Long, index: Int): Boolean {
        return fastRandomFloat() > spawnThreshold
    }

    protected open fun configureSpawn(parent: View, particle: P) {
        // Degrees run from 90 - angleSpread/2 up to just under 90 + angleSpread/2, e.g. spread 40
        // gives 70 to 109, centred on straight down in screen coordinates; angleSpread must be
        // positive for nextInt.
        val direction = Math.toRadians(
            (Utilities.fastRandom.nextInt(angleSpread) - angleSpread / 2 + 90).toDouble()
        )

        particle.x = fastRandomFloat() * parent.measuredWidth
        // y lands between the status bar and 20 dp above the view's bottom.
        particle.y = AndroidUtilities.statusBarHeight + fastRandomFloat() * (parent.measuredHeight - dpToPx(20) - AndroidUtilities.statusBarHeight)
        particle.vx = cos(direction).toFloat()
        particle.vy = sin(direction).toFloat()
    }

    protected open fun canSpawnAt(particle: P): Boolean = true

    protected fun sampleSwayValue(particle: P): Float {
        return sin(
            (particle.swayPhase
                + particle.currentTime * particle.swayFrequency).toDouble()
        ).toFloat()
    }

    protected fun sampleTumblingValue(particle: P): Float {
        return sin(
            (particle.tumblingPhase
                + particle.currentTime * particle.tumblingSpeed).toDouble()
        ).toFloat()
    }

    protected fun advanceParticle(
        particle: P,
        dt: Long,
        swayFactor: Float,
        verticalFactor: Float,
        rotationFactor: Float
    ) {
        // Speeds are in pixels per 500 ms, e.g. velocity 50 with vy 1 and dt 17 moves y by 1.7 px.
        particle.x += particle.vx * particle.velocity * dt / 500f
        particle.x += particle.swayAmplitude * swayFactor * dt / 500f
        particle.y += particle.vy * particle.velocity * verticalFactor * dt / 500f
        // rotationSpeed is per 16 ms frame, plus a sway-dependent tilt added each call.
        particle.rotation += particle.rotationSpeed * dt / 16f + swayFactor * rotationFactor
        particle.currentTime += dt
    }

    protected fun createFillPaint(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }
    }

    protected fun computeAlpha(particle: P, fadeInTime: Float, fadeOutTime: Float): Float {
        // Fades in over fadeInTime and out over the last fadeOutTime, e.g. lifeTime 3000 and
        // fadeOutTime 400 at currentTime 2800 yields the decelerate curve at 0.5.
        return when {
            particle.currentTime < fadeInTime -> {
                AndroidUtilities.accelerateInterpolator.getInterpolation(
                    particle.currentTime / fadeInTime
                )
            }

            particle.lifeTime - particle.currentTime < fadeOutTime -> {
                AndroidUtilities.decelerateInterpolator.getInterpolation(
                    (particle.lifeTime - particle.currentTime) / fadeOutTime
                )
            }

            else -> {
                1f
            }
        }
    }

    protected fun applyAlpha(color: Int, alpha: Float): Int {
        return AndroidUtilities.multiplyAlphaComponent(
            color,
            alpha.coerceIn(0f, 1f)
        )
    }

    companion object {
        /**
         * Scales only the RGB channels and keeps alpha, e.g. factor 0.5 turns red 200 into 100;
         * the factor is clamped to 0..1.
         */
        fun darkenRgb(color: Int, factor: Float): Int {
            val safeFactor = factor.coerceIn(0f, 1f)
            val r = (Color.red(color) * safeFactor).toInt()
            val g = (Color.green(color) * safeFactor).toInt()
            val b = (Color.blue(color) * safeFactor).toInt()

            return Color.argb(Color.alpha(color), r, g, b)
        }
    }

    /**
     * Mutable state reused across pool cycles, so initParticle must reset every field a subclass
     * relies on, currentTime included, since retirement is decided by currentTime reaching
     * lifeTime.
     */
    abstract class BaseParticle {
        var x = 0f
        var y = 0f
        var vx = 0f
        var vy = 0f
        var velocity = 0f
        var alpha = 0f
        var scale = 0f
        var lifeTime = 0f
        var currentTime = 0f
        var swayPhase = 0f
        var swayFrequency = 0f
        var swayAmplitude = 0f
        var tumblingSpeed = 0f
        var tumblingPhase = 0f
        var rotation = 0f
        var rotationSpeed = 0f
    }
}
