/*
 * Animates butterflies as particles within a parent view's area. initParticle randomises each
 * butterfly's colour row, size, flap rate, wobble and lifetime. updateParticle moves it along a
 * fixed heading plus a sine/cosine wobble, turns it to face that motion, and ends it once it
 * leaves the padded bounds set in configureSpawn. drawParticle draws the shared unit-sized paths,
 * mirrored for the left wings, with three paints that every particle shares.
 */
package com.dalsaLix.ui.common.effects

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import androidx.core.graphics.withSave
import com.dalsaLix.fork.extensions.fastRandomFloat
import com.dalsaLix.model.common.ChatEffectType
import com.dalsaLix.ui.common.effects.base.ParticlesEffect
import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.SharedConfig
import org.telegram.messenger.Utilities

class ButterfliesEffect(speed: Float) : ParticlesEffect<ButterfliesEffect.Particle>(
    ChatEffectType.BUTTERFLIES,
    10,
    if (SharedConfig.deviceIsAboveAverage()) 16 else 10,
    1,
    0.93f,
    360,
    12,
    speed
) {

    companion object {
        /**
         * Each row holds the upper-wing, lower-wing and body colours, read as indices 0, 1 and 2
         * in drawParticle; initParticle picks a row uniformly, so a new row needs no other change.
         */
        private val BUTTERFLY_COLORS = arrayOf(
            intArrayOf(0xFFFF8A65.toInt(), 0xFFE64A19.toInt(), 0xFF4E342E.toInt()),
            intArrayOf(0xFF81D4FA.toInt(), 0xFF039BE5.toInt(), 0xFF37474F.toInt()),
            intArrayOf(0xFFCE93D8.toInt(), 0xFF8E24AA.toInt(), 0xFF4A148C.toInt()),
            intArrayOf(0xFFFFF176.toInt(), 0xFFF9A825.toInt(), 0xFF5D4037.toInt()),
            intArrayOf(0xFFA5D6A7.toInt(), 0xFF388E3C.toInt(), 0xFF1B5E20.toInt())
        )

        /**
         * Paths use unit coordinates, with the head towards negative y and the wings on positive
         * x; drawParticle scales them by size and mirrors the wings for the left side.
         */
        private val UPPER_WING_PATH = Path().apply {
            moveTo(0f, 0f)
            cubicTo(0.15f, -0.45f, 0.55f, -0.70f, 0.65f, -0.40f)
            cubicTo(0.72f, -0.15f, 0.48f, 0.08f, 0f, 0f)
            close()
        }

        private val LOWER_WING_PATH = Path().apply {
            moveTo(0f, 0f)
            cubicTo(0.10f, 0.15f, 0.45f, 0.40f, 0.45f, 0.22f)
            cubicTo(0.45f, 0.08f, 0.25f, 0.04f, 0f, 0f)
            close()
        }

        private val BODY_PATH = Path().apply {
            moveTo(0.12f, 0f)
            lineTo(0f, -0.25f)
            lineTo(-0.12f, 0f)
            lineTo(0f, 0.20f)
            close()
        }
    }

    private val wingPaint: Paint by unsafeLazy { createFillPaint() }
    private val wingDarkPaint: Paint by unsafeLazy { createFillPaint() }
    private val bodyPaint: Paint by unsafeLazy { createFillPaint() }

    private val baseSize = AndroidUtilities.dpf2(12f)
    /**
     * The drawn size is at most about 14.4dp (12dp times scale 1.2), so this margin lets a
     * butterfly leave the view's area fully before it is ended.
     */
    private val despawnPadding = AndroidUtilities.dpf2(72f)

    override fun createParticle(): Particle =
        Particle()

    override fun configureSpawn(parent: View, particle: Particle) {
        super.configureSpawn(parent, particle)
        // If the parent is not yet measured, its size reads 0 and the bounds shrink to a 144dp
        // square around the origin.
        particle.minX = -despawnPadding
        particle.maxX = parent.measuredWidth + despawnPadding
        particle.minY = -despawnPadding
        particle.maxY = parent.measuredHeight + despawnPadding
    }

    override fun initParticle(particle: Particle) {
        particle.alpha = 0f
        particle.currentTime = 0f
        particle.scale = 0.7f + fastRandomFloat() * 0.5f
        particle.rotation = fastRandomFloat() * 360f
        particle.rotationSpeed = 0f
        particle.colorIndex = Utilities.fastRandom.nextInt(BUTTERFLY_COLORS.size)
        particle.flapPhase = fastRandomFloat() * 6.2831855f
        particle.flapSpeed = 0.004f + fastRandomFloat() * 0.003f
        particle.curvePhaseX = fastRandomFloat() * 6.2831855f
        particle.curvePhaseY = fastRandomFloat() * 6.2831855f
        particle.curveFreqX = 0.0004f + fastRandomFloat() * 0.0005f
        particle.curveFreqY = 0.0005f + fastRandomFloat() * 0.0006f
        particle.curveAmpX = AndroidUtilities.dpf2(2.5f) + fastRandomFloat() * AndroidUtilities.dpf2(3.5f)
        particle.curveAmpY = AndroidUtilities.dpf2(1.5f) + fastRandomFloat() * AndroidUtilities.dpf2(2.5f)
        particle.swayPhase = 0f
        particle.swayFrequency = 0f
        particle.swayAmplitude = 0f
        particle.tumblingPhase = 0f
        particle.tumblingSpeed = 0f
        // vx and vy are each in [-1, 1), giving a random heading, and velocity (6 to 11) scales
        // the speed.
        particle.velocity = 6f + fastRandomFloat() * 5f
        particle.vx = (fastRandomFloat() - 0.5f) * 2f
        particle.vy = (fastRandomFloat() - 0.5f) * 2f
        // 8000 to 13999, in the same units as currentTime, which grows by dt on each update.
        particle.lifeTime = (8000 + Utilities.fastRandom.nextInt(6000)).toFloat()
    }

    override fun updateParticle(particle: Particle, dt: Long) {
        particle.alpha = computeAlpha(particle, 800f, 2000f)

        val curveOffsetX = (sin(particle.curvePhaseX + particle.currentTime * particle.curveFreqX)) * particle.curveAmpX
        val curveOffsetY = (cos(particle.curvePhaseY + particle.currentTime * particle.curveFreqY)) * particle.curveAmpY

        // Example: vx 0.5, velocity 8 and curveOffsetX 2 give (4 + 2) * 16 / 500, about 0.19 added
        // to x for dt 16.
        particle.x += ((particle.vx * particle.velocity) + curveOffsetX) * dt / 500f
        particle.y += ((particle.vy * particle.velocity) + curveOffsetY) * dt / 500f

        // Face the direction of travel
        val dirX = (particle.vx * particle.velocity) + curveOffsetX
        val dirY = (particle.vy * particle.velocity) + curveOffsetY
        // atan2 measures the heading from +x, and adding 90 turns the path's negative-y head onto
        // it; for example, moving straight right gives 90. This overwrites the random rotation
        // from initParticle.
        particle.rotation = Math.toDegrees(atan2(dirY.toDouble(), dirX.toDouble())).toFloat() + 90f

        particle.currentTime += dt

        // Leaving the padded bounds ends the particle's life
        if (particle.x < particle.minX || particle.x > particle.maxX ||
            particle.y < particle.minY || particle.y > particle.maxY
        ) {
            // Marks the particle as having used up its whole lifeTime.
            particle.currentTime = particle.lifeTime.toFloat()
        }
    }

    override fun drawParticle(canvas: Canvas, particle: Particle) {
        val colors = BUTTERFLY_COLORS[particle.colorIndex]

        // abs(sin) keeps flap in 0..1, with a period of π / flapSpeed, about 450 to 785 time
        // units; wingScale then runs from 0.45 (folded) to 1.0 (open).
        val flap = abs(sin(particle.flapPhase + particle.currentTime * particle.flapSpeed))
        val wingScale = 0.45f + flap * 0.55f

        // The paints are shared, so each particle's colours must be set before its paths are
        // drawn.
        wingPaint.color = applyAlpha(colors[0], particle.alpha)
        wingDarkPaint.color = applyAlpha(colors[1], particle.alpha)
        bodyPaint.color = applyAlpha(colors[2], particle.alpha)

        val size = baseSize * particle.scale
        canvas.withSave {
            translate(particle.x, particle.y)
            rotate(particle.rotation)
            scale(size, size)

            // Separate saves keep the left pair's mirrored scale from reaching the right pair; the
            // body is drawn last, over the wings.
            withSave {
                scale(-wingScale, 1f)
                drawPath(UPPER_WING_PATH, wingPaint)
                drawPath(LOWER_WING_PATH, wingDarkPaint)
            }

            withSave {
                scale(wingScale, 1f)
                drawPath(UPPER_WING_PATH, wingPaint)
                drawPath(LOWER_WING_PATH, wingDarkPaint)
            }

            drawPath(BODY_PATH, bodyPaint)
        }
    }

    /**
     * Adds the colour row, flap and per-axis wobble values set in initParticle, and the despawn
     * bounds set in configureSpawn.
     */
    class Particle : BaseParticle() {
        var colorIndex = 0
        var flapPhase = 0f
        var flapSpeed = 0f
        var curvePhaseX = 0f
        var curvePhaseY = 0f
        var curveFreqX = 0f
        var curveFreqY = 0f
        var curveAmpX = 0f
        var curveAmpY = 0f
        var minX = 0f
        var maxX = 0f
        var minY = 0f
        var maxY = 0f
    }
}
