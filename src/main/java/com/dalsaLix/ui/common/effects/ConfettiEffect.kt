/*
 * Draws falling confetti ribbons on top of ParticlesEffect. initParticle gives each particle a
 * random size, spin, colour, sway and tumble. updateParticle turns those values into alpha and
 * motion each frame through the base-class helpers. drawParticle paints a rounded ribbon with a
 * faint white highlight. The two paints and the one RectF are reused for every particle, so
 * drawing creates no objects per frame.
 */
package com.dalsaLix.ui.common.effects

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF

import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.fastRandomFloat
import com.dalsaLix.model.common.ChatEffectType
import com.dalsaLix.ui.common.effects.base.ParticlesEffect
import com.dalsaLix.utils.extentions.delegate.unsafeLazy

import kotlin.math.abs
import kotlin.math.cos

import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.Utilities

class ConfettiEffect(intensity: Float) : ParticlesEffect<ConfettiEffect.Particle>(
    ChatEffectType.CONFETTI,
    20,
    55,
    6,
    0.72f,
    45,
    40,
    intensity
) {

    /**
     * Both paints are recoloured before every particle is drawn, so a colour set here only holds
     * for the current drawParticle call.
     */
    private val ribbonPaint by unsafeLazy { createFillPaint() }
    private val highlightPaint by unsafeLazy { createFillPaint() }
    private val baseRibbonWidth = AndroidUtilities.dpf2(3.5f)
    private val baseRibbonHeight = AndroidUtilities.dpf2(11f)
    /**
     * Scratch rectangle that is reset twice per particle, first for the ribbon and then for the
     * highlight.
     */
    private val ribbonRect = RectF()
    private val cornerRadius = AndroidUtilities.dpf2(0.8f)

    class Particle : BaseParticle() {
        var colorIndex: Int = 0
        var ribbonWidthScale: Float = 0f
        var ribbonHeightScale: Float = 0f
    }

    override fun createParticle(): Particle = Particle()

    override fun initParticle(particle: Particle) {
        particle.alpha = 0f
        particle.currentTime = 0f
        // With a random value in 0..1 this gives a scale from 0.7 to 1.3.
        particle.scale = 0.7f + fastRandomFloat() * 0.6f
        particle.rotation = fastRandomFloat() * 360f
        // Centring the random value on zero lets the spin go either way, from -1.8 to 1.8.
        particle.rotationSpeed = (fastRandomFloat() - 0.5f) * 3.6f
        // nextInt(size) keeps colorIndex within the colour table, which drawParticle indexes
        // without a bounds check.
        particle.colorIndex = Utilities.fastRandom.nextInt(CONFETTI_COLORS.size)
        // 6.2831855f is 2π, so the phase can start anywhere in a full cycle.
        particle.swayPhase = fastRandomFloat() * 6.2831855f
        particle.swayFrequency = 0.0016f + fastRandomFloat() * 0.0028f
        particle.swayAmplitude = dpToPx(1.2f) + fastRandomFloat() * dpToPx(2.8f)
        particle.tumblingPhase = fastRandomFloat() * 6.2831855f
        particle.tumblingSpeed = 0.0014f + fastRandomFloat() * 0.0022f
        particle.ribbonWidthScale = 0.85f + fastRandomFloat() * 0.35f
        particle.ribbonHeightScale = 0.88f + fastRandomFloat() * 0.3f
        // Lifetime falls between 3000 and 4999.
        particle.lifeTime = (3000 + Utilities.fastRandom.nextInt(2000)).toFloat()
        particle.velocity = 14f + fastRandomFloat() * 7f
    }

    override fun updateParticle(particle: Particle, dt: Long) {
        particle.alpha = computeAlpha(
            particle,
            200f,
            1800f
        )
        val swayValue = sampleSwayValue(particle)
        // The absolute tumble sample only widens scaleX above 0.78; a sample of ±0.5 gives 0.93.
        val scaleX = 0.78f + abs(sampleTumblingValue(particle)) * 0.3f
        advanceParticle(particle, dt, swayValue, scaleX, 0.14f)
    }

    override fun drawParticle(canvas: Canvas, particle: Particle) {
        val baseColor = CONFETTI_COLORS[particle.colorIndex]
        ribbonPaint.color = applyAlpha(baseColor, particle.alpha)
        highlightPaint.color = applyAlpha(Color.WHITE, particle.alpha * 0.14f)

        // Horizontal squash that makes the ribbon look like it flips over
        val tumbleScale =
            0.18f + abs(cos(particle.tumblingPhase + particle.currentTime * particle.tumblingSpeed)) * 0.82f
        val ribbonWidth = baseRibbonWidth * particle.ribbonWidthScale
        val ribbonHeight = baseRibbonHeight * particle.ribbonHeightScale
        val halfWidth = ribbonWidth * 0.5f
        val halfHeight = ribbonHeight * 0.5f

        // save/restore keeps this particle's translate, rotate and scale from leaking into the
        // next particle drawn.
        canvas.save()
        canvas.translate(particle.x, particle.y)
        canvas.rotate(particle.rotation)
        // Because abs(cos) lies in 0..1, tumbleScale runs from 0.18 to 1, so at its narrowest the
        // ribbon keeps 18% of its width. The squash applies only to x.
        canvas.scale(tumbleScale * particle.scale, particle.scale)

        ribbonRect.set(-halfWidth, -halfHeight, halfWidth, halfHeight)
        canvas.drawRoundRect(ribbonRect, cornerRadius, cornerRadius, ribbonPaint)

        // The highlight covers the upper-left part of the ribbon. It spans -0.5 to 0.3 of the
        // half-width and -0.7 to -0.1 of the half-height, and is drawn second so it sits on top.
        ribbonRect.set(
            -halfWidth * 0.5f,
            -halfHeight * 0.7f,
            halfWidth * 0.3f,
            -halfHeight * 0.1f
        )
        canvas.drawRoundRect(ribbonRect, cornerRadius * 0.5f, cornerRadius * 0.5f, highlightPaint)
        canvas.restore()
    }

    private companion object {
        private val CONFETTI_COLORS = intArrayOf(
            0xFFE53935.toInt(),
            0xFF1E88E5.toInt(),
            0xFF43A047.toInt(),
            0xFFFDD835.toInt(),
            0xFFE91E63.toInt(),
            0xFF8E24AA.toInt(),
            0xFFFF6D00.toInt(),
            0xFF00BCD4.toInt()
        )
    }
}
