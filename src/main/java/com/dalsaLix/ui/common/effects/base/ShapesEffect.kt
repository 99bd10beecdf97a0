/*
 * Supplies a ParticlesEffect with solid-shape particles. A particle gets random scale, rotation,
 * spin, colour, sway, lifetime and speed when it is set up. On each update its alpha is recomputed
 * and it moves by its sway sample. When drawn, the one shared path is filled in the particle's
 * colour and alpha, under that particle's transform. Subclasses give only the counts, size, spin
 * spread, speed floor, colours and shape.
 */
package com.dalsaLix.ui.common.effects.base

import android.graphics.Canvas
import android.graphics.Path
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.fastRandomFloat
import com.dalsaLix.model.common.ChatEffectType
import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.Utilities

/**
 * Solid shapes that drift, sway and turn: [shape] is drawn in unit space around the origin, scaled
 * to [sizeDp], in one of [colors].
 */
abstract class ShapesEffect(
    effectType: ChatEffectType,
    maxCount: Int,
    angleSpread: Int,
    intensity: Float,
    sizeDp: Float,
    private val rotationSpread: Float,
    private val minVelocity: Float,
    private val colors: IntArray,
    private val shape: Path
) : ParticlesEffect<ShapesEffect.Particle>(effectType, 16, maxCount, 2, 0.9f, angleSpread, 24, intensity) {

    /**
     * A single paint is created on first use and shared by all particles, which is why
     * drawParticle sets its colour before each path.
     */
    private val paint by unsafeLazy { createFillPaint() }
    /**
     * Pixel size of one unit of the shape's path. For example, 11 dp at a density of 2 gives 22
     * px.
     */
    private val baseSize = AndroidUtilities.dpf2(sizeDp)

    class Particle : BaseParticle() {
        var colorIndex: Int = 0
    }

    override fun createParticle(): Particle = Particle()

    override fun initParticle(particle: Particle) {
        particle.alpha = 0f
        particle.currentTime = 0f
        // Scale is between 0.7 and 1.3 of baseSize.
        particle.scale = 0.7f + fastRandomFloat() * 0.6f
        particle.rotation = fastRandomFloat() * 360f
        // The spin is centred on zero. With a rotationSpread of 0.6 it falls between -0.3 and 0.3,
        // so the shapes turn either way.
        particle.rotationSpeed = (fastRandomFloat() - 0.5f) * rotationSpread
        // Throws if colors is empty, because nextInt needs a positive bound.
        particle.colorIndex = Utilities.fastRandom.nextInt(colors.size)
        // The phase is taken anywhere in one full 2π cycle, so particles do not sway in step.
        particle.swayPhase = fastRandomFloat() * 6.2831855f
        particle.swayFrequency = 0.001f + fastRandomFloat() * 0.002f
        particle.swayAmplitude = dpToPx(1f) + fastRandomFloat() * dpToPx(3f)
        // Lifetime is between 4000 and 6999.
        particle.lifeTime = (4000 + Utilities.fastRandom.nextInt(3000)).toFloat()
        // Speed runs from minVelocity up to minVelocity plus 6. For ghosts that is 8 to 14.
        particle.velocity = minVelocity + fastRandomFloat() * 6f
    }

    override fun updateParticle(particle: Particle, dt: Long) {
        particle.alpha = computeAlpha(particle, 300f, 1500f)
        advanceParticle(particle, dt, sampleSwayValue(particle), 1f, 0.1f)
    }

    override fun drawParticle(canvas: Canvas, particle: Particle) {
        // The particle's alpha is applied to its colour on each draw, because the paint is shared.
        paint.color = applyAlpha(colors[particle.colorIndex], particle.alpha)
        // Translating, then rotating, then scaling turns each shape about its own centre and turns
        // unit-space coordinates into pixels. save and restore keep this transform off the next
        // particle.
        canvas.save()
        canvas.translate(particle.x, particle.y)
        canvas.rotate(particle.rotation)
        canvas.scale(baseSize * particle.scale, baseSize * particle.scale)
        canvas.drawPath(shape, paint)
        canvas.restore()
    }
}
