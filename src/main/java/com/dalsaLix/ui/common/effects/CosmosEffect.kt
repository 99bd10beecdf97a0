/*
 * Renders a night sky in which roughly one particle in ten becomes a fast meteor and the rest
 * become slow, twinkling stars. The type chosen in initParticle steers every later step.
 * initParticle fills different fields per type, updateParticle applies a different alpha curve,
 * and drawParticle dispatches to drawStar or drawMeteor. Meteors keep a direction vector in vx/vy,
 * which drawMeteor reuses to place the tail behind the head. All particles share the paints and
 * the static STAR_PATH, and each paint is recoloured before each draw.
 */
package com.dalsaLix.ui.common.effects

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.fastRandomFloat
import com.dalsaLix.model.common.ChatEffectType
import com.dalsaLix.ui.common.effects.base.ParticlesEffect
import com.dalsaLix.utils.extentions.delegate.unsafeLazy

import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.Utilities

class CosmosEffect(intensity: Float) : ParticlesEffect<CosmosEffect.Particle>(
    ChatEffectType.SPACE,
    20,
    55,
    4,
    0.75f,
    360,
    40,
    intensity
) {

    private val starPaint by unsafeLazy { createFillPaint() }
    private val glowPaint by unsafeLazy { createFillPaint() }

    /**
     * Round caps soften the ends where the separate tail segments in drawMeteor meet.
     */
    private val meteorPaint by unsafeLazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
    }

    private val meteorHeadPaint by unsafeLazy { createFillPaint() }

    /**
     * STAR_PATH spans -1..1, so after scaling by baseStarSize times the particle scale, a star's
     * points reach that distance from its centre.
     */
    private val baseStarSize = AndroidUtilities.dpf2(2.5f)

    class Particle : BaseParticle() {
        var colorIndex: Int = 0
        var meteorTrailLength: Float = 0f
        // 0 is a star, 1 is a meteor
        var type: Int = 0
    }

    override fun createParticle(): Particle = Particle()

    override fun initParticle(particle: Particle) {
        particle.alpha = 0f
        particle.currentTime = 0f

        // A random value below 0.1 makes a meteor; any other value makes a star.
        particle.type = if (fastRandomFloat() < 0.1f) 1 else 0

        if (particle.type == 0) {
            particle.scale = 0.6f + fastRandomFloat() * 0.8f
            particle.rotation = fastRandomFloat() * 360f
            particle.rotationSpeed = (fastRandomFloat() - 0.5f) * 0.3f
            particle.colorIndex = Utilities.fastRandom.nextInt(STAR_COLORS.size)
            particle.swayPhase = fastRandomFloat() * 6.2831855f
            particle.swayFrequency = 0.0012f + fastRandomFloat() * 0.0018f
            // Stars get no sway amplitude. Their swayPhase and swayFrequency are instead read in
            // updateParticle to drive the twinkle.
            particle.swayAmplitude = 0f
            particle.tumblingPhase = fastRandomFloat() * 6.2831855f
            particle.tumblingSpeed = 0.0008f + fastRandomFloat() * 0.0012f
            // Star lifetime falls between 5000 and 7999.
            particle.lifeTime = (5000 + Utilities.fastRandom.nextInt(3000)).toFloat()
            particle.velocity = 0.3f + fastRandomFloat() * 0.5f
        } else {
            particle.scale = 1f + fastRandomFloat() * 0.5f
            particle.colorIndex = Utilities.fastRandom.nextInt(METEOR_COLORS.size)

            // The angle is 20 to 60 degrees, so vx and vy form a unit vector that points right and
            // down on the canvas. For example, 30° gives vx 0.866 and vy 0.5.
            val angleDegrees = 20f + fastRandomFloat() * 40f
            val angle = Math.toRadians(angleDegrees.toDouble())
            particle.vx = kotlin.math.cos(angle).toFloat()
            particle.vy = kotlin.math.sin(angle).toFloat()
            particle.rotation = angleDegrees + 180f
            particle.rotationSpeed = 0f
            particle.swayPhase = 0f
            particle.swayFrequency = 0f
            particle.swayAmplitude = 0f
            particle.tumblingPhase = 0f
            particle.tumblingSpeed = 0f

            // The trail is 18 to 32 dp before the particle scale is applied.
            particle.meteorTrailLength = dpToPx(18f) + fastRandomFloat() * dpToPx(14f)
            // Meteor lifetime falls between 500 and 1499.
            particle.lifeTime = (500 + Utilities.fastRandom.nextInt(1000)).toFloat()
            particle.velocity = 80f + fastRandomFloat() * 40f
        }
    }

    override fun updateParticle(particle: Particle, dt: Long) {
        when (particle.type) {
            0 -> {
                val starFadeIn = 400f
                val starFadeOut = 1200f
                // The fade-in takes the first 400 ms and the fade-out the last 1200 ms. A star
                // lives at least 5000 ms, so the two windows never overlap.
                val fadeAlpha = when {
                    particle.currentTime < starFadeIn ->
                        AndroidUtilities.accelerateInterpolator.getInterpolation(
                            particle.currentTime / starFadeIn
                        )

                    particle.lifeTime - particle.currentTime < starFadeOut ->
                        AndroidUtilities.decelerateInterpolator.getInterpolation(
                            (particle.lifeTime - particle.currentTime) / starFadeOut
                        )

                    else -> 1f
                }

                // Shifting and halving the sine maps it into 0..1. The alpha then swings between
                // 30% and 100% of fadeAlpha; a sine of 0 gives twinkle 0.5 and a factor of 0.65.
                val twinkle =
                    (kotlin.math.sin((particle.swayPhase + particle.currentTime * particle.swayFrequency)) + 1f) / 2f
                particle.alpha = fadeAlpha * (0.3f + 0.7f * twinkle)

                advanceParticle(particle, dt, 0f, 1f, 0f)
            }

            else -> {
                val fadeIn = 80f
                val fadeOut = 300f

                particle.alpha = when {
                    particle.currentTime < fadeIn ->
                        AndroidUtilities.accelerateInterpolator.getInterpolation(
                            particle.currentTime / fadeIn
                        )

                    // The shortest meteor life of 500 ms exceeds 80 + 300, so the fade-in and
                    // fade-out windows cannot overlap here either.
                    particle.lifeTime - particle.currentTime < fadeOut ->
                        AndroidUtilities.decelerateInterpolator.getInterpolation(
                            (particle.lifeTime - particle.currentTime) / fadeOut
                        )

                    else -> 1f
                }

                advanceParticle(particle, dt, 0f, 1f, 0f)
            }
        }
    }

    override fun drawParticle(canvas: Canvas, particle: Particle) {
        when (particle.type) {
            0 -> drawStar(canvas, particle)
            else -> drawMeteor(canvas, particle)
        }
    }

    private fun drawStar(canvas: Canvas, particle: Particle) {
        val baseColor = STAR_COLORS[particle.colorIndex]
        starPaint.color = applyAlpha(baseColor, particle.alpha)
        glowPaint.color = applyAlpha(baseColor, particle.alpha * 0.25f)

        val finalScale = baseStarSize * particle.scale

        canvas.save()
        canvas.translate(particle.x, particle.y)
        canvas.rotate(particle.rotation)

        // A circle of radius 0.5 scaled by 1.8 × finalScale has radius 0.9 × finalScale. With
        // scale 1 that is 2.25 dp. The glow is drawn before the star so the star sits on top.
        val glowRadius = finalScale * 1.8f
        canvas.scale(glowRadius, glowRadius)
        canvas.drawCircle(0f, 0f, 0.5f, glowPaint)
        canvas.restore()

        // A fresh save is needed because the restore above dropped the translation and rotation.
        canvas.save()
        canvas.translate(particle.x, particle.y)
        canvas.rotate(particle.rotation)
        canvas.scale(finalScale, finalScale)
        canvas.drawPath(STAR_PATH, starPaint)
        canvas.restore()
    }

    private fun drawMeteor(canvas: Canvas, particle: Particle) {
        val meteorColor = METEOR_COLORS[particle.colorIndex]

        val tailLength = particle.meteorTrailLength * particle.scale

        // The tail end lies opposite the direction of travel, one tailLength back along vx/vy from
        // the head.
        val tailX = particle.x - particle.vx * tailLength
        val tailY = particle.y - particle.vy * tailLength

        // The tail is drawn as 6 segments, each thinner and fainter than the one before. Segment i
        // covers t = i/6 to (i+1)/6. Its alpha is 0.8 × alpha × (1 − t), so the last segment (t ≈
        // 0.833) gets about 0.13 of the head alpha. Its width goes from 2 dp at the head down to
        // about 0.83 dp.
        val segments = 6
        for (i in 0 until segments) {
            val t = i.toFloat() / segments
            val t2 = (i + 1).toFloat() / segments

            val segmentAlpha = particle.alpha * (1f - t) * 0.8f
            val width = AndroidUtilities.dpf2(2.0f) * (1f - t * 0.7f) * particle.scale

            val x1 = particle.x + (tailX - particle.x) * t
            val y1 = particle.y + (tailY - particle.y) * t
            val x2 = particle.x + (tailX - particle.x) * t2
            val y2 = particle.y + (tailY - particle.y) * t2

            meteorPaint.color = applyAlpha(meteorColor, segmentAlpha)
            meteorPaint.strokeWidth = width
            canvas.drawLine(x1, y1, x2, y2, meteorPaint)
        }

        // The white head circle of 1.5 dp × scale is drawn after the tail so it covers the tail's
        // first segment.
        meteorHeadPaint.color = applyAlpha(Color.WHITE, particle.alpha)
        canvas.drawCircle(
            particle.x,
            particle.y,
            AndroidUtilities.dpf2(1.5f) * particle.scale,
            meteorHeadPaint
        )
    }

    private companion object {
        private val STAR_COLORS = intArrayOf(
            0xFFFFFFFF.toInt(),
            0xFFFFF8E7.toInt(),
            0xFFCCDDFF.toInt(),
            0xFFFFF4CC.toInt()
        )

        private val METEOR_COLORS = intArrayOf(
            0xFFFFFFFF.toInt(),
            0xFFFFF0D0.toInt(),
            0xFFFFE4B5.toInt()
        )

        /**
         * The four-pointed star is built from two thin diamonds, one vertical and one horizontal.
         * Each spans -1..1 along its long axis and ±0.18 across it, so the scaled star is 2 ×
         * finalScale wide.
         */
        private val STAR_PATH = Path().apply {
            moveTo(0f, -1f)
            lineTo(0.18f, 0f)
            lineTo(0f, 1f)
            lineTo(-0.18f, 0f)
            close()

            moveTo(-1f, 0f)
            lineTo(0f, -0.18f)
            lineTo(1f, 0f)
            lineTo(0f, 0.18f)
            close()
        }
    }
}
