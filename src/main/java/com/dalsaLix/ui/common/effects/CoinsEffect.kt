/*
 * Animates a shower of gold coins that fall from just above the top of a parent view, as a
 * particle effect. resolveSpawnAttempts paces how many coins start per frame, and configureSpawn
 * sets each coin's start position and base velocity. initParticle then randomizes size, palette,
 * spin and physics on top of those values, reading the fallSpeedScale and estimatedTravelTimeMs
 * that configureSpawn wrote and adding to its velocities. updateParticle integrates motion in
 * milliseconds, and drawParticle renders each coin as an edge band plus a face oval squashed by
 * its flip angle. All coins share the same Paint and RectF objects, which each draw overwrites.
 */
package com.dalsaLix.ui.common.effects

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.dalsaLix.fork.extensions.fastRandomFloat
import com.dalsaLix.model.common.ChatEffectType
import com.dalsaLix.ui.common.effects.base.ParticlesEffect
import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.AndroidUtilities.dpf2
import org.telegram.messenger.SharedConfig
import org.telegram.messenger.Utilities

/**
 * The device check picks 44 instead of 30 for the third constructor argument; the other arguments
 * are passed through unchanged.
 */
class CoinsEffect(
    effectScale: Float
) : ParticlesEffect<CoinsEffect.Particle>(
    ChatEffectType.COINS,
    20,
    if (SharedConfig.deviceIsAboveAverage()) 44 else 30,
    4,
    0.86f,
    16,
    32,
    effectScale
) {

    /**
     * Per-coin state. Positions are in pixels, velocities in pixels per millisecond and
     * accelerations in pixels per millisecond squared, matching the dt-based integration in
     * updateParticle.
     */
    class Particle : ParticlesEffect.BaseParticle() {
        var radius = 0f
        var thickness = 0f
        /**
         * Flip about the coin's horizontal axis, in radians. Its cosine sets how face-on the coin
         * looks, and its sine sets how much edge shows.
         */
        var flipAngle = 0f
        var flipSpeed = 0f
        var axisAngularSpeed = 0f
        var gravity = 0f
        var drag = 0f
        var wobbleAmount = 0f
        var lateralDrag = 0f
        var windAcceleration = 0f
        var liftStrength = 0f
        var driftPhase = 0f
        var driftFrequency = 0f
        var estimatedTravelTimeMs = 0f
        /**
         * Y position past which updateParticle ends the coin early, set to 8dp below the parent's
         * bottom.
         */
        var despawnY = 0f
        var paletteIndex = 0
        /**
         * Scales starting speeds linearly and gravity, wind and lift quadratically. With that
         * pairing, the travel-time estimate for scale s is exactly the scale-1 time divided by s.
         */
        var fallSpeedScale = 1f
    }

    private class CoinPalette(
        val faceColor: Int,
        val innerColor: Int,
        val rimColor: Int,
        val edgeColor: Int
    )

    companion object {
        /**
         * Four colour sets for face, inner disc, rim and edge. initParticle picks one uniformly at
         * random by index.
         */
        private val COIN_PALETTES = arrayOf(
            CoinPalette(0xFFF7D968.toInt(), 0xFFFFF0B6.toInt(), 0xFFD99714.toInt(), 0xFFE7B132.toInt()),
            CoinPalette(0xFFF4CD58.toInt(), 0xFFFFE8A0.toInt(), 0xFFD28A12.toInt(), 0xFFE1A12A.toInt()),
            CoinPalette(0xFFF3C55A.toInt(), 0xFFFFE19A.toInt(), 0xFFCF7E14.toInt(), 0xFFE0942D.toInt()),
            CoinPalette(0xFFF8DA72.toInt(), 0xFFFFF2BE.toInt(), 0xFFDDA11E.toInt(), 0xFFEAB943.toInt())
        )

        // Solves distance = v0 * t + a * t^2 / 2 for t, clamped to a sane range
        private fun estimateTravelTimeMs(distance: Float, fallSpeedScale: Float): Float {
            val vy0 = 0.125f * fallSpeedScale
            val a = 0.00014f * fallSpeedScale * fallSpeedScale
            // A negative distance yields a time of 0, which the clamp below raises to 2200 ms.
            val positiveDistance = max(distance, 0f)
            // Example: 1000 px at scale 0.62 gives v0 = 0.0775 and a ≈ 0.0000538. (−0.0775 +
            // √0.1136) / 0.0000538 ≈ 4824 ms, which is 2991 ms at scale 1 divided by 0.62.
            return ((-vy0 + sqrt(vy0 * vy0 + 2f * a * positiveDistance)) / a)
                .coerceIn(2200f, 12000f)
        }
    }

    /**
     * Each paint is built on first use and shared by every coin; its colour is reassigned before
     * each draw.
     */
    private val facePaint by unsafeLazy { createFillPaint() }
    private val centerPaint by unsafeLazy { createFillPaint() }
    private val rimPaint by unsafeLazy { createFillPaint() }
    private val edgePaint by unsafeLazy { createFillPaint() }
    private val highlightPaint by unsafeLazy { createFillPaint() }
    private val shadowPaint by unsafeLazy { createFillPaint() }
    /**
     * Stroke paint for the faint outline around the inner disc.
     */
    private val faceDetailPaint by unsafeLazy { Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE } }
    /**
     * Scratch rectangles, overwritten on every draw. faceRect is reused in turn for the rim,
     * highlight, shadow and centre strip.
     */
    private val faceRect = RectF()
    private val innerRect = RectF()
    private val detailRect = RectF()
    private val edgeRect = RectF()

    /**
     * Carries the fractional part of the spawn count between frames, so low rates still produce
     * coins over time.
     */
    private var spawnAccumulator = 0f

    private val baseRadius = dpf2(7.4f)
    private val baseThickness = dpf2(2.6f)
    private val spawnOverscan = dpf2(20f)
    /**
     * Height of the band above the status bar in which coins start.
     */
    private val spawnTopOverscan = dpf2(54f)
    /**
     * Base spacing canSpawnAt requires between a new coin and existing ones.
     */
    private val minSpawnGapX = dpf2(15f)
    private val minSpawnGapY = dpf2(12f)

    override fun createParticle(): Particle = Particle()

    /**
     * Returns true for every index, so this hook never filters attempts.
     */
    override fun shouldSpawnParticle(parent: View, dt: Long, index: Int): Boolean = true

    /**
     * Aims to start max(6, 0.72 × activeCapacity) coins per estimated fall time. Example: capacity
     * 44 and a 4824 ms fall give 31.68 / 4824 ≈ 0.0066 per ms, about 0.105 per 16 ms frame, so one
     * coin every nine or ten frames.
     */
    override fun resolveSpawnAttempts(parent: View, dt: Long): Int {
        val visibleHeight = parent.measuredHeight + spawnTopOverscan + dpf2(8f)
        // Uses 0.62 so the rate matches the fallSpeedScale that configureSpawn assigns.
        val spawnRate = max(6f, activeCapacity * 0.72f) / estimateTravelTimeMs(visibleHeight, 0.62f)
        spawnAccumulator += dt * spawnRate
        // At most two coins start per call. The rest stays in the accumulator, so a long dt
        // becomes a burst spread over later frames.
        val spawnCount = spawnAccumulator.toInt().coerceAtMost(2)
        spawnAccumulator -= spawnCount.toFloat()
        return spawnCount
    }

    override fun configureSpawn(parent: View, particle: Particle) {
        val visibleHeight = parent.measuredHeight + spawnTopOverscan + dpf2(8f)
        // X spans the full width plus spawnOverscan on each side, so coins can enter from slightly
        // off-screen.
        particle.x = -spawnOverscan + fastRandomFloat() * (parent.measuredWidth + spawnOverscan * 2f)
        particle.y = AndroidUtilities.statusBarHeight - fastRandomFloat() * spawnTopOverscan
        particle.fallSpeedScale = 0.62f
        particle.estimatedTravelTimeMs = estimateTravelTimeMs(visibleHeight, particle.fallSpeedScale)
        particle.vx = (fastRandomFloat() - 0.5f) * 0.02f * particle.fallSpeedScale
        // Starting downward speed is 0.095 to 0.145, times the scale.
        particle.vy = (0.095f + fastRandomFloat() * 0.05f) * particle.fallSpeedScale
        particle.despawnY = parent.measuredHeight + dpf2(8f)
    }

    override fun initParticle(particle: Particle) {
        particle.alpha = 0f
        particle.currentTime = 0f
        // Size factor from 0.84 to 1.32; radius and thickness scale with it.
        particle.scale = 0.84f + fastRandomFloat() * 0.48f
        particle.radius = baseRadius * particle.scale
        particle.thickness = baseThickness * (0.9f + fastRandomFloat() * 0.4f) * particle.scale
        particle.paletteIndex = Utilities.fastRandom.nextInt(COIN_PALETTES.size)
        // A single random sign drives both the flip and the in-plane spin, so both turn the same
        // way.
        val direction = if (Utilities.fastRandom.nextBoolean()) 1f else -1f
        particle.flipAngle = fastRandomFloat() * (Math.PI * 2.0).toFloat()
        particle.flipSpeed = (0.0048f + fastRandomFloat() * 0.004f) * direction
        particle.rotation = fastRandomFloat() * 360f
        particle.axisAngularSpeed = direction * (0.035f + fastRandomFloat() * 0.05f)
        particle.gravity = (0.00011f + fastRandomFloat() * 0.00006f) *
                particle.fallSpeedScale * particle.fallSpeedScale
        particle.drag = (0.00012f + fastRandomFloat() * 0.00005f) *
                (0.84f + particle.fallSpeedScale * 0.16f)
        particle.lateralDrag = (0.00018f + fastRandomFloat() * 0.00006f) *
                (0.84f + particle.fallSpeedScale * 0.16f)
        particle.windAcceleration = (fastRandomFloat() - 0.5f) * 0.000012f *
                particle.fallSpeedScale * particle.fallSpeedScale
        particle.liftStrength = (0.000016f + fastRandomFloat() * 0.000016f) *
                particle.fallSpeedScale * particle.fallSpeedScale
        particle.driftPhase = fastRandomFloat() * (Math.PI * 2.0).toFloat()
        particle.driftFrequency = 0.001f + fastRandomFloat() * 0.0012f
        particle.wobbleAmount = dpf2(0.8f) + fastRandomFloat() * dpf2(1.4f)
        // These add to the velocities configureSpawn set, so they rely on it having run first.
        particle.vx += (fastRandomFloat() - 0.5f) * 0.01f * particle.fallSpeedScale
        particle.vy += fastRandomFloat() * 0.03f * particle.fallSpeedScale
        val variableDelay = Utilities.fastRandom.nextInt(900).toFloat()
        // Keeps the coin alive past its estimated fall. Example: with a 4824 ms travel, 6024 + d
        // never beats 7600 + d/2 for d below 900, so lifetime is 7600 + d/2. The first term wins
        // only once travel exceeds about 6400 ms.
        particle.lifeTime = max(
            particle.estimatedTravelTimeMs + 1200f + variableDelay,
            7600f + variableDelay * 0.5f
        )
    }

    /**
     * Rejects the candidate if any existing coin lies inside both the horizontal and the vertical
     * gap. Being close on only one axis is allowed, and an empty particle list always passes.
     * Example: two 7.4dp coins need 15 + 2.59 ≈ 17.6dp horizontally.
     */
    override fun canSpawnAt(particle: Particle): Boolean {
        for (other in particles) {
            val dx = abs(other.x - particle.x)
            val dy = abs(other.y - particle.y)
            val requiredDx = minSpawnGapX + max(other.radius, particle.radius) * 0.35f
            val requiredDy = minSpawnGapY + max(other.thickness, particle.thickness)
            if (dx < requiredDx && dy < requiredDy) {
                return false
            }
        }
        return true
    }

    override fun updateParticle(particle: Particle, dt: Long) {
        particle.alpha = computeAlpha(particle, 180f, 1000f)
        // cosFlip is 1 when the coin faces the viewer and 0 when it is edge-on; sinFlip is the
        // reverse.
        val cosFlip = abs(cos(particle.flipAngle))
        val sinFlip = abs(sin(particle.flipAngle))
        val tiltAmount = sin(particle.flipAngle)
        val wobble = sin(particle.driftPhase + particle.currentTime * particle.driftFrequency)
        val turbulence = wobble * 0.55f + tiltAmount * 0.45f
        val airControl = 0.85f + sinFlip * 0.6f
        // Lift follows a mix of the slow drift wave and the current tilt. It is stronger when the
        // coin is edge-on.
        val lift = turbulence * particle.liftStrength * (0.55f + sinFlip * 0.75f)

        particle.vx += (particle.windAcceleration + lift -
                particle.vx * particle.lateralDrag * airControl) * dt
        // Gravity scales from 0.78 face-on to 1.18 edge-on, and drag from 1.65 to 0.75, so edge-on
        // coins fall faster. At mid-range values the steady speed is about 0.19 px/ms face-on
        // versus 0.62 edge-on.
        particle.vy += (particle.gravity * (1.18f - cosFlip * 0.4f) -
                particle.vy * particle.drag * (0.75f + cosFlip * 0.9f)) * dt

        // dt / 1000 makes wobbleAmount a displacement per second.
        particle.x += particle.vx * dt + particle.wobbleAmount * wobble *
                dt / 1000f
        // Velocity is updated before position, so each frame moves the coin with the new speed.
        particle.y += particle.vy * dt

        particle.rotation += particle.axisAngularSpeed * dt + wobble * 0.18f
        particle.flipAngle += particle.flipSpeed * dt
        particle.currentTime += dt

        // Sets currentTime to lifeTime once the coin's top passes despawnY, so it counts as
        // expired before its lifetime runs out.
        if (particle.y - particle.radius > particle.despawnY) {
            particle.currentTime = particle.lifeTime
        }
    }

    override fun drawParticle(canvas: Canvas, particle: Particle) {
        val palette = COIN_PALETTES[particle.paletteIndex]
        val cosFlip = cos(particle.flipAngle)
        val sinFlip = sin(particle.flipAngle)
        // Near face-on, the edge thickness snaps to zero. Otherwise it grows with sin², from 4% up
        // to 100% of thickness.
        val halfThickness = if (abs(cosFlip) > 0.97f) {
            0f
        } else {
            particle.thickness * (0.04f + (0.96f * sinFlip * sinFlip))
        }
        val faceWorldY = halfThickness * sinFlip * 0.5f
        val frontFacing = cosFlip >= 0f
        // The visible face and the far side sit at opposite offsets. The sign of cosFlip decides
        // which one is above.
        val faceY = if (frontFacing) -faceWorldY else faceWorldY
        val centerY = if (frontFacing) faceWorldY else -faceWorldY
        val nz = if (frontFacing) sinFlip else -sinFlip
        // Vertical half-size of the face oval. Example: a 60° flip gives (0.06 + 0.47) r = 0.53r,
        // and any flip with |cos| above 0.95 snaps to the full radius.
        val halfHeight = particle.radius * if (abs(cosFlip) > 0.95f) {
            1f
        } else {
            0.06f + (0.94f * abs(cosFlip))
        }

        canvas.save()
        canvas.translate(particle.x, particle.y)
        canvas.rotate(particle.rotation)
        // The edge is drawn first, so the face oval painted afterwards covers its upper part.
        drawEdge(canvas, particle.radius, faceY, centerY, halfHeight, particle.alpha, palette)
        drawFace(
            canvas = canvas,
            centerY = faceY,
            halfWidth = particle.radius,
            halfHeight = halfHeight,
            faceColor = palette.faceColor,
            innerColor = palette.innerColor,
            rimColor = palette.rimColor,
            edgeColor = palette.edgeColor,
            alpha = particle.alpha,
            normalZ = nz
        )
        canvas.restore()
    }

    /**
     * Draws the coin's side as a rounded band covering both face offsets plus halfHeight, then a
     * lighter inset band in the edge colour. Alpha is raised by 18% and capped at 1.
     */
    private fun drawEdge(
        canvas: Canvas,
        radius: Float,
        topY: Float,
        bottomY: Float,
        halfHeight: Float,
        alpha: Float,
        palette: CoinPalette
    ) {
        val top = min(topY, bottomY) - halfHeight
        val bottom = max(topY, bottomY) + halfHeight
        val height = bottom - top
        if (height <= 0f) {
            return
        }
        val edgeAlpha = min(1f, alpha * 1.18f)
        edgeRect.set(-radius, top, radius, bottom)
        edgePaint.color = applyAlpha(palette.rimColor, edgeAlpha)
        canvas.drawRoundRect(edgeRect, radius, halfHeight, edgePaint)

        val inset = max(radius * 0.08f, dpf2(0.45f))
        // Clamped to at most 55% of halfHeight, so the inner band keeps some height. The inner
        // band is drawn only while the inset rectangle stays positive in width and height.
        val heightInset = min(max(height * 0.1f, dpf2(0.3f)), halfHeight * 0.55f)
        edgeRect.inset(inset, heightInset)
        if (edgeRect.width() > 0f && edgeRect.height() > 0f) {
            edgePaint.color = applyAlpha(palette.edgeColor, edgeAlpha)
            canvas.drawRoundRect(
                edgeRect,
                max(radius - inset, 0f),
                max(halfHeight - heightInset, 0f),
                edgePaint
            )
        }
    }

    /**
     * Draws the face in layers: rim oval, inset face oval, inner disc with a faint outline, then a
     * white highlight, a shadow and a dark centre strip on top.
     */
    private fun drawFace(
        canvas: Canvas,
        centerY: Float,
        halfWidth: Float,
        halfHeight: Float,
        faceColor: Int,
        innerColor: Int,
        rimColor: Int,
        edgeColor: Int,
        alpha: Float,
        normalZ: Float
    ) {
        // Skips the face when it is nearly edge-on. With halfHeight = r (0.06 + 0.94|cos|), that
        // happens for |cos| below about 0.106, leaving only the edge visible.
        if (halfHeight < halfWidth * 0.16f) {
            return
        }
        faceRect.set(-halfWidth, centerY - halfHeight, halfWidth, centerY + halfHeight)
        rimPaint.color = applyAlpha(rimColor, alpha)
        canvas.drawOval(faceRect, rimPaint)

        innerRect.set(faceRect)
        innerRect.inset(halfWidth * 0.13f, max(halfHeight * 0.18f, halfWidth * 0.05f))
        facePaint.color = applyAlpha(faceColor, alpha)
        canvas.drawOval(innerRect, facePaint)

        canvas.save()
        detailRect.set(innerRect)
        detailRect.inset(halfWidth * 0.21f, max(halfHeight * 0.28f, halfWidth * 0.06f))
        centerPaint.color = applyAlpha(innerColor, alpha)
        canvas.drawOval(detailRect, centerPaint)
        faceDetailPaint.color = applyAlpha(darkenRgb(edgeColor, 0.64f), alpha * 0.16f)
        faceDetailPaint.strokeWidth = max(halfWidth * 0.06f, dpf2(0.45f))
        canvas.drawOval(detailRect, faceDetailPaint)
        // normalZ shifts the highlight and shadow sideways in opposite directions. Example:
        // normalZ 1 moves the highlight by +0.12 halfWidth and the shadow by −0.077 halfWidth;
        // normalZ −1 gives −0.16 and +0.099.
        val depthShift = normalZ * halfWidth
        val highlightShiftX = depthShift * 0.14f - halfWidth * 0.02f
        val shadowShiftX = -(depthShift * 0.16f - halfWidth * 0.02f) * 0.55f
        highlightPaint.color = applyAlpha(0xFFFFFFFF.toInt(), alpha * 0.12f)
        faceRect.set(
            innerRect.left + halfWidth * 0.14f + highlightShiftX,
            centerY - halfHeight * 0.76f,
            innerRect.left + halfWidth * 0.82f + highlightShiftX,
            centerY - halfHeight * 0.08f
        )
        canvas.drawOval(faceRect, highlightPaint)
        shadowPaint.color = applyAlpha(darkenRgb(edgeColor, 0.52f), alpha * 0.08f)
        faceRect.set(
            innerRect.left + halfWidth * 0.06f + shadowShiftX,
            centerY + halfHeight * 0.08f,
            innerRect.right - halfWidth * 0.16f + shadowShiftX,
            centerY + halfHeight * 0.72f
        )
        canvas.drawOval(faceRect, shadowPaint)
        val orientationStripHeight = max(halfHeight * 0.28f, halfWidth * 0.11f)
        val orientationStripShift = depthShift * 0.09f
        facePaint.color = applyAlpha(
            darkenRgb(edgeColor, 0.74f),
            alpha * 0.12f
        )
        faceRect.set(
            orientationStripShift - halfWidth * 0.16f,
            centerY - orientationStripHeight,
            orientationStripShift + halfWidth * 0.16f,
            centerY + orientationStripHeight
        )
        canvas.drawOval(faceRect, facePaint)
        canvas.restore()
    }
}
